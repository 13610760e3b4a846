/*
 * Finds the device location, saves its coordinates to the default shared preferences and
 * reverse-geocodes them into a city name for a toast. getLocation stores the calling
 * GetLocationPreference in companion state and optionally prompts for fine location permission. It
 * then tries the fused provider's last known location; when none is cached, it checks the location
 * settings and either requests a single update or reports the problem. Every location found goes
 * through updatePreferences, which saves the coordinates, geocodes them on a new thread and posts
 * UI work back to the main looper, where it calls doWeatherSettingsScreenIsEnabled on the stored
 * preference.
 */
package com.norlaren.android.advisor.preferences

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.norlaren.android.advisor.R
import com.norlaren.android.advisor.utils.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes

import java.util.Locale

/**
 * Lint's missing-permission check is suppressed for the whole class because the location calls run
 * without a permission check in the same scope.
 */
@SuppressLint("MissingPermission")
class PermissionActivity : Activity() {

    companion object {

        /**
         * This field is overwritten on each getLocation call and read later on the main thread in
         * updatePreferences, so only the latest caller gets the success callback.
         */
        private var getLocationPreference: GetLocationPreference? = null

        fun getLocation(
            context: Context,
            requestPermissions: Boolean,
            getLocationPreference: GetLocationPreference
        ) {
            PermissionActivity.getLocationPreference = getLocationPreference
            if (requestPermissions) {
                // The returned Boolean is not awaited: the location query below starts at once. A
                // later grant reaches getLocation again through
                // GetLocationPreference.handlePermissionsResult.
                checkLocationPermission(context)
            }

            // Получить местоположение пользователя
            val client = LocationServices.getFusedLocationProviderClient(context)
            // Situation 1 uses the cached last fix. A null here, meaning no fix is cached, leads
            // instead to the settings check and a fresh request.
            client.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    // Ситуация 1: известно последнее местоположение

                    updatePreferences(location, context)
                } else {
                    // Проверить, включена ли служба определения местоположения
                    val locationRequest = LocationRequest().apply {
                        // The values are in milliseconds: updates every 10 s, at most every 5 s,
                        // with balanced power accuracy. The same request also drives the settings
                        // check below.
                        interval = 10000
                        fastestInterval = 5000
                        priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    }
                    val builder =
                        LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
                    LocationServices.getSettingsClient(context)
                        .checkLocationSettings(builder.build())
                        .addOnCompleteListener { task ->
                            try {
                                // Ситуация 2: служба определения местоположения включена
                                task.getResult(ApiException::class.java)
                                // getResult above throws ApiException when the device settings
                                // don't satisfy the request, so reaching this line means location
                                // is available.
                                val singleClient =
                                    LocationServices.getFusedLocationProviderClient(context)
                                Toast.makeText(context, "Проверяем Ваше местоположение", Toast.LENGTH_LONG).show()
                                singleClient.requestLocationUpdates(
                                    locationRequest,
                                    object : LocationCallback() {
                                        override fun onLocationResult(result: LocationResult?) {
                                            // Only the first fix of the batch is used. Removing
                                            // the callback right after it makes this a single
                                            // update.
                                            val location = result!!.locations[0]
                                            updatePreferences(location, context)
                                            singleClient.removeLocationUpdates(this)
                                        }
                                    }, Looper.getMainLooper()
                                )
                            } catch (exception: ApiException) {
                                // Status codes other than the two below are only logged.
                                when (exception.statusCode) {
                                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                                        // Ситуация 3. Служба определения местоположения выключена:
                                        // открыть настройки местоположения
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.location_disabled),
                                            Toast.LENGTH_LONG
                                        ).show()
                                        // Opens the system location settings screen rather than a
                                        // resolution dialog. getLocation does not wait for the
                                        // user to come back from it.
                                        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                    }
                                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                                        // Ситуация 4. Невозможно обработать запрос на изменение настроек.
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.location_failure),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                                Log.i("ApiException", exception.statusCode.toString())
                            }
                        }
                }
            }
        }


        /**
         * Coordinates are stored as strings under location_lat and location_lon and committed with
         * apply before geocoding starts, so they are kept even if geocoding fails. The Geocoder
         * uses the default locale, so place names come in the device language.
         */
        internal fun updatePreferences(location: Location, context: Context){
            val sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.applicationContext)
                .edit()
            val gcd = Geocoder(context, Locale.getDefault())
            sharedPreferences.putString("location_lat", location.latitude.toString())
            sharedPreferences.putString("location_lon", location.longitude.toString())
            sharedPreferences.apply()
            // Geocoding goes to the network, so it runs off the main thread; what it shows is
            // posted back to it.
            val main = Handler(Looper.getMainLooper())
            Thread {
                try {
                    // Asks for at most one address. An empty list makes addresses[0] throw, and
                    // the catch below turns that into the generic toast, the same as a geocoder
                    // failure.
                    val addresses: List<Address> = gcd.getFromLocation(
                        location.latitude,
                        location.longitude, 1
                    )
                    // locality can be null; it is passed unchanged into the location_success
                    // format string.
                    val cityName: String? = addresses[0].locality
                    main.post {
                        // Only the success path enables the weather preferences, and it uses
                        // whichever preference getLocation stored last.
                        getLocationPreference?.doWeatherSettingsScreenIsEnabled()
                        Toast.makeText(context, context.getString(R.string.location_success, cityName),
                            Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception){
                    main.post { Toast.makeText(context, "Местоположение получено", Toast.LENGTH_LONG).show() }
                }
            }.start()

        }


        /**
         * Returns true when fine location is already granted and false when a request has been
         * started. A non-Activity context is taken to be a ContextThemeWrapper whose base context
         * is the Activity; otherwise the casts throw ClassCastException.
         */
        private fun checkLocationPermission(context: Context): Boolean {

            // Для контекста из настроек
            val mContext: Context = if (context is Activity) {
                context
            } else {
                (context as ContextThemeWrapper).baseContext
            }
            // The grant state is read through the application context, but the request itself
            // needs the Activity.
            if (ContextCompat.checkSelfPermission(
                    mContext.applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // разрешение не предоставлено
                val activity = mContext as Activity
                // This is true after an earlier denial without "don't ask again". In that case a
                // dialog explains the need first and its OK button sends the same request;
                // otherwise the request goes out directly with the same request code.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    // Объяснить пользователю, зачем нужно разрешение
                    AlertDialog.Builder(mContext)
                        .setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setPositiveButton("OK") { dialogInterface, i ->
                            // запросить разрешение
                            ActivityCompat.requestPermissions(
                                mContext as Activity, arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ), LOCATION_PERMISSIONS_REQUEST
                            )
                        }
                        .create()
                        .show()
                } else {
                    // разрешение не запрашивалось. Выполнить запрос
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        LOCATION_PERMISSIONS_REQUEST
                    )
                }
                // возвращаем false, ждём ответа
                return false
            }
            // пользователь уже предоставил нам разрешение ранее
            return true
        }

    }
}
