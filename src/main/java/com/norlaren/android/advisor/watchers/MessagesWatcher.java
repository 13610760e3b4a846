/*
 * A watcher for one messaging app, whose preference prefix and state trigger come from the
 * MessagingApp passed in. Whether a message is present is kept only in memory: saveEventState sets
 * it from a count, markMessagesAsRead clears it, and check reports it. Each notification is a new
 * MessengerNotificationEvent tied to that app.
 */
package com.norlaren.android.advisor.watchers;

import android.content.Context;

import com.norlaren.android.advisor.states.MessengerNotificationEvent;
import com.norlaren.android.advisor.states.NotificationEvent;
import com.norlaren.android.advisor.states.StateHandler;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.utils.MessagingApp;

public class MessagesWatcher extends SimpleWatcher {

    private final MessagingApp mApp;
    /**
     * volatile, so a write made on one thread is seen by check on another.
     */
    private volatile boolean mIsMessagePresent = false;

    public MessagesWatcher(Context context, StateHandler stateHandler, MessagingApp app) {
        super(stateHandler, context);
        mApp = app;
    }

    @Override
    protected int getSharedPrefKeyPrefix() {
        return mApp.prefKeyPrefix;
    }

    @Override
    protected StateSwitchTrigger getStateSwitchTrigger() {
        return mApp.stateSwitchTrigger;
    }

    @Override
    public boolean check(Context context, NotificationEvent currentEvent) {
        return mIsMessagePresent;
    }

    @Override
    public void saveEventState(int count) {
        // Any positive count means messages are present; zero or a negative count clears the flag.
        mIsMessagePresent = count > 0;
    }

    @Override
    public void destroy(Context context) {

    }

    @Override
    public void onClick(Context context, NotificationEvent event) {

    }

    public void markMessagesAsRead() {
        mIsMessagePresent = false;
    }

    @Override
    protected String getEventSavingPrefName() {
        return null;
    }

    @Override
    protected NotificationEvent getNotificationEvent() {
        // A new event is built on each call, carrying the app along with this watcher's delay,
        // count and volume.
        return new MessengerNotificationEvent(mApp)
                .update(getStateSwitchTrigger(), notificationDelay, notificationsCount)
                .setHandler(this)
                .setSoundVolume(soundVolume);
    }
}
