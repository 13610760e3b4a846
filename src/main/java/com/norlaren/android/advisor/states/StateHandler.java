package com.norlaren.android.advisor.states;

/**
 * Receives state-machine callbacks. canSwitch decides whether a switch may happen, and onEvent
 * reports the trigger, or the notification event, whose processing is starting.
 */
public interface StateHandler {
    /**
     * Checks if application is able to perform a switch
     * @param trigger State switch trigger
     * @return true if application is able to perform a switch
     */
    boolean canSwitch(StateSwitchTrigger trigger);

    /**
     * Called then state machine starts a processing of
     * state switching trigger and trigger is caused by
     * notification event
     * @param trigger State switching trigger
     * @param flags   Additional flags
     */
    void onEvent(NotificationEvent trigger, int flags);
    /**
     * Called then state machine starts a processing of
     * state switching trigger
     * @param trigger State switching trigger
     * @param flags   Additional flags
     */
    void onEvent(StateSwitchTrigger trigger, int flags);
}
