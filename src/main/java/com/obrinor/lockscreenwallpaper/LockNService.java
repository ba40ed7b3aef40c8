/*
 * Final concrete notification service with no behaviour of its own.
 */
package com.obrinor.lockscreenwallpaper;

public final class LockNService extends WallpaperNotificationService {
}
