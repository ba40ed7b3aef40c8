/*
 * Runs the app's launcher activity inside Robolectric and prints a text outline of what its first
 * screen shows. main runs the single test through JUnitCore so it can work as a plain program. The
 * test builds the activity from the launcher intent, drains the main looper, then walks the
 * content view tree depth first. Printed lines therefore follow child order, much as the screen
 * nests them.
 */
package com.obrinor.lockscreenwallpaper.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: resolves the manifest's MAIN/LAUNCHER activity, lets
 * the host create the manifest's application class, launches the activity with the launcher's
 * intent through resume and prints what the screen shows. Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The exit status is 0 only when the test passed. Each failure's stack trace goes to standard
     * error first, so a script can check the code and still see why it failed.
     */
    public static void main(final String[] args) {
        final Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws ClassNotFoundException {
        final Context context = RuntimeEnvironment.getApplication();
        // Restricting the query to this package keeps another app's launcher entry from being
        // picked. If nothing matches, resolveActivity returns null and the lines below fail.
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.getPackageName());
        final ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        // Making the intent explicit gives the activity the same component a launcher would set.
        launcher.setClassName(context, info.activityInfo.name);
        final Class<? extends Activity> activityClass =
            Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible. The idle then runs anything
        // posted during those steps, so the printout shows the settled screen.
        final Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        print(activity.findViewById(android.R.id.content));
    }

    /**
     * Prints one line for each visible view that has text or an id, then recurses into its
     * children. A hidden view ends the walk for its whole subtree and is mentioned only when it
     * has an id. Unnamed containers print nothing, but their children still print. Clickable
     * TextViews report their enabled state, and any alpha below 1 is reported as half transparent.
     */
    private static void print(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            if (view.getId() != View.NO_ID) {
                System.out.println("  [" + name(view) + "] hidden");
            }
            return;
        }
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            System.out.println("  [" + name(view) + "] \"" + text.getText() + "\""
                + (view.isClickable() ? (view.isEnabled() ? " enabled" : " disabled") : "")
                + (view.getAlpha() < 1f ? " (half transparent)" : ""));
        } else if (view.getId() != View.NO_ID) {
            System.out.println("  [" + name(view) + "] " + view.getClass().getSimpleName()
                + (view.getTag() != null ? " tag " + view.getTag() : ""));
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /**
     * Uses the id's resource entry name, and falls back to the class's simple name for a view
     * without an id.
     */
    private static String name(final View view) {
        return view.getId() == View.NO_ID ? view.getClass().getSimpleName()
            : view.getResources().getResourceEntryName(view.getId());
    }
}
