/*
 * Static helpers that decode images scaled toward a target size, save and reload the app's private
 * "wallpaper" JPEG file, and check platform and permission conditions. Each decode first reads
 * only the bounds, picks a power-of-two inSampleSize, rewinds, and decodes for real. File streams
 * rewind by seeking their channel, while URI streams use mark and reset and are reopened if reset
 * fails. Two soft-referenced caches hold the last bitmap decoded for lock use (default config) and
 * for other use (RGB_565). Screen-sized paths convert configuration dp to pixels with dpToPx.
 */
package com.obrinor.lockscreenwallpaper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.channels.FileChannel;

/**
 * Wallpaper Loading
 */
/* package */
class WallpaperBitmaps {
    
    /**
     * Computed once when the class loads; true on API 24 and later.
     */
    static final boolean isNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    /**
     * Soft references let the collector reclaim the cached bitmaps under memory pressure; both
     * start empty.
     */
    private static SoftReference<Bitmap> cachedLockBitmap = new SoftReference<>(null);
    static SoftReference<Bitmap> cachedBitmap = new SoftReference<>(null);
    
    /* package */
    static Bitmap loadPreviousWallpaper(final Context appContext) {
        // Asks for failure logging, so a missing file is logged and the method returns null.
        final FileInputStream inputStream = openWallpaperStream(appContext, true);
        Bitmap bitmap = null;
        if (inputStream != null) {
            try {
                // Decoded at screen size into the lock cache with the full default config.
                bitmap = decodeWallpaperStream(appContext, inputStream, true);
            } catch (final IOException e) {
                final String failureMessage = "getPreviouslySetWallpaper - Unable to decode down sampled bitmap";
                AnalyticsApplication.logMessage(failureMessage);
                AnalyticsApplication.logException(e);
            } finally {
                closeQuietly(inputStream);
            }
        }
        return bitmap;
    }
    
