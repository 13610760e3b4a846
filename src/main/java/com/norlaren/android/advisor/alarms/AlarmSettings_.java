/*
 * Subclass of AlarmSettings that uses the AndroidAnnotations view-change notifier to pass the
 * toolbar to setToolbar as soon as a content view is set. It also offers an intent builder for
 * starting this screen. onCreate registers the activity with its own notifier around
 * super.onCreate. Each setContentView override then fires that notifier, and onViewChanged looks
 * up R.id.toolbar.
 */
package com.norlaren.android.advisor.alarms;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.norlaren.android.advisor.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmSettings_ extends AlarmSettings
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is made current only for the span of init_ and super.onCreate, so the
        // registration in init_ lands on this activity's notifier. The previous notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Registration must come before super.onCreate, so that a setContentView made there
        // already reaches onViewChanged.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a wrong type T fails with ClassCastException at the caller,
        // not here.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies only after the view is in place, so the toolbar
        // lookup can find it.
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

    public static AlarmSettings_.IntentBuilder_ intent(Context context) {
        return new AlarmSettings_.IntentBuilder_(context);
    }

    public static AlarmSettings_.IntentBuilder_ intent(Fragment fragment) {
        return new AlarmSettings_.IntentBuilder_(fragment);
    }

    public static AlarmSettings_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new AlarmSettings_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        setToolbar(((Toolbar) hasViews.internalFindViewById(R.id.toolbar)));
    }

    /**
     * Chooses how to launch from what it was built with: a support fragment first, then a platform
     * fragment, then the context.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<AlarmSettings_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AlarmSettings_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), AlarmSettings_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), AlarmSettings_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // This call takes no options bundle, so lastOptions is not passed on this path.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so the
                        // request code goes unused here.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
