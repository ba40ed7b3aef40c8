/*
 * Empty subclass; all behaviour is inherited from BootReceiver.
 */
package com.obrinor.lockscreenwallpaper;

public class LockReceiver extends BootReceiver {
}
