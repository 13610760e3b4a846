/*
 * Extends PromotionActivity, assigning its navigationManager and supplying builders that start it.
 * In onCreate the NavigationManager_ instance is set first, then the parent's onCreate runs.
 * During those two steps only, this activity's OnViewChangedNotifier stands in as the current
 * notifier. Every setContentView overload passes the view change on to that notifier. The intent
 * factories accept a Context, framework Fragment or support Fragment, and startForResult starts
 * the activity from the one given.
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

public final class PromotionActivity_ extends PromotionActivity implements HasViews {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Done before the parent's onCreate, which can then rely on navigationManager being set.
     */
    private void init_(Bundle savedInstanceState) {
        navigationManager = NavigationManager_.getInstance_(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier and keeps the old one, which is reinstated once
        // super.onCreate returns, so the swap covers only the setup calls.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after the parent installs the layout, so listeners that look up views get the
        // inflated ones.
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

    public static PromotionActivity_.IntentBuilder_ intent(Context context) {
        return new PromotionActivity_.IntentBuilder_(context);
    }

    public static PromotionActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PromotionActivity_.IntentBuilder_(fragment);
    }

    public static PromotionActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragmentSupport) {
        return new PromotionActivity_.IntentBuilder_(fragmentSupport);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<PromotionActivity_.IntentBuilder_> {

        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, PromotionActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PromotionActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), PromotionActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support Fragment, then the framework Fragment, then an Activity context;
            // the first one present starts the activity and receives its result.
            if (fragmentSupport != null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity has no way to get a result back, so
                        // the activity is started without requestCode.
                        context.startActivity(intent, lastOptions);

                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
