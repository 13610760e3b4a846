package com.norlaren.android.advisor.watchers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norlaren.android.advisor.states.INotificationEventHandler;
import com.norlaren.android.advisor.states.NotificationEvent;
import com.norlaren.android.advisor.states.NotificationEventPool;
import com.norlaren.android.advisor.states.StateHandler;
import com.norlaren.android.advisor.states.StateSwitchTrigger;

/**
 * A watcher that announces one kind of event when its receiver reports one, and keeps announcing
 * it while check() holds and the repeat count lasts. The remaining count is kept under
 * getEventSavingPrefName(), so announcing goes on after a restart.
 */
public abstract class SimpleWatcher extends Watcher implements INotificationEventHandler {
    protected int notificationDelay;
    protected float soundVolume;
    protected int notificationsCount;
    protected boolean enabled = true;
    private int restoredCount;

    public SimpleWatcher(StateHandler stateHandler, Context context) {
        super(stateHandler, context);
    }

    protected abstract StateSwitchTrigger getStateSwitchTrigger();

    /**
     * The key the remaining count is kept under, or null when it is not kept.
     */
    protected abstract String getEventSavingPrefName();

    protected NotificationEvent getNotificationEvent() {
        return NotificationEventPool.getInstance()
                .acquire()
                .update(getStateSwitchTrigger(), notificationDelay, notificationsCount)
                .setHandler(this)
                .setSoundVolume(soundVolume);
    }

    /**
     * Announces a new event when enabled. The SMS receiver reports a message before it reaches the
     * inbox, so it asks for the first announcement to wait the notification delay.
     */
    public void postEvent(boolean delayed) {
        if (!enabled) return;
        // Pending: the first announcement and its reminders.
        saveEventState(notificationsCount + 1);
        stateHandler.onEvent(getNotificationEvent(), delayed ? notificationDelay : 0);
    }

    /**
     * Restores a remaining count kept by an earlier run; update() announces it again.
     */
    public void init(Context context, SharedPreferences settings) {
        if (getEventSavingPrefName() != null) {
            restoredCount = settings.getInt(getEventSavingPrefName(), 0);
        }
    }

    @Override
    public void update(Context context) {
        if (restoredCount > 0 && enabled) {
            stateHandler.onEvent(getNotificationEvent(), 0);
        }
        restoredCount = 0;
    }

    @Override
    public void updateSettings(SharedPreferences settings, String key) {
        // Read as CalendarWatcher reads them: the delay is a string of seconds.
        if (key == null || getEnabledPref().equals(key))
            enabled = settings.getBoolean(getEnabledPref(), false);
        if (key == null || getNotificationDelayPref().equals(key))
            notificationDelay = (int) (1000L * Integer.parseInt(settings.getString(getNotificationDelayPref(), "5")));
        if (key == null || getNotificationCountPref().equals(key))
            notificationsCount = settings.getInt(getNotificationCountPref(), 1);
        if (key == null || getSoundVolumePref().equals(key))
            soundVolume = settings.getFloat(getSoundVolumePref(), 1.0f);
    }

    @Override
    public void saveEventState(int count) {
        if (getEventSavingPrefName() != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(getEventSavingPrefName(), count).apply();
        }
    }

    @Override
    public boolean isSound() {
        return soundVolume > 0.0f;
    }
}
