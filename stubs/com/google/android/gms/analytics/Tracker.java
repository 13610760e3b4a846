package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: logs each hit it is sent.
 */
public class Tracker {
    private final String propertyId;

    Tracker(String propertyId) {
        this.propertyId = propertyId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> params) {
        Log.i("Analytics", propertyId + " " + params);
    }
}
