package com.norlaren.android.advisor.watchers;

import android.content.Context;
import android.content.SharedPreferences;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.states.StateHandler;

/**
 * A source of events for the state handler. Its settings live under the keys of its prefix
 * (getSharedPrefKeyPrefix) followed by the suffixes NotificationsSettingsFragment writes.
 */
public abstract class Watcher {
    protected StateHandler stateHandler;
    protected Context context;

    public Watcher(StateHandler stateHandler, Context context) {
        this.stateHandler = stateHandler;
        this.context = context;
    }

    public void setStateHandler(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    /**
     * True while the watcher holds the engine back, e.g. during a phone call.
     */
    public boolean isBlocking() {
        return false;
    }

    public abstract void update(Context context);

    public abstract void updateSettings(SharedPreferences settings, String key);

    public abstract void destroy(Context context);

    protected abstract int getSharedPrefKeyPrefix();

    protected String getEnabledPref() {
        return getPref(R.string.pref_enabled_suffix);
    }

    protected String getNotificationDelayPref() {
        return getPref(R.string.pref_delay_suffix);
    }

    protected String getNotificationCountPref() {
        return getPref(R.string.pref_notifCount_suffix);
    }

    protected String getSoundVolumePref() {
        return getPref(R.string.pref_volume_suffix);
    }

    private String getPref(int suffix) {
        return context.getString(getSharedPrefKeyPrefix()) + context.getString(suffix);
    }
}
