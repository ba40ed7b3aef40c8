package com.obrinor.lockscreenwallpaper.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the host's WallpaperManager under Robolectric 4.18.1 at SDK 35, whose built-in
 * shadow cannot load with this android-all. Registered for every run in robolectric.properties.
 * Settable like the built-in one (supported, allowed); records the lock-screen bitmap and its
 * crop hint, and forgets them on clear(FLAG_LOCK).
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    private static boolean wallpaperSupported = true;
    private static boolean setWallpaperAllowed = true;
    private static Bitmap lockBitmap;
    private static Rect lockCropHint;
    private static int lastId;

    @Implementation
    protected boolean isWallpaperSupported() {
        return wallpaperSupported;
    }

    @Implementation
    protected boolean isSetWallpaperAllowed() {
        return setWallpaperAllowed;
    }

    @Implementation
    protected int setBitmap(final Bitmap bitmap, final Rect visibleCropHint, final boolean allowBackup,
                            final int which) {
        if ((which & WallpaperManager.FLAG_LOCK) != 0) {
            lockBitmap = bitmap;
            lockCropHint = visibleCropHint == null ? null : new Rect(visibleCropHint);
        }
        return ++lastId;
    }

    @Implementation
    protected void clear(final int which) {
        if ((which & WallpaperManager.FLAG_LOCK) != 0) {
            lockBitmap = null;
            lockCropHint = null;
        }
    }

    public void setIsWallpaperSupported(final boolean supported) {
        wallpaperSupported = supported;
    }

    public void setIsSetWallpaperAllowed(final boolean allowed) {
        setWallpaperAllowed = allowed;
    }

    /** The bitmap set for the lock screen, or null when none is set. */
    public Bitmap getLockBitmap() {
        return lockBitmap;
    }

    /** The crop hint that came with the lock-screen bitmap. */
    public Rect getLockCropHint() {
        return lockCropHint;
    }

    @Resetter
    public static void reset() {
        wallpaperSupported = true;
        setWallpaperAllowed = true;
        lockBitmap = null;
        lockCropHint = null;
        lastId = 0;
    }
}
