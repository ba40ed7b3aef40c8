/*
 * Exercises each way an image reaches LockActivity's preview, and what happens when one cannot.
 * The paths are the document picker, share and attach intents, the pick shortcut, drag and drop,
 * the storage permission flow, drag selection of the crop, and sampled decoding. The preview's tag
 * is the state checked throughout: FALSE once an image is shown, TRUE while there is none. Small
 * helpers build the intents, drag events and touches. The NoUriGrant shadow makes the URI grant
 * check fail so the permission path runs.
 */
package com.obrinor.lockscreenwallpaper;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;

import com.obrinor.lockscreenwallpaper.free.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

public class ImageTest extends HostCase {
    private static final String[] PERMS = {READ_EXTERNAL_STORAGE};

    /** A host that holds no URI grant for any Uri (by default it grants every one). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class NoUriGrant extends ShadowContextImpl {
        /**
         * Every URI permission query answers denied, so the activity has to ask for storage
         * access.
         */
        @Implementation
        protected int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
            return PERMISSION_DENIED;
        }
    }

    private static void assertShown(LockActivity a) {
        assertEquals(Boolean.FALSE, preview(a).getTag());
        assertNotNull(preview(a).getDrawable());
    }

    /**
     * Mimics another app sharing uri with a temporary read grant.
     */
    private static Intent send(Uri uri, String type) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static DragEvent drop(ClipData clip) {
        // A drop at the origin carrying the clip and its description, as the preview's drag
        // handling receives it.
        return DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, null, clip.getDescription(), clip,
            null, null, false);
    }

    private static boolean touch(ImageView p, int action, int x, int y) {
        // Returns whether the preview consumed the touch.
        return p.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void pickedImageIsShownAtPreviewSize() throws Exception {
        Uri uri = png("a.png", 4000, 3000);
        LockActivity a = launch();
        // The button is disabled first so the later check shows that a successful load turns it
        // back on.
        a.findViewById(R.id.set_wallpaper_button).setEnabled(false);
        a.onPickImage(null);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The picker must be an openable-document request for any image type, answered under code
        // 42.
        assertEquals(42, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("image/*", pick.intent.getType());

        shadowOf(a).receiveResult(pick.intent, RESULT_OK, new Intent().setData(uri));
        idle();
        assertShown(a);
        // 320x181 preview: the largest power-of-2 sample keeping the image above it is 8
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) preview(a).getDrawable()).getBitmap();
        // 4000x3000 divided by 8 gives 500x375. A sample of 16 would give only 250 wide, below the
        // preview's width.
        assertEquals(500, shown.getWidth());
        assertEquals(375, shown.getHeight());
        assertTrue(a.findViewById(R.id.set_wallpaper_button).isEnabled());
    }

    @Test
    public void pickCanceledFailedUndecodableOrUnavailable() {
        LockActivity a = launch();
        a.onPickImage(null);
        Intent pick = nextStarted(a);
        // Both a cancel and an unknown result code, 7, leave the preview empty, with no toast and
        // no Image Pick hit.
        shadowOf(a).receiveResult(pick, RESULT_CANCELED, null);
        shadowOf(a).receiveResult(pick, 7, null);
        idle();
        assertEquals(Boolean.TRUE, preview(a).getTag());
        assertNull(preview(a).getDrawable());
        assertNull(toast());
        assertFalse(log("Analytics").contains("Image Pick"));

        // A URI whose file does not exist fails to open and gives the load-failure toast.
        shadowOf(a).receiveResult(pick, RESULT_OK,
            new Intent().setData(Uri.parse("content://" + AUTHORITY + "/missing.png")));
        idle();
        assertEquals(text(R.string.unable_to_load_wallpaper), toast());
        assertEquals(Boolean.TRUE, preview(a).getTag());

        // With activity checks on, no picker resolves, so asking to pick only shows the
        // not-supported toast.
        shadowOf(app).checkActivities(true);
        a.onPickImage(null);
        assertEquals(text(R.string.image_pick_not_supported), toast());
    }

    @Test
    public void sharedOrAttachedImageIsShownOtherTypesIgnored() throws Exception {
        Uri uri = png("s.png", 400, 300);
        assertShown(launch(send(uri, "image/png")).get());

        // A share with a non-image type is ignored. The same activity still accepts an image
        // later, through ACTION_ATTACH_DATA delivered as a new intent.
        ActivityController<LockActivity> c = launch(send(uri, "text/plain"));
        assertEquals(Boolean.TRUE, preview(c.get()).getTag());
        c.newIntent(new Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(uri, "image/png"));
        idle();
        assertShown(c.get());
    }

    @Test
    public void pickImageShortcutOpensPickerOnceLaidOut() {
        ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class,
            new Intent("com.example.lockscreenwallpaper.PICK_IMAGE")).create();
        // Created but not yet resumed and laid out, the activity has started nothing.
        assertNull(nextStarted(c.get()));
        c.start().postCreate(null).resume().visible();
        idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, nextStarted(c.get()).getAction());
    }

    @Test
    public void droppedImageIsShownOtherClipsRefused() throws Exception {
        Uri uri = png("d.png", 400, 300);
        LockActivity a = launch();
        // A plain-text clip is refused: the drop returns false, a toast explains why, and the
        // preview stays empty.
        assertFalse(preview(a).dispatchDragEvent(drop(ClipData.newPlainText("t", "x"))));
        assertEquals(text(R.string.clip_data_not_supported), toast());
        assertEquals(Boolean.TRUE, preview(a).getTag());

        assertTrue(preview(a).dispatchDragEvent(drop(ClipData.newUri(a.getContentResolver(), "i", uri))));
        idle();
        assertShown(a);
    }

    @Test
    public void dragOnPreviewChoosesTheCrop() throws Exception {
        LockActivity a = launch();
        ImageView p = preview(a);
        touch(p, MotionEvent.ACTION_DOWN, 100, 100);
        touch(p, MotionEvent.ACTION_MOVE, 150, 150);
        // Without an image there is nothing to select, so touches leave the rect null.
        assertNull(p.getSelectedRect());

        pick(a, png("c.png", 400, 300));
        // After a 400x300 image loads, this is the default selection inside the preview.
        assertEquals(new Rect(32, 18, 288, 162), p.getSelectedRect());

        a.findViewById(R.id.set_wallpaper_button).setEnabled(false);
        assertTrue(touch(p, MotionEvent.ACTION_DOWN, 200, 150));
        touch(p, MotionEvent.ACTION_MOVE, 50, 40);
        touch(p, MotionEvent.ACTION_MOVE, 55, 45);   // 10 px or less: skipped
        touch(p, MotionEvent.ACTION_MOVE, 500, 20);  // outside the view: ignored
        // The drag from (200,150) to (50,40) is stored normalized, with the smaller values as left
        // and top. The later move of 10 px or less and the point outside the view leave it
        // unchanged.
        assertEquals(new Rect(50, 40, 200, 150), p.getSelectedRect());
        assertFalse(a.findViewById(R.id.set_wallpaper_button).isEnabled());
        touch(p, MotionEvent.ACTION_UP, 50, 40);
        // Lifting the finger ends the drag and enables the set button again.
        assertTrue(a.findViewById(R.id.set_wallpaper_button).isEnabled());
        // A tap after the drag selects nothing, not the tap joined to the old end.
        touch(p, MotionEvent.ACTION_DOWN, 100, 100);
        touch(p, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(p.getSelectedRect().isEmpty());
    }

    @Test
    @Config(shadows = NoUriGrant.class)
    public void storagePermissionIsAskedForAUriWithoutGrant() throws Exception {
        // A rationale is wanted, so the first step is the explanation dialog rather than a
        // permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        LockActivity a = launch(send(png("p.png", 400, 300), "image/png")).get();
        assertNull(shadowOf(a).getLastRequestedPermission());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.permission_rationale), message(rationale));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the rationale requests read access under code 5.
        assertArrayEquals(PERMS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(5, shadowOf(a).getLastRequestedPermission().requestCode);

        // A denial while a rationale would still be shown only toasts the failure.
        a.onRequestPermissionsResult(5, PERMS, new int[] {PERMISSION_DENIED});
        assertEquals(text(R.string.permission_failure), toast());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        // Once no rationale is due, a denial offers to open the app's details page in system
        // settings.
        a.onRequestPermissionsResult(5, PERMS, new int[] {PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.permission_settings_redirect), message(settings));
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent details = nextStarted(a);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.lockscreenwallpaper.free", details.getDataString());

        assertEquals(Boolean.TRUE, preview(a).getTag());
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // Granting in the host and reporting success resumes loading the shared image.
        a.onRequestPermissionsResult(5, PERMS, new int[] {PERMISSION_GRANTED});
        idle();
        assertShown(a);
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingBothSidesAboveTheRequest() throws Exception {
        Uri uri = png("r.png", 4000, 3000);
        // A sample of 2 gives 2000x1500, above 1000x700 on both sides. A sample of 4 would give
        // 1000x750, and a width equal to the request does not count as above it.
        Bitmap half = WallpaperBitmaps.decodeSampledBitmapFromUri(app, uri, 1000, 700, false);
        assertEquals(2000, half.getWidth());
        assertEquals(1500, half.getHeight());
        // one side already fits: no sampling
        assertEquals(4000, WallpaperBitmaps.decodeSampledBitmapFromUri(app, uri, 1000, 1600, false).getWidth());
        // A request larger than the image also decodes it at full size.
        assertEquals(4000, WallpaperBitmaps.decodeSampledBitmapFromUri(app, uri, 5000, 5000, false).getWidth());
    }
}
