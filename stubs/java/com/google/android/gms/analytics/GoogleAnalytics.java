/*
 * Stand-in for Google Analytics (Google Play services), which is not rebuilt here: it only makes
 * the Tracker that GoogleAnalyticsHelper asks for. Nothing is sent anywhere; the trackers record
 * their hits (see Tracker.sentHits).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
