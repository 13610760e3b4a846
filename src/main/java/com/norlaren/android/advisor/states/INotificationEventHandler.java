package com.norlaren.android.advisor.states;

import android.content.Context;

/**
 * Handler for some advanced notification event processing.
 */
public interface INotificationEventHandler {

    /**
     * Checks whether or not event should be thrown.
     * @param   context Context
     * @param   ev      Event to check
     * @return  true if event should be throwen.
     */
    boolean check(Context context, NotificationEvent ev);


    /**
     * Checks event sound.
     * @return true if event sound setting should be used to play sound.
     */
    boolean isSound();


    /**
     * Saves state into preferences.
     * @param   count   Current count value.
     */
    void saveEventState(int count);

    /**
     * Runs the event's click action. NotificationEvent.doOnClick calls it only when a handler is
     * set, so implementations always receive a non-null event.
     */
    void onClick(Context context, NotificationEvent event);
}
