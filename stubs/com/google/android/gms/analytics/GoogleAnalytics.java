package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (the served 8.4.0 does not load): hands out trackers that log.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(propertyId);
    }
}
