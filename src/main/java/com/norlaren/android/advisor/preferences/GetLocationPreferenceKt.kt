@file:JvmName("GetLocationPreferenceKt")

package com.norlaren.android.advisor.preferences

/**
 * Same value as the request code 99 passed to requestPermissions in PermissionActivity.
 */
private const val LOCATION_PERMISSIONS_REQUEST = 99
