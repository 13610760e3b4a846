package com.google.android.gms.location;

/** Stand-in for Google Play services' LocationSettingsResponse. */
public class LocationSettingsResponse {
}
