package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Stand-in for the Play services availability check: answers from the host's package manager
 * whether the Play services package is installed, and offers its store page when it is not.
 */
public class GoogleApiAvailability {
    private static final String PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** SUCCESS when the Play services package is installed, SERVICE_MISSING otherwise. */
    public int isGooglePlayServicesAvailable(final Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (final PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** Only a missing package can be fixed by the user, by installing it. */
    public boolean isUserResolvableError(final int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /**
     * A dialog whose button opens the store page for Play services; its result comes back to
     * activity under requestCode.
     */
    public Dialog getErrorDialog(final Activity activity, final int errorCode, final int requestCode) {
        return new AlertDialog.Builder(activity)
            .setMessage("This app needs Google Play services, which is not installed on this device"
                + " (error " + errorCode + ").")
            .setPositiveButton("Install", (dialog, which) -> {
                final Intent intent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (final ActivityNotFoundException e) {
                    Log.w("GoogleApiAvailability", "No store app to install " + PACKAGE, e);
                }
            })
            .create();
    }
}
