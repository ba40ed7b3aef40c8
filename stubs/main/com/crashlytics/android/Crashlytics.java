package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporting kit: there is no report server, so messages and
 * exceptions go to the device log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(final String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(final Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
