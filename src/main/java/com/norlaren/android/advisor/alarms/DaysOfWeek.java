package com.norlaren.android.advisor.alarms;

import android.content.Context;

import com.norlaren.android.advisor.R;

import java.util.Calendar;

/**
 * A set of days coded as an int: bit 0 is Monday … bit 6 is Sunday, so 0x7F is every day and 31
 * the five weekdays.
 */
public class DaysOfWeek {
    private static final int EVERY_DAY = 0x7F;

    private int days;

    public DaysOfWeek(int days) {
        this.days = days;
    }

    public int getCoded() {
        return days;
    }

    public boolean isSet(int day) {
        return (days & (1 << day)) != 0;
    }

    public void set(int day, boolean set) {
        if (set) {
            days |= 1 << day;
        } else {
            days &= ~(1 << day);
        }
    }

    public void set(DaysOfWeek other) {
        days = other.days;
    }

    public boolean isRepeatSet() {
        return days != 0;
    }

    public boolean[] getBooleanArray() {
        boolean[] result = new boolean[7];
        for (int i = 0; i < 7; i++) {
            result[i] = isSet(i);
        }
        return result;
    }

    /**
     * The day names joined by commas; no day gives "never" when showNever, else an empty string.
     */
    public String toString(Context context, boolean showNever) {
        if (days == 0) {
            return showNever ? context.getString(R.string.settings_repeat_never) : "";
        }
        if (days == EVERY_DAY) {
            return context.getString(R.string.settings_repeat_everyday);
        }
        String[] names = context.getResources().getStringArray(R.array.settings_weekdays);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (isSet(i)) {
                if (result.length() > 0) result.append(", ");
                result.append(names[i]);
            }
        }
        return result.toString();
    }

    /**
     * From Calendar.DAY_OF_WEEK (Sunday 1 … Saturday 7) to the day index used here (Monday 0 …
     * Sunday 6).
     */
    public static int convertDayOfWeek(int calendarDay) {
        return (calendarDay - Calendar.MONDAY + 7) % 7;
    }
}
