/*
 * Empty concrete application inheriting the analytics and crash reporting setup.
 */
package com.obrinor.lockscreenwallpaper;

public class LockApplication extends BaseApplication {
}
