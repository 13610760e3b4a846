/*
 * Subclass of SettingsActivity that wires injection and view binding around the parent's
 * lifecycle. onCreate swaps in this activity's own OnViewChangedNotifier while init_ creates the
 * prefs manager, fetches the questionnaire sender and navigation manager instances and reads the
 * intent extra, then restores the previous notifier. Each setContentView override notifies the
 * registered listeners, so onViewChanged binds the toolbar as soon as a layout is present.
 * IntentBuilder_ builds intents for this activity from a Context or from either fragment type, and
 * carries the questionnaire flag as a boolean extra.
 */
package com.norlaren.android.advisor.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.utils.NavigationManager_;
import com.norlaren.android.advisor.utils.QuestionnaireSender_;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsActivity_ extends SettingsActivity implements HasViews, OnViewChangedListener {

    public final static String M_SHOW_QUESTIONNARIE_EXTRA = "com.norlaren.android.advisor.activity.SettingsActivity.shq";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, so it can be put back at the end;
        // init_ runs before super.onCreate so fields and extras are already set when the parent's
        // onCreate code runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's T must match the real view class, otherwise a
        // ClassCastException is thrown where the result is assigned.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefsManager = new SharedPrefsManager_(this);
        // Registers with whichever notifier is current, which is onViewChangedNotifier_ because of
        // the swap in onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mQuestionnaireSender = QuestionnaireSender_.getInstance_(this);
        setNavigationManager(NavigationManager_.getInstance_(this));
        injectExtras_();
    }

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

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Passes null to setToolbar if the current layout has no R.id.toolbar view.
        setToolbar(((Toolbar) hasViews.internalFindViewById(R.id.toolbar)));
    }

    private void injectExtras_() {
        // With no extras or no matching key, mShowQuestionnarie keeps its current value;
        // afterExtras is called in every case.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(M_SHOW_QUESTIONNARIE_EXTRA)) {
                mShowQuestionnarie = extras_.getBoolean(M_SHOW_QUESTIONNARIE_EXTRA);
            }
        }
        afterExtras();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so mShowQuestionnarie follows the newest intent, and afterExtras
        // runs again.
        injectExtras_();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SettingsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's activity as the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), SettingsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SettingsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Start order: support fragment, then platform fragment, then an Activity context; a
            // plain Context falls back to startActivity, which drops requestCode so no result
            // comes back.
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
         * Sets the boolean extra that injectExtras_ reads into mShowQuestionnarie.
         */
        public IntentBuilder_ mShowQuestionnarie(boolean mShowQuestionnarie) {
            return super.extra(M_SHOW_QUESTIONNARIE_EXTRA, mShowQuestionnarie);
        }
    }
}
