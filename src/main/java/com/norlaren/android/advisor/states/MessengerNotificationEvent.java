package com.norlaren.android.advisor.states;

import com.norlaren.android.advisor.utils.MessagingApp;

/**
 * Defines message notification event.
 * Subclass for NotificationEvent. Contains the messaging app the event belongs to.
 */
public class MessengerNotificationEvent extends NotificationEvent {

    /**
     * Supplies the bitmap, color and sound that Core applies to simple animations for this event.
     */
    private final MessagingApp mApp;

    public MessengerNotificationEvent(MessagingApp app) {
        mApp = app;
    }

    public MessagingApp getApp() {
        return mApp;
    }
}
