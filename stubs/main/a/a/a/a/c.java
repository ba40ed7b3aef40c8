package a.a.a.a;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the Fabric kit starter: logs that crash reporting was started.
 */
public final class c {
    private c() {
    }

    /** Starts the kits. */
    public static void a(final Context context, final Crashlytics... kits) {
        Log.i("Crashlytics", "Started " + kits.length + " kit(s) for " + context.getPackageName());
    }
}
