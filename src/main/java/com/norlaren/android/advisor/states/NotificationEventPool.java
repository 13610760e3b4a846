/*
 * Hands out reusable NotificationEvent objects from one shared pool, whose new objects come from
 * createInstance.
 */
package com.norlaren.android.advisor.states;

public class NotificationEventPool extends ObjectPool<NotificationEvent> {
    private static NotificationEventPool instance;

    public static NotificationEventPool getInstance() {
        // The first call builds the shared pool with two events made up front and a limit of five.
        if (instance == null)
            instance = new NotificationEventPool(2, 5);
        return instance;
    }

    public NotificationEventPool(int initialSize, int maxSize) {
        super(initialSize, maxSize);
    }

    @Override
    protected NotificationEvent createInstance() {
        return new NotificationEvent();
    }
}
