package a.a.a.a;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the Fabric kit starter: records that crash reporting was started and logs it.
 */
public final class c {
    private static boolean started;

    private c() {
    }

    /** Starts the kits once; later calls do nothing. */
    public static synchronized void a(final Context context, final Crashlytics... kits) {
        if (started) {
            return;
        }
        started = true;
        Log.i("Crashlytics", "Started " + kits.length + " kit(s) for " + context.getPackageName());
    }
}
