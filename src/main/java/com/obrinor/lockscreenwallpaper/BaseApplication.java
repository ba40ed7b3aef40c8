/*
 * Empty subclass that adds nothing to the analytics application setup.
 */
package com.obrinor.lockscreenwallpaper;

import android.annotation.SuppressLint;

@SuppressLint("Registered")
public class BaseApplication extends AnalyticsApplication {
}
