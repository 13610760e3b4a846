/*
 * Subclass of TutorialActivity that fills the parent's fields with preferences, singletons, string
 * resources, intent extras, saved state and views, then hands control to the parent's hooks
 * (afterExtras, onTitleSet, afterViews, onPageSelected, the button handlers). In onCreate, init_
 * runs while this instance's OnViewChangedNotifier is installed, so the listener it registers
 * attaches to that notifier. Setting the layout afterwards goes through the setContentView
 * overrides, which fire onViewChanged to look up views and attach listeners. Extras are read at
 * creation and again on every setIntent. IntentBuilder_ builds and starts the launching intent,
 * including the firstLaunch flag.
 */
package com.norlaren.android.advisor.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.adapter.SetupAdapter_;
import com.norlaren.android.advisor.events.EvApplicationEnabledChanged;
import com.norlaren.android.advisor.events.EventBus_;
import com.norlaren.android.advisor.utils.AccessibilityUtils_;
import com.norlaren.android.advisor.utils.NavigationManager_;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;
import com.norlaren.android.advisor.utils.TypefacesManager_;
import com.cepheuen.progresspageindicator.ProgressPageIndicator;
import com.squareup.otto.Subscribe;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TutorialActivity_ extends TutorialActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Extra key shared by IntentBuilder_.firstLaunch, which writes it, and injectExtras_, which
     * reads it.
     */
    public static final String FIRST_LAUNCH_EXTRA = "firstLaunch";
    /**
     * Owned by this instance: onViewChanged is registered on it during init_, and each
     * setContentView override notifies it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier hands back the notifier that was installed before, so it can be put back
        // once this activity's setup is done. Until then, registerOnViewChangedListener calls made
        // in init_ or in the parent's onCreate go to this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the injected fields, extras and restored flag are
        // already set when the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the parent's onCreate has returned. View lookup, listener
        // wiring and afterViews therefore happen after it, through the setContentView override.
        setContentView(R.layout.activity_tutorial);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's assignment picks T, so a view of a different class fails
        // with ClassCastException at that assignment.
        return (T) findViewById(id);
    }

    /**
     * Order matters: the listener is registered before any layout can be set. Extras are injected,
     * which also runs afterExtras, before the saved flag is restored. So inside afterExtras,
     * mIsAdvancementPending still holds its field default.
     */
    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        mPrefs = new SharedPrefsManager_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mTutorialTexts = resources_.getStringArray(R.array.tutorial_screens);
        mNavigationManager = NavigationManager_.getInstance_(this);
        mTypefacesManager = TypefacesManager_.getInstance_(this);
        mSetupAdapter = SetupAdapter_.getInstance_(this);
        mBus = EventBus_.getInstance_(this);
        mAccessibilityUtils = AccessibilityUtils_.getInstance_(this);
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    /**
     * All three setContentView overloads notify, so views are rebound whichever form is used.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the current layout has no view with that id. Click listeners
        // are attached only to buttons that were found.
        mViewPager = (ViewPager) hasViews.internalFindViewById(R.id.viewPager);
        mViewSwitcher = (ViewSwitcher) hasViews.internalFindViewById(R.id.viewSwitcher);
        mPageIndicator = (ProgressPageIndicator) hasViews.internalFindViewById(R.id.pageIndicator);
        mPageIndicatorHint = (TextView) hasViews.internalFindViewById(R.id.pageIndicatorHint);
        mBtnPrev = (Button) hasViews.internalFindViewById(R.id.btnPrev);
        mBtnNext = (Button) hasViews.internalFindViewById(R.id.btnNext);
        mSetupTitle = (TextView) hasViews.internalFindViewById(R.id.setupTitle);
        mSetupTitleDescription = (TextView) hasViews.internalFindViewById(R.id.setupTitleDescription);
        mSetupContainer = hasViews.internalFindViewById(R.id.setupContainer);
        TextView textViewTitle = (TextView) hasViews.internalFindViewById(R.id.title);
        if (mBtnNext != null) {
            mBtnNext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    TutorialActivity_.this.onBtnNextClicked();
                }
            });
        }
        if (mBtnPrev != null) {
            mBtnPrev.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    TutorialActivity_.this.onBtnPrevClicked();
                }
            });
        }
        // The title view is passed on even when it is null. It is used only for this call and is
        // not kept in a field.
        onTitleSet(textViewTitle);
        // The pager is looked up again here. Only onPageSelected is forwarded to the activity, and
        // the scroll callbacks are left empty.
        final ViewPager mViewPagerCasted = (ViewPager) hasViews.internalFindViewById(R.id.viewPager);
        if (mViewPagerCasted != null) {
            mViewPagerCasted.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    TutorialActivity_.this.onPageSelected(position);
                }
            });
        }
        // Runs last, so every view field and listener above is in place when afterViews starts.
        afterViews();
    }

    private void injectExtras_() {
        // firstLaunch changes only when the extra is present; otherwise it keeps its current
        // value. afterExtras runs in both cases, including when the intent has no extras.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(FIRST_LAUNCH_EXTRA)) {
                firstLaunch = extras_.getBoolean(FIRST_LAUNCH_EXTRA);
            }
        }
        afterExtras();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key must match the one read in restoreSavedInstanceState_.
        savedInstanceState.putBoolean("mIsAdvancementPending", mIsAdvancementPending);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Bundle.getBoolean returns false when the key is absent.
        mIsAdvancementPending = savedInstanceState.getBoolean("mIsAdvancementPending");
    }

    @Subscribe
    @Override
    public void onAppEnabledChanged(EvApplicationEnabledChanged event) {
        super.onAppEnabledChanged(event);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TutorialActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), TutorialActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), TutorialActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stores the flag under FIRST_LAUNCH_EXTRA, the key injectExtras_ reads back into
         * firstLaunch.
         */
        public IntentBuilder_ firstLaunch(boolean firstLaunch) {
            return super.extra(FIRST_LAUNCH_EXTRA, firstLaunch);
        }
    }
}
