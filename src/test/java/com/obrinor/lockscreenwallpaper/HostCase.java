/*
 * Gives every Robolectric test of the app the same starting point and a set of shortcuts. Before
 * each test it resets shared state that the host leaves alone and makes AsyncTask background work
 * run at once. It also registers the Images provider, so files written by png can be opened by
 * content URI. The static helpers launch LockActivity through its full lifecycle, feed picker
 * results back and drain the main looper. They also read back previews, dialogs, toasts, strings,
 * wallpaper shadow state and log text.
 */
package com.obrinor.lockscreenwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.obrinor.lockscreenwallpaper.host.ShadowWallpaperManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The app in its host: LockApplication from the manifest, images served by a content provider. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostCase {
    /**
     * Authority that Images is registered under and that png builds its URIs from, so the two
     * always agree.
     */
    static final String AUTHORITY = "test.images";
    protected Application app;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // The host resets its own shadows and a new process its statics, but not these.
        ShadowWallpaperManager.reset();
        LockWallpaperService.isRunning = false;
        // AsyncTasks run their background part at once; their results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registering under AUTHORITY lets the content resolver open the URIs that png returns.
        Robolectric.setupContentProvider(Images.class, AUTHORITY);
    }

    /** A real PNG of the given size, served as content://test.images/NAME. */
    static Uri png(final String name, final int width, final int height) throws IOException {
        // The image is an all-black RGB picture in the app's cache directory. Reusing a name
        // overwrites the earlier file, and the URI's last segment is the file name that Images
        // opens.
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    /**
     * setup runs the whole lifecycle up to visible. The idle afterwards delivers posted work and
     * pending AsyncTask results, so the screen is settled when tests look at it.
     */
    static ActivityController<LockActivity> launch(final Intent intent) {
        final ActivityController<LockActivity> controller =
            Robolectric.buildActivity(LockActivity.class, intent).setup();
        idle();
        return controller;
    }

    static LockActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks uri through the picker, as the user's choice comes back, and lets it load. */
    static void pick(final LockActivity activity, final Uri uri) {
        activity.onPickImage(null);
        // receiveResult hands the picker's result to the activity as if the user had chosen uri.
        // idle then lets the decoded image reach the preview.
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * ImageView here is this package's own type, not the platform widget, because the widget is
     * not imported.
     */
    static ImageView preview(final Activity activity) {
        return activity.findViewById(com.obrinor.lockscreenwallpaper.free.R.id.wallpaper_preview);
    }

    static String message(final Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Text of the most recent toast, or null when none has been shown in this test.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String text(final int id, final Object... args) {
        return app.getString(id, args);
    }

    static ShadowWallpaperManager wallpapers() {
        return Shadow.extract(android.app.WallpaperManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** What the given tag wrote to the log, a line per entry. */
    static String log(final String tag) {
        // Entries are joined with newlines, so an empty string means nothing was logged under the
        // tag.
        return ShadowLog.getLogsForTag(tag).stream().map(entry -> entry.msg).collect(Collectors.joining("\n"));
    }

    static Intent nextStarted(final Activity activity) {
        // Takes the intent off the activity's queue of started intents, so a second call returns
        // the next one or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Serves the PNG files that png() writes. */
    public static class Images extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(final Uri uri) {
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws java.io.FileNotFoundException {
            // Only the last path segment names the file, so URIs must use a flat name. A missing
            // file makes open throw FileNotFoundException, which the image tests rely on for the
            // unreadable case.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(final Uri uri, final String[] projection, final String selection,
                            final String[] selectionArgs, final String sortOrder) {
            // Only file access is served; the table operations do nothing.
            return null;
        }

        @Override
        public Uri insert(final Uri uri, final ContentValues values) {
            return null;
        }

        @Override
        public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String selection,
                          final String[] selectionArgs) {
            return 0;
        }
    }
}
