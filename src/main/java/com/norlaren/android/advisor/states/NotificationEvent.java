/*
 * Holds one queued notification: its trigger, repeat count, delay, sound and vibration settings,
 * and an optional handler that can veto the event or receive clicks. An instance is filled by
 * update() and then by the chained setters, each of which returns the same object. check() asks
 * the handler and marks the event dead when it refuses; only update() clears that flag again.
 * decrease() uses up one repeat and reports the new count to the handler, and
 * isTriggerShouldRethrow() decides which triggers allow a repeat.
 */
package com.norlaren.android.advisor.states;

import android.content.Context;

/**
 * Reusable event. update() resets every field, so a reused instance keeps nothing from its
 * previous use.
 */
public class NotificationEvent {

    /**
     * Delay handed back to the queue along with the repeat trigger each time the event is
     * re-queued.
     */
    private int           delay;
    /**
     * Repeats left; decrease() lowers it and may take it below zero.
     */
    private int           count;
    private DeviceAction action;
    private INotificationEventHandler handler;
    private boolean       dead;

    /**
     * trigger identifies the event for priority and de-duplication, startTrigger is queued first,
     * and repeatTrigger is used for later repeats; all three stay null until update() is called.
     */
    private StateSwitchTrigger trigger, startTrigger, repeatTrigger;

    private boolean vibrate = true;
    private float   soundVolume = 1.0f;
    private int     id = -1;

    private boolean tapShouldRethrowEvent = false;
    private boolean soundAlways = false;


    /** C-tor */
    public NotificationEvent() {}


    /** Updates event. Resets all fields. */
    public NotificationEvent update(StateSwitchTrigger trigger, int delay, int count) {
        // Every field is reset here, so a reused instance goes back to startTrigger Notification
        // and repeatTrigger Reminder, whatever its previous use set.
        this.delay           = delay;
        this.count           = count;
        this.trigger         = trigger;
        repeatTrigger        = StateSwitchTrigger.Reminder;
        startTrigger         = StateSwitchTrigger.Notification;
        soundVolume          = 1.0f;
        vibrate              = true;
        id                   = -1;
        action               = null;
        tapShouldRethrowEvent = false;
        soundAlways          = false;
        handler              = null;
        dead                 = false;

        return this;
    }    // update


    public NotificationEvent setHandler(INotificationEventHandler handler) {
        this.handler = handler;

        return this;
    }


    public NotificationEvent setAction(DeviceAction action) {
        this.action = action;

        return this;
    }


    public NotificationEvent setStartTrigger(StateSwitchTrigger startTrigger) {
        this.startTrigger = startTrigger;

        return this;
    }


    public DeviceAction getAction() {
        return this.action;
    }


    /**
     * Checks if event should be processed, or if it should be killed.
     * @return  true if could be processed, false if must be killed.
     */
    public boolean check(Context context) {
        // Without a handler the event can always be processed and never dies.
        if (null == this.handler) {
            return true;
        }

        // A refusal is final: dead stays true until the next update().
        if (!this.handler.check(context, this)) {
            this.dead = true;
            return false;
        }

        return true;
    }


    public int getDelay() {
        return this.delay;
    }


    public StateSwitchTrigger getTrigger() {
        return this.trigger;
    }


    public boolean decrease() {
        // Post-decrement: count 1 returns true and leaves 0; count 0 returns false and leaves -1.
        // The handler gets the value after decrementing.
        boolean fine = count-- > 0;
        if (null != handler) {
            this.handler.saveEventState(this.count);
        }
        return fine;
    }


    public int getCount() {
        return this.count;
    }


    public boolean isSound() {
        if (null != handler) {
            // A handler replaces the default of true.
            return this.handler.isSound();
        }
        return true;
    }


    public boolean isDead() {
        return dead;
    }


    public float getSoundVolume() {
        return soundVolume;
    }


    public void doOnClick(Context context) {
        // Without a handler a click does nothing.
        if (null != handler) {
            this.handler.onClick(context, this);
        }
    }


    public NotificationEvent setSoundVolume(float soundVolume) {
        this.soundVolume = soundVolume;

        return this;
    }


    public boolean isVibrate() {
        return vibrate;
    }


    public NotificationEvent setVibrate(boolean vibrate) {
        this.vibrate = vibrate;

        return this;
    }


    public int getId() {
        return id;
    }


    public NotificationEvent setId(int id) {
        this.id = id;

        return this;
    }


    public NotificationEvent setRepeatTrigger(StateSwitchTrigger repeatTrigger) {
        this.repeatTrigger = repeatTrigger;

        return this;
    }


    public NotificationEvent setTapShouldRethrow() {
        tapShouldRethrowEvent = true;
        return this;
    }


    public StateSwitchTrigger getRepeatTrigger() {
        return repeatTrigger;
    }


    public boolean isTriggerShouldRethrow(StateSwitchTrigger trigger) {
        // Only these four triggers allow a repeat, and Tap only after setTapShouldRethrow().
        return ((trigger == StateSwitchTrigger.EndOfAnimation) ||      // Loop should be always processed.
                (trigger == StateSwitchTrigger.Timer) ||
                (trigger == StateSwitchTrigger.DeviceBlocking) ||
                (tapShouldRethrowEvent && trigger == StateSwitchTrigger.Tap));
    }


    public NotificationEvent setSoundAlways() {
        soundAlways = true;
        return this;
    }


    public boolean isSoundAlways() {
        return soundAlways;
    }


    /**
     * Returns trigger which started whole event.
     * @return Start trigger.
     */
    public StateSwitchTrigger getStartTrigger() {
        // Notification after update() unless setStartTrigger() changed it; null before the first
        // update().
        return startTrigger;
    }

}    // NotificationEvent
