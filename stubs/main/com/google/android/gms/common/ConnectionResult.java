package com.google.android.gms.common;

/**
 * Stand-in for the Play services connection result codes: only the codes GoogleApiAvailability
 * gives here.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    /** Play services is not installed on the device. */
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
