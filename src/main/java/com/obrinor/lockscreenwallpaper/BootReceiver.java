/*
 * On each broadcast it receives, disables LockReceiver on Android N and later and otherwise starts
 * LockService.
 */
package com.obrinor.lockscreenwallpaper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BootReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (WallpaperBitmaps.isNougatOrLater) {
            ComponentName receiver = new ComponentName(context, LockReceiver.class);
            PackageManager pm = context.getPackageManager();
            // DONT_KILL_APP keeps the process alive while the state changes;
            // SaveWallpaperTask.onSaveComplete re-enables this receiver after a successful save.
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            // Older versions rely on LockService
            context.startService(new Intent(context, LockService.class));
        }
    }
}
