package com.obrinor.lockscreenwallpaper.host;

import android.renderscript.ScriptC;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the host's compatibility check in ScriptC. android-all 15 asks CompatChanges about
 * the ScriptC removal, and Robolectric answers enabled for every app; on a device it applies only
 * to an app that targets API 36 or more, as here. Registered for every run in
 * robolectric.properties.
 */
@Implements(ScriptC.class)
public class ShadowScriptC {
    private static final int SCRIPTC_REMOVED_TARGET = 36;

    @Implementation
    protected static void throwExceptionIfScriptCUnsupported() {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= SCRIPTC_REMOVED_TARGET) {
            throw new UnsupportedOperationException(
                "ScriptC scripts are not supported when targeting an API Level >= 36.");
        }
    }
}
