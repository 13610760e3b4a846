/*
 * Extends BriefTutorial, filling in its navigationManager and adding launch builders for it.
 * onCreate assigns the NavigationManager_ instance before the parent's onCreate. While that setup
 * runs, this activity's OnViewChangedNotifier is the current notifier, and the previous one is
 * restored afterwards. All three setContentView overloads report the view change to that notifier.
 * The static intent factories wrap a Context, framework Fragment or support Fragment, and
 * startForResult launches through the one supplied.
 */
package com.norlaren.android.advisor.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.norlaren.android.advisor.utils.NavigationManager_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BriefTutorial_ extends BriefTutorial implements HasViews {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Called ahead of super.onCreate, so the parent's onCreate can already use navigationManager.
     */
    private void init_(Bundle savedInstanceState) {
        navigationManager = NavigationManager_.getInstance_(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier returned here is the one that was current before; restoring it after
        // super.onCreate limits this activity's notifier to the setup steps in between.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires after the layout is in place, so findViewById lookups made by listeners see the
        // new views.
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

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) this.findViewById(id);
    }

    public static BriefTutorial_.IntentBuilder_ intent(Context context) {
        return new BriefTutorial_.IntentBuilder_(context);
    }

    public static BriefTutorial_.IntentBuilder_ intent(Fragment fragment) {
        return new BriefTutorial_.IntentBuilder_(fragment);
    }

    public static BriefTutorial_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragmentSupport) {
        return new BriefTutorial_.IntentBuilder_(fragmentSupport);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<BriefTutorial_.IntentBuilder_> {

        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, BriefTutorial_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), BriefTutorial_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BriefTutorial_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Checks the support Fragment, then the framework Fragment, then whether the context
            // is an Activity; the first match starts the activity and gets the result.
            if (fragmentSupport != null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // Plain startActivity is the only option for a non-Activity context, so
                        // requestCode has no effect on this path.
                        context.startActivity(intent, lastOptions);

                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
