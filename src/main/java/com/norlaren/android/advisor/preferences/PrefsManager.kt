/*
 * Declares the preference key names and exposes four of them as Boolean properties on a singleton,
 * each read from and written straight to shared preferences through PrefDelegateBool, with true
 * returned while the key is unset.
 */
package com.norlaren.android.advisor.preferences

const val PREF_ENABLED = "pref_enabled"
const val PREF_LOCALE = "pref_locale"
const val PREF_SOUNDS = "pref_sounds"
const val PREF_CALENDAR_SOUND = "pref_calendar_volume"
const val PREF_CALENDAR_DELAY = "pref_calendar_delay"
const val PREF_CALENDAR_COUNT = "pref_calendar_count"
const val PREF_FPS = "pref_fps"
const val PREF_CALENDAR_ENABLED = "pref_calendar_enabled"
const val PREF_MISSED_CALLS_ENABLED = "pref_calls_enabled"
const val PREF_SMS_ENABLED = "pref_sms_enabled"

object PrefsManager {

    /**
     * No value is cached here: every read queries shared preferences again, and every assignment
     * blocks until the commit returns.
     */
    var appEnabled by PrefDelegateBool(PREF_ENABLED, true)

    var calendarEnabled by PrefDelegateBool(PREF_CALENDAR_ENABLED, true)

    var callsEnabled by PrefDelegateBool(PREF_MISSED_CALLS_ENABLED, true)

    var smsEnabled by PrefDelegateBool(PREF_SMS_ENABLED, true)
}
