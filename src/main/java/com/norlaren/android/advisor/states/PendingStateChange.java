/*
 * Holds one scheduled state switch: its trigger, an optional notification event and an absolute
 * start time in milliseconds. update fills a reused instance, isDelayReached polls the deadline,
 * and onTimeChanged moves it.
 */
package com.norlaren.android.advisor.states;

public class PendingStateChange {
    private StateSwitchTrigger trigger;
    private NotificationEvent event;

    private long timeToStart = 0;

    public PendingStateChange update(StateSwitchTrigger trigger, NotificationEvent event,
                                     long timeToStart) {
        this.trigger = trigger;
        this.event = event;
        // The delay becomes absolute: 500 ms set when the clock reads 10,000 gives 10,500.
        this.timeToStart = System.currentTimeMillis() + timeToStart;

        return this;
    }
    public StateSwitchTrigger getTrigger() { return trigger; }
    public NotificationEvent getEvent() {
        return event;
    }
    public boolean isDelayReached() {
        return System.currentTimeMillis() >= timeToStart;
    }

    @Override
    public String toString() {
        return trigger + ". event: " +
                (event == null ? "null" : event.getTrigger());
    }

    public void onTimeChanged(long delta) {
        timeToStart += delta;
    }
}
