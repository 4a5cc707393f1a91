/*
 * Loads the image, type and effect-core native libraries when the class initializes, then exposes
 * one lazily created instance that prepares the native engine. ndkInit gathers the asset manager,
 * the installed APK path and a temporary directory, creating the directory if it is missing, and
 * passes them to native initialization. It first runs a native security check and, only when that
 * reports false, calls a native debug check with the context. setMaterialDir creates and registers
 * a material directory the same way, and checkNativeVersion compares a pipe-separated native
 * version string against the constants declared here.
 */
package com.renvozo.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.renvozo.core.types.NDebug;

import java.io.File;

/**
 * native配置类，包含加载库和Native初始化
 */
public class JNIConfig {

    private final static String TAG = "JNIConfig";

    /**
     * The first field of the native version string must equal this text exactly, while its second
     * field is compared numerically against NATIVE_MIN_REVISION_VERSION.
     */
    public final static String NATIVE_VERSION = "1.0";
    public final static String NATIVE_MIN_REVISION_VERSION = "1";


    static {
        // Loading in the static initializer binds every native method below before any static or
        // instance call can reach it; a library that cannot be found raises UnsatisfiedLinkError
        // during class initialization.
        System.loadLibrary("android-image");
        System.loadLibrary("mttypes");
        System.loadLibrary("effect_core");
    }

    private JNIConfig() {
    }

    private static JNIConfig makeupJNIConfig = null;

    public static JNIConfig instance() {
        // Created on the first call; every later call returns that same object.
        if (makeupJNIConfig == null) {
            makeupJNIConfig = new JNIConfig();
        }
        return makeupJNIConfig;
    }

    public boolean ndkInit(Context context, String tempPath) {
        AssetManager asset = null;
        if (context != null) {
            asset = context.getAssets();
        } else {
            NDebug.e(TAG, "ndkInit error: context is null");
        }

        // Any Throwable from the debug check is printed and swallowed, so initialization goes on
        // whatever the check does.
        if (!isApplicationLegal()) {
            try {
                nCheckDebug(context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // A null tempPath is rejected only after the security check has already run.
        if (tempPath == null) {
            throw new RuntimeException("ndkInit error: tempPath is null");
        }
        File file = new File(tempPath);
        // The result of mkdirs is not checked, so nInit receives the path whether or not the
        // directory could be created.
        if (!file.exists()) {
            file.mkdirs();
        }
        boolean bResult = false;
        String apkPath = null;
        PackageManager packMgmr = context.getPackageManager();
        try {
            // sourceDir is the path of the installed APK; a null ApplicationInfo leaves apkPath
            // null, while NameNotFoundException is rethrown as a RuntimeException.
            ApplicationInfo appinfo = packMgmr.getApplicationInfo(context.getPackageName(), 0);
            if (appinfo != null) {
                apkPath = appinfo.sourceDir;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to locate assets, aborting...");
        }
        // Exceptions from native initialization are printed and turn into a false return, since
        // bResult keeps its initial value.
        try {
            bResult = nInit(context, asset, apkPath, tempPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bResult;
    }

    public boolean setMaterialDir(String path) {
        // Follows the same steps as ndkInit: null throws, a missing directory is created, and the
        // native result is returned unchanged.
        if (path == null) {
            throw new RuntimeException("ndkInit error: dir is null");
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return nSetMaterialDir(path);
    }


    private static void checkNativeVersion() {
        // Example: "1.0|3|abc" splits into three fields, "1.0" matches, and 3 >= 1 passes, logging
        // "1.0.3[abc]". "1.1|5|abc" fails on the first field and throws. A string with fewer than
        // three fields throws ArrayIndexOutOfBoundsException, and a non-numeric second field
        // throws NumberFormatException.
        String[] version = nGetNativeVersion().split("\\|");
        boolean result = false;
        if (version[0].equals(NATIVE_VERSION)) {
            int iver = Integer.parseInt(version[1]);
            int rver = Integer.parseInt(NATIVE_MIN_REVISION_VERSION);
            if (iver >= rver) {
                result = true;
            }
        }
        if (!result) {
            throw new RuntimeException("Native Version ERROR:require min version:" + NATIVE_VERSION + "."
                    + NATIVE_MIN_REVISION_VERSION + " ,current is " + version[0] + "." + version[1] + "[" + version[2] + "]");
        }
        else {
            NDebug.i(NDebug.TAG, "Native Version: " + version[0] + "." + version[1] + "[" + version[2] + "]");
        }
    }

    public String getNativeVersion() {
        return nGetNativeVersion();
    }

    private static native boolean nInit(Context context, AssetManager asset, String apkPath, String tempPath);

    private static native String nGetNativeVersion();

    private static native boolean nSetMaterialDir(String path);


    private static native boolean nCheckDebug(Context context);

    private static native boolean nCheckSecurity();

    /**
     * native侧安全检查
     */
    public static boolean isApplicationLegal() {
        // Passes the native result straight through; ndkInit treats false as the signal to call
        // nCheckDebug.
        return nCheckSecurity();
    }
}
