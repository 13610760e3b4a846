/*
 * Lazily creates a single shared EventBus_ that holds the application context rather than the
 * caller's context, so callers such as activities are not kept alive by it. During construction
 * the OnViewChangedNotifier is replaced with null and the previous one is restored afterwards, so
 * setup does not notify whatever listener was active.
 */
package com.norlaren.android.advisor.events;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EventBus_
        extends EventBus {

    private static EventBus_ instance_;
    private Context context_;

    private EventBus_(Context context_) {
        this.context_ = context_;
    }

    public static EventBus_ getInstance_(Context context_) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EventBus_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {}

}
