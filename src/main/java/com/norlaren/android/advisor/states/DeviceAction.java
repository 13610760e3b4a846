/*
 * Turns the three lowercase action names into DeviceAction constants. Matching is case-sensitive;
 * any other string throws IllegalArgumentException, and null throws NullPointerException from
 * str.equals.
 */
package com.norlaren.android.advisor.states;

public enum DeviceAction {
    Calendar, Messages, Calls;

    public static DeviceAction parse(String str) {
        if (str.equals("calendar")) {
            return DeviceAction.Calendar;
        } else if (str.equals("messages")) {
            return DeviceAction.Messages;
        } else if (str.equals("calls")) {
            return DeviceAction.Calls;
        } else {
            throw new IllegalArgumentException("Parsing error: invalid action: " + str);
        }
    }
}
