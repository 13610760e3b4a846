/*
 * Lazily creates one process-wide NavigationManager bound to the application context. It fills the
 * parent's prefs manager and context fields, and later calls return the same instance.
 */
package com.norlaren.android.advisor.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NavigationManager_
    extends NavigationManager
{

    private static NavigationManager_ instance_;
    private Context context_;

    private NavigationManager_(Context context) {
        context_ = context;
    }

    public static NavigationManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the singleton is built and restored
            // afterwards. This keeps construction from registering with whatever notifier the
            // caller had active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored, so the long-lived singleton keeps no activity.
            instance_ = new NavigationManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mPrefsManager = new SharedPrefsManager_(context_);
        context = context_;
    }

}