    /* package */
    static FileInputStream openWallpaperStream(final Context appContext, final boolean logFailure) {
        FileInputStream result;
        try {
            result = appContext.openFileInput("wallpaper");
        } catch (final FileNotFoundException e) {
            if (logFailure) {
                final String message = "getPreviouslySetWallpaperFile - Unable to find wallpaper file in file system";
                AnalyticsApplication.logMessage(message);
                AnalyticsApplication.logException(e);
            }
            result = null;
        }
        return result;
    }
    
    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}. This implementation calculates
     * the closest inSampleSize that is a power of 2 and will result in the final decoded bitmap
     * having a width and height equal to or larger than the requested width and height.
     *
     * @param options the options object that will be used in the call to
     *                {@link BitmapFactory#decodeStream(InputStream, android.graphics.Rect, BitmapFactory.Options)}
     * @param reqWidth the width you wish to display the bitmap at, in pixels
     * @param reqHeight the height you wish to display the bitmap at, in pixels
     * @return the calculated inSampleSize that should be used in a call to BitmapFactory
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth,
            final int reqHeight) {
        
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Calculate half the height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    
    /* package */
    static Bitmap loadBitmapFromUri(final Context appContext, final Uri uri,
            final boolean isLocked) {
        // For example, a 360 dp width at density 3.0 becomes 1080 px.
        final Configuration config = appContext.getResources().getConfiguration();
        final int heightPixels = dpToPx(appContext, config.screenHeightDp);
        final int widthPixels = dpToPx(appContext, config.screenWidthDp);
        return decodeSampledBitmapFromUri(appContext, uri, widthPixels, heightPixels, isLocked);
    }
    
    /* package */
    static Bitmap decodeWallpaperStream(final Context appContext,
            final FileInputStream inputStream, final boolean isLocked) throws IOException {
        final Configuration config = appContext.getResources().getConfiguration();
        final int heightPixels = dpToPx(appContext, config.screenHeightDp);
        final int widthPixels = dpToPx(appContext, config.screenWidthDp);
        return decodeSampledStream(inputStream, widthPixels, heightPixels, isLocked);
    }
    
    /* package */
    static Bitmap decodeSampledStream(final FileInputStream inputStream, final int maxWidth,
            final int maxHeight, final boolean isLocked) throws IOException {
        // A FileInputStream shares its position with its channel, so recording the position here
        // allows the exact seek back after the bounds pass.
        final FileChannel fc = inputStream.getChannel();
        final long startPos = fc.position();
        final BitmapFactory.Options optionsDecodeSize = new BitmapFactory.Options();
        // Get image size
        optionsDecodeSize.inJustDecodeBounds = true;
        // The bounds-only pass fills outWidth and outHeight and consumes stream bytes, but returns
        // no bitmap.
        BitmapFactory.decodeStream(inputStream, null, optionsDecodeSize);
        // Decode bitmap with inSampleSize set
        optionsDecodeSize.inSampleSize = calculateInSampleSize(optionsDecodeSize, maxWidth, maxHeight);
        // Rewind back to start again
        fc.position(startPos);
        optionsDecodeSize.inJustDecodeBounds = false;
        final SoftReference<Bitmap> softReference = isLocked ? cachedLockBitmap : cachedBitmap;
        // Reuse needs inMutable and a cached bitmap that can hold the result. When it cannot,
        // decodeStream throws IllegalArgumentException, which is caught below.
        optionsDecodeSize.inBitmap = softReference.get();
        optionsDecodeSize.inMutable = true;
        if (!isLocked) {
            // RGB_565 uses 2 bytes per pixel and no alpha, where the default config uses 4.
            optionsDecodeSize.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        Bitmap out;
        try {
            out = BitmapFactory.decodeStream(inputStream, null, optionsDecodeSize);
        } catch (IllegalArgumentException ignored) {
            // The cached bitmap could not be reused; retry without it
            fc.position(startPos);
            optionsDecodeSize.inBitmap = null;
            out = BitmapFactory.decodeStream(inputStream, null, optionsDecodeSize);
        }
        // Only a non-null result replaces the cache entry, so a failed decode keeps the previous
        // cached bitmap.
        if (out != null) {
            if (isLocked) {
                cachedLockBitmap = new SoftReference<>(out);
            } else {
                cachedBitmap = new SoftReference<>(out);
            }
        }
        return out;
    }
    
    private static InputStream openUriStream(final Context context,
            final Uri uri) throws FileNotFoundException {
        final ContentResolver cr = context.getContentResolver();
        return cr.openInputStream(uri);
    }
    
    /**
     * Accepts null, and discards any close failure.
     */
    private static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException ignored) {
        }
    }
    
    /* package */
    static boolean hasUriReadPermission(final Context context, final Uri uri) {
        
        // Either a URI read grant for the calling pid and uid, or the app's own
        // READ_EXTERNAL_STORAGE permission, is enough.
        int perm = context.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        boolean permGranted = perm == PackageManager.PERMISSION_GRANTED;
        perm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        permGranted |= perm == PackageManager.PERMISSION_GRANTED;
        return permGranted;
    }
    
    static Bitmap decodeSampledBitmapFromUri(final Context appContext, final Uri uri,
            final int reqWidth, final int reqHeight, final boolean isLocked) {
        
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            try {
                inputStream = openUriStream(appContext, uri);
                if (inputStream == null) {
                    final String failureMessage = "Unable to get Input Stream - URI [" + uri + "]";
                    AnalyticsApplication.logMessage(failureMessage);
                    AnalyticsApplication.logException(new Throwable("Unable to get Input Stream"));
                } else {
                    inputStream = new BufferedInputStream(inputStream);
                    // reset succeeds only if the bounds pass read no more than 64 KiB; otherwise
                    // it throws and the URI is opened again below.
                    inputStream.mark(64 * 1024);
                    final BitmapFactory.Options optionsDecodeSize = new BitmapFactory.Options();
                    optionsDecodeSize.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, optionsDecodeSize);
                    try {
                        inputStream.reset();
                    } catch (final IOException e) {
                        final String failureMessage = "decodeSampledBitmapFromUri - Reset input stream for URI [" + uri
                                + "] failed";
                        AnalyticsApplication.logMessage(failureMessage);
                        closeQuietly(inputStream);
                        inputStream = openUriStream(appContext, uri);
                    }
                    // Unlike decodeSampledStream, this path sets no inBitmap, so it never reuses a
                    // cached bitmap.
                    optionsDecodeSize.inJustDecodeBounds = false;
                    optionsDecodeSize.inSampleSize = calculateInSampleSize(optionsDecodeSize, reqWidth, reqHeight);
                    if (!isLocked) {
                        optionsDecodeSize.inPreferredConfig = Bitmap.Config.RGB_565;
                    }
                    // Returns null for data BitmapFactory cannot decode.
                    bitmap = BitmapFactory.decodeStream(inputStream, null, optionsDecodeSize);
                }
            } catch (final IOException e) {
                final String failureMessage = "decodeSampledBitmapFromUri - URI [" + uri + "]";
                AnalyticsApplication.logMessage(failureMessage);
                AnalyticsApplication.logException(e);
            } catch (final SecurityException e) {
                final String failureMessage = "decodeSampledBitmapFromUri - URI [" + uri + "]";
                AnalyticsApplication.logMessage(failureMessage);
                AnalyticsApplication.logException(e);
            }
        } finally {
            // Closes whichever stream is current, including one reopened after a failed reset.
            closeQuietly(inputStream);
        }
        // Storing the result lets a later decodeSampledStream with the same isLocked value reuse
        // it as inBitmap.
        if (bitmap != null) {
            if (isLocked) {
                cachedLockBitmap = new SoftReference<>(bitmap);
            } else {
                cachedBitmap = new SoftReference<>(bitmap);
            }
        }
        return bitmap;
    }
    
    static boolean isWallpaperSettable(final Context context) {
        final WallpaperManager wallManager = WallpaperManager.getInstance(context);
        // The version check guards the WallpaperManager calls below
        return isNougatOrLater && wallManager.isWallpaperSupported() && wallManager
                .isSetWallpaperAllowed();
    }
    
    /* package */
    static class SaveWallpaperTask extends AsyncTask<Void, Void, Boolean> {
        
        private final Bitmap bitmap;
        @SuppressLint("StaticFieldLeak")
        private final Context appContext;
        private final boolean enableReceiver;
        
        SaveWallpaperTask(final Context context, final Bitmap bitmap, final boolean enableReceiver) {
            // Holding the application context keeps the task from referencing the caller after it
            // finishes.
            appContext = context.getApplicationContext();
            this.bitmap = bitmap;
            this.enableReceiver = enableReceiver;
        }
        
        @Override
        protected Boolean doInBackground(final Void... params) {
            return saveBitmap();
        }
        
        @Override
        protected void onPostExecute(final Boolean result) {
            onSaveComplete(result);
        }
        
        /* package */
        Boolean saveBitmap() {
            boolean success = false;
            try {
                // MODE_PRIVATE overwrites the file, under the same name that openWallpaperStream
                // reads.
                final FileOutputStream outputStream = appContext.openFileOutput("wallpaper",
                        Context.MODE_PRIVATE);
                final boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
                // Reports success only when compress succeeded and close did not throw.
                success = compressed;
            } catch (final IOException e) {
                final String failureMessage = "SaveBitmapAsyncTask - Unable to save wallpaper to file system";
                AnalyticsApplication.logMessage(failureMessage);
                AnalyticsApplication.logException(e);
            }
            return success;
        }
        
        /* package */
        void onSaveComplete(final Boolean success) {
            // Enables LockReceiver, the component BootReceiver disables on N and later, only after
            // a successful save.
            if (enableReceiver && success) {
                final ComponentName receiver = new ComponentName(appContext, LockReceiver.class);
                final PackageManager pm = appContext.getPackageManager();
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }
    
    private static int dpToPx(final Context appContext, final int dp) {
        final float scale = appContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel; for example, 411 dp at density
        // 2.625 gives 1078.875, then 1079.375, then 1079.
        return (int) ((dp * scale) + 0.5f);
    }
}
