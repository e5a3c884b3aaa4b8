/*
 * Stand-in for the Google Analytics Tracker (Google Play services), which is not rebuilt here:
 * instead of sending hits it logs them and keeps them in sentHits, so the start and the tests can
 * show what the app would have sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /**
     * Every hit sent by any tracker, in order, with the tracking id and the screen name at the
     * time it was sent.
     */
    public static final List<Map<String, String>> sentHits =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("trackingId", trackingId);
        hit.put("screen", screenName);
        sentHits.add(hit);
        Log.i("GoogleAnalytics", "hit " + hit);
    }
}
