/*
 * Empty concrete activity inheriting all quota, ad and wallpaper behaviour.
 */
package com.obrinor.lockscreenwallpaper;

public class LockActivity extends AdRewardActivity {
}
