/*
 * Ranks StateSwitchTriggers. getPriorityPreferences builds an order for seven triggers from a
 * comma-separated preference, appending any not listed in their default order. updateSettings
 * caches that order. getPriority returns the ordinal for triggers declared before
 * NotificationEvent. Other triggers get NotificationEvent's ordinal plus their position in the
 * cached order, so updateSettings must run first.
 */
package com.norlaren.android.advisor.utils;

import android.content.SharedPreferences;

import com.norlaren.android.advisor.states.StateSwitchTrigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a priority order based on user settings.
 */
public class PriorityComparer {
    /**
     * Comma-separated list of trigger names defining their order.
     */
    public static final String PREF_PRIORITY = "pref_priority";

    private StateSwitchTrigger[] items;

    public static StateSwitchTrigger[] getPriorityPreferences(SharedPreferences prefs) {
        List<StateSwitchTrigger> defaultOrdering = new ArrayList<>(Arrays.asList(
                StateSwitchTrigger.Calendar,
                StateSwitchTrigger.Alarm,
                StateSwitchTrigger.Message,
                StateSwitchTrigger.Call,
                StateSwitchTrigger.Messenger,
                StateSwitchTrigger.SocialMedia,
                StateSwitchTrigger.EmailApp));

        String preference = prefs.getString(PREF_PRIORITY, null);
        StateSwitchTrigger[] triggers = new StateSwitchTrigger[defaultOrdering.size()];

        int takenN = 0;
        if (preference != null) {
            // Example: "Call,Alarm" fills slots 0 and 1 and removes both from the defaults. The
            // loop below then fills slots 2 to 6 with Calendar, Message, Messenger, SocialMedia,
            // EmailApp.
            String[] items = preference.split(",");

            for (int i = 0; i < items.length; i++) {
                // valueOf throws on a name that is not a trigger. More than seven names run past
                // the array.
                StateSwitchTrigger item = StateSwitchTrigger.valueOf(items[i]);
                triggers[i] = item;
                defaultOrdering.remove(item);
                takenN++;
            }
        }

        for (int i = takenN; i < triggers.length; i++) {
            triggers[i] = defaultOrdering.get(0);
            defaultOrdering.remove(0);
        }

        return triggers;
    }

    public void updateSettings(SharedPreferences prefs, String preference) {
        // A null key reloads the order regardless of which preference changed.
        if (preference == null || PREF_PRIORITY.equals(preference)) {
            items = getPriorityPreferences(prefs);
        }
    }

    public int getPriority(StateSwitchTrigger trigger) {
        // priority of lower triggers are equal to their ordering values
        int ordinal = trigger.ordinal();
        // A trigger at index 2 of the cached order gets NotificationEvent.ordinal() + 2, so each
        // one ranks after every lower trigger.
        int notification = StateSwitchTrigger.NotificationEvent.ordinal();

        if (ordinal < notification) {
            return ordinal;
        }

        for (int i = 0; i < items.length; i++) {
            if (items[i] == trigger) {
                return (i + notification);
            }
        }
        // Reached for triggers at or after NotificationEvent that are not in the cached order.
        throw new IllegalArgumentException("Unable to get priority for trigger: " + trigger);
    }
}
