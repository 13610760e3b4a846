/*
 * Immutable event value that records whether the application is now enabled.
 */
package com.norlaren.android.advisor.events;

public class EvApplicationEnabledChanged {
    public final boolean enabled;

    public EvApplicationEnabledChanged(boolean enabled) {
        this.enabled = enabled;
    }
}
