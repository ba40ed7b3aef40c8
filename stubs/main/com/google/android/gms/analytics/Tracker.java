package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: the server is gone, so each hit is written to the
 * device log with the tracker id and the current screen name.
 */
public final class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(final String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets the screen name sent with later hits. */
    public void setScreenName(final String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit. */
    public void send(final Map<String, String> hit) {
        Log.i("Analytics", "[" + trackingId + "] screen=" + screenName + " " + hit);
    }
}
