/*
 * Empty subclass; all behaviour is inherited from LockWallpaperService.
 */
package com.obrinor.lockscreenwallpaper;

public class LockService extends LockWallpaperService {
}
