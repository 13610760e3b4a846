/*
 * Keeps a target preference enabled only while two switch preferences are both checked, and
 * reports switch changes. The constructor installs itself as the change listener on both switches,
 * replacing any earlier listener, and sets the initial enabled state. On each change it sends a
 * "ui" event through the application for a switch whose on/off names were set. For the first
 * switch it also posts EvApplicationEnabledChanged on the bus. It then recomputes the target's
 * enabled state.
 */
package com.norlaren.android.advisor.utils;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.events.EvApplicationEnabledChanged;
import com.norlaren.android.advisor.events.EventBus;
import com.norlaren.android.advisor.events.EventBus_;
import com.squareup.otto.Produce;

public class MultipleDependencyListener implements Preference.OnPreferenceChangeListener {
    private TwoStatePreference dependency1;
    private TwoStatePreference dependency2;
    private AdvisorApplication application;
    private String event1On;
    private String event1Off;
    private String event2On;
    private String event2Off;
    private Preference targetPreference;
    private final EventBus mBus;

    public MultipleDependencyListener(TwoStatePreference dependency1, TwoStatePreference dependency2, Preference preference, AdvisorApplication app) {
        this.dependency1 = dependency1;
        this.dependency2 = dependency2;
        this.application = app;
        dependency1.setOnPreferenceChangeListener(this);
        dependency2.setOnPreferenceChangeListener(this);
        this.targetPreference = preference;
        preference.setEnabled(dependency1.isChecked() && dependency2.isChecked());
        mBus = EventBus_.getInstance_(app);
        // Registering briefly exposes the @Produce method initEvent to the bus. The listener is
        // unregistered right away, so it does not stay subscribed.
        mBus.register(this);
        mBus.unregister(this);
    }

    public void setDependency1Events(String stateOn, String stateOff) {
        this.event1On = stateOn;
        this.event1Off = stateOff;
    }

    public void setDependency2Events(String stateOn, String stateOff) {
        this.event2On = stateOn;
        this.event2Off = stateOff;
    }

    @Produce
    public EvApplicationEnabledChanged initEvent() {
        return new EvApplicationEnabledChanged(dependency1.isChecked());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The value is unboxed from a Boolean, as switch preferences pass it.
        boolean checked = (boolean) newValue;
        if (preference == dependency1) {
            // The bus post sits inside this check, so without setDependency1Events neither the
            // "ui" event nor EvApplicationEnabledChanged is sent.
            if (event1On != null && event1Off != null) {
                application.sendEvent("ui", checked ? event1On : event1Off);
                mBus.post(new EvApplicationEnabledChanged(checked));
            }
        }
        if (preference == dependency2) {
            if (event2On != null && event2Off != null) {
                application.sendEvent("ui", checked ? event2On : event2Off);
            }
        }

        // The changed preference's stored value is only updated after this listener returns true.
        // The changed switch therefore takes its value from newValue, and the other switch from
        // isChecked.
        boolean firstChecked;
        if (preference == dependency1) {
            firstChecked = checked;
        } else {
            firstChecked = dependency1.isChecked();
        }

        boolean secondChecked;
        if (preference == dependency2) {
            secondChecked = checked;
        } else {
            secondChecked = dependency2.isChecked();
        }

        targetPreference.setEnabled(firstChecked && secondChecked);
        // Returning true lets the switch save the new value.
        return true;
    }
}
