/*
 * Reports whether the app holds the runtime permissions and overlay access it relies on. The
 * overlay, call log and storage checks pass unconditionally below Marshmallow through
 * ifVersionAtLeast, while the calendar, SMS and phone state checks always go to ContextCompat.
 */
package com.norlaren.android.advisor.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

object PermissionUtil {

    /**
     * Settings.canDrawOverlays exists only from API 23, so the version guard keeps it from being
     * called earlier.
     */
    fun canDrawOverlays(context: Context) = ifVersionAtLeast(Build.VERSION_CODES.M) { Settings.canDrawOverlays(context) }

    fun hasCalendarPermission(context: Context) = context.hasPermission(Manifest.permission.READ_CALENDAR)

    /**
     * For example, on SDK 22 this returns true without checking, and on SDK 23 it returns the real
     * READ_CALL_LOG result.
     */
    fun hasCallsPermission(context: Context) = ifVersionAtLeast(Build.VERSION_CODES.M) { context.hasPermission(Manifest.permission.READ_CALL_LOG) }

    fun hasSmsPermission(context: Context) = context.hasPermission(Manifest.permission.READ_SMS)

    fun hasPhoneStatePermission(context: Context) = context.hasPermission(Manifest.permission.READ_PHONE_STATE)

    fun hasReadStoragePermission(context: Context) = ifVersionAtLeast(Build.VERSION_CODES.M) { context.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) }

    fun hasWriteStoragePermission(context: Context) = ifVersionAtLeast(Build.VERSION_CODES.M) { context.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) }

    // Below the given version the check is skipped and treated as granted
    private fun ifVersionAtLeast(version: Int, function: () -> Boolean) =
            Build.VERSION.SDK_INT < version || function.invoke()

    /**
     * checkSelfPermission reports granted or denied, and only granted yields true.
     */
    private fun Context.hasPermission(permission: String): Boolean =
            PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permission)
}
