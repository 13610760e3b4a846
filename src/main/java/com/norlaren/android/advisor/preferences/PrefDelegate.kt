/*
 * Backs Kotlin delegated Boolean properties with the app's default shared preferences: reading a
 * property looks up its key, and assigning one commits the new value and logs the stored value
 * before and after.
 */
package com.norlaren.android.advisor.preferences

import android.preference.PreferenceManager
import android.util.Log
import com.norlaren.android.advisor.AdvisorApplication
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private const val TAG = "PrefDelegate"

/**
 * Top-level, so it is created the first time it is read, and AdvisorApplication.getInstance() must
 * already return the application by then.
 */
internal val sharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(AdvisorApplication.getInstance())

class PrefDelegateBool(private val key: String, private val defValue: Boolean = false) :
        ReadWriteProperty<Any, Boolean> {
    override fun getValue(thisRef: Any, property: KProperty<*>): Boolean {

        // An absent key yields defValue.
        return sharedPreferences.getBoolean(key, defValue)
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
        Log.d(TAG, "Value before: ${sharedPreferences.getBoolean(key, defValue)}")
        // commit() writes synchronously and returns false on failure, so the after-value is only
        // logged once the write succeeded.
        if (sharedPreferences.edit().putBoolean(key, value).commit()) {
            Log.d(TAG, "Value after: ${sharedPreferences.getBoolean(key, defValue)}")

        } else
            Log.d(TAG, "Failed to commit")
    }
}
