package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' SettingsClient: the settings hold when the platform's
 * LocationManager has a provider switched on.
 */
public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        for (String provider : locationManager.getProviders(false)) {
            if (locationManager.isProviderEnabled(provider)) {
                return Task.forResult(new LocationSettingsResponse());
            }
        }
        return Task.forException(new ApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED));
    }
}
