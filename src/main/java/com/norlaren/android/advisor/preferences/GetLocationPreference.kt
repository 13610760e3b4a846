/*
 * Preference row that, when clicked, looks up four related preferences in its hierarchy, keeps
 * them in companion fields and hands itself to PermissionActivity.getLocation. Once a location has
 * been geocoded, PermissionActivity calls doWeatherSettingsScreenIsEnabled on the main thread,
 * which enables two of the stored preferences and restyles two summaries. handlePermissionsResult
 * restarts the lookup once permission is granted.
 */
@file:JvmName("GetLocationPreferenceKt")

package com.norlaren.android.advisor.preferences

import android.content.Context
import android.content.pm.PackageManager
import android.text.Html
import android.util.AttributeSet

import androidx.preference.Preference

import com.norlaren.android.advisor.R

/**
 * The request code passed to requestPermissions in PermissionActivity.
 */
internal const val LOCATION_PERMISSIONS_REQUEST = 99

class GetLocationPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Preference(context, attrs, R.attr.preferenceStyle) {

    /**
     * These fields are shared by every instance. onClick must fill them before
     * doWeatherSettingsScreenIsEnabled has anything to change, because that method skips null
     * fields.
     */
    companion object {
        var weatherPreference: Preference? = null
        var chooseWeatherTimePreference: Preference? = null
        var txtSummaryPreference: Preference? = null
        var txtSummaryWeather: Preference? = null
    }

    override fun onClick() {
        super.onClick()
        weatherPreference = findPreferenceInHierarchy(this.context.applicationContext
                .getString(R.string.weather)
        )
        // Each lookup throws if its key is absent from the hierarchy, so getLocation starts only
        // after all four preferences have been found.
        if (weatherPreference == null) throw Throwable("weatherSettingsScreen does not exist in the current context")

        chooseWeatherTimePreference = findPreferenceInHierarchy(this.context.applicationContext
                .getString(R.string.pref_chooseWeatherTime))
        if (chooseWeatherTimePreference == null) throw Throwable("weatherSettingsScreen does not exist in the current context")

        txtSummaryPreference = findPreferenceInHierarchy(this.context.applicationContext
            .getString(R.string.pref_chooseLocation)
        )
        if (txtSummaryPreference == null) throw Throwable("weatherSettingsScreen does not exist in the current context")

        // Unlike the other three lookups, this key is a literal rather than a string resource.
        txtSummaryWeather = findPreferenceInHierarchy("Weather")
        if (txtSummaryWeather == null) throw Throwable("weatherSettingsScreen does not exist in the current context")

        PermissionActivity.getLocation(this.context, true, this)
    }

    fun doWeatherSettingsScreenIsEnabled(){
        weatherPreference?.isEnabled = true
        chooseWeatherTimePreference?.isEnabled = true
        txtSummaryPreference?.summary = Html.fromHtml("<font color='Black'>" + txtSummaryPreference?.summary + "</font>")
        txtSummaryWeather?.summary = ""
    }

    fun handlePermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only index 0 is checked because checkLocationPermission requests a single permission. A
        // denied or empty result does nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PermissionActivity.getLocation(this.context, true, this)
        }
    }
}
