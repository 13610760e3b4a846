package com.norlaren.android.advisor.utils;

import android.content.SharedPreferences;

import com.norlaren.android.advisor.alarms.DaysOfWeek;

import java.util.Calendar;

/**
 * Determines if current time is quiet. Reads current time settings and allows to check if
 * quiet time is now.
 */
public class QuietTimeManager {
    // Constants
    public static final String QUIET_ENABLED = "quiet_enabled";
    public static final String QUIET_VIBRATION = "quiet_vibration";
    public static final String QUIET_WEEKDAYS_DAYS = "quiet_weekdays_days";
    public static final String QUIET_WEEKDAYS_START = "quiet_weekdays_start";
    public static final String QUIET_WEEKDAYS_END = "quiet_weekdays_end";
    public static final String QUIET_WEEKEND_START = "quiet_weekend_start";
    public static final String QUIET_WEEKEND_END = "quiet_weekend_end";

    // Settings
    private boolean enabled;
    private boolean disableVibration;
    private int weekendStartTime;
    private int weekendEndTime;
    private int weekdaysStartTime;
    private int weekdaysEndTime;
    private DaysOfWeek weekdays;

    /**
     * Returns true if the current time is quiet time.
     */
    public boolean isQuietTime(){
        if (!enabled){
            return false;
        }

        final Calendar cal = Calendar.getInstance();
        final long timeNow = cal.getTimeInMillis();
        // Set Calendar to the start of the current day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final int dayOfWeek = DaysOfWeek.convertDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
        // Minutes since local midnight, rounded down. For example, 22:30:59 gives 1350. The zone
        // offsets keep it on the wall clock on a day when daylight saving time starts or ends.
        final int minutesPassed = (int) ((timeNow + cal.getTimeZone().getOffset(timeNow) - cal.getTimeInMillis()
                - cal.getTimeZone().getOffset(cal.getTimeInMillis())) / (60*1000));  // Minutes passed

        int start,end;
        // Weekday or weekend interval
        if (weekdays.isSet(dayOfWeek)){
            start = weekdaysStartTime;
            end = weekdaysEndTime;
        } else {
            start = weekendStartTime;
            end = weekendEndTime;
        }

        // The bounds are minutes since midnight, in the same units as minutesPassed.
        return isInInterval(start, end, minutesPassed);
    }

    public boolean isDisableVibration() {
        return disableVibration;
    }

    /**
     * Updates settings based on shared preferences. A null key updates all settings.
     */
    public void updateSettings(SharedPreferences prefs, String key){
        if (key == null || QUIET_VIBRATION.equals(key)) {
            disableVibration = prefs.getBoolean(QUIET_VIBRATION, false);
        }
        if (key == null || QUIET_WEEKDAYS_DAYS.equals(key)) {
            // The day set is stored as a numeric string. A value that is not a number throws
            // NumberFormatException here.
            weekdays = new DaysOfWeek(Integer.valueOf(prefs.getString(QUIET_WEEKDAYS_DAYS, "31")));
        }

        if (key == null || QUIET_WEEKDAYS_START.equals(key)) {
            // The default is 22 * 60 = 1320, which is 22:00.
            weekdaysStartTime = prefs.getInt(QUIET_WEEKDAYS_START, 22 * 60);
        }

        if (key == null || QUIET_WEEKDAYS_END.equals(key)) {
            // The default is 8 * 60 = 480, which is 08:00.
            weekdaysEndTime = prefs.getInt(QUIET_WEEKDAYS_END, 8 * 60);
        }

        if (key == null || QUIET_WEEKEND_START.equals(key)){
            weekendStartTime = prefs.getInt(QUIET_WEEKEND_START, 22 * 60);
        }

        if (key == null || QUIET_WEEKEND_END.equals(key)){
            weekendEndTime = prefs.getInt(QUIET_WEEKEND_END, 8 * 60);
        }

        // The default is true, so quiet time applies until the user turns it off.
        if (key == null || QUIET_ENABLED.equals(key)){
            enabled = prefs.getBoolean(QUIET_ENABLED, true);
        }
    }

    /**
     * When start > end the interval wraps past midnight. With 1320 and 480, both 1380 (23:00) and
     * 479 (07:59) are inside. Both bounds are excluded in either case. When start == end it is
     * never quiet.
     */
    private static boolean isInInterval(int start, int end, int currentTime) {
        if (start > end) {
            return !(currentTime <= start && currentTime >= end);

        } else {
            return currentTime > start && currentTime < end;
        }
    }
}
