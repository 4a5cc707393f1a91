/*
 * Stands in for the native half of com.renvozo.core.JNIConfig (set-up of the native image-effects
 * library): a Robolectric shadow of its native methods only; the class's static initialiser is
 * left alone (its System.loadLibrary calls do nothing under Robolectric's instrumentation).
 * The Java stand-in needs no assets, so init succeeds when the asset manager is there and the temp
 * path is a folder; the material folder must exist. The version is "1.0|1|java", which
 * checkNativeVersion accepts. The debug check reports whether the app is debuggable. The integrity
 * check (nCheckSecurity) cannot verify anything here and answers false.
 */
package com.renvozo.shadows;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;

import com.renvozo.core.JNIConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(value = JNIConfig.class, isInAndroidSdk = false)
public class ShadowJNIConfig {

    @Implementation
    protected static boolean nInit(Context context, AssetManager asset, String apkPath, String tempPath) {
        return asset != null && new File(tempPath).isDirectory();
    }

    @Implementation
    protected static String nGetNativeVersion() {
        return "1.0|1|java";
    }

    @Implementation
    protected static boolean nSetMaterialDir(String path) {
        return new File(path).isDirectory();
    }

    @Implementation
    protected static boolean nCheckDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Implementation
    protected static boolean nCheckSecurity() {
        return false;
    }
}
