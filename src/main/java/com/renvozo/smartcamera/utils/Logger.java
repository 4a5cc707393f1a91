/*
 * Each of the five methods checks BuildConfig.DEBUG before passing the tag and message to the
 * android.util.Log call of the same level, so callers still build the message string even in
 * builds that write nothing.
 */
package com.renvozo.smartcamera.utils;

import android.util.Log;

import com.renvozo.smartcamera.BuildConfig;

/**
 * Log output of the app, written only in debug builds.
 */
public class Logger {

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, msg);
        }
    }

    /**
     * The other utilities report caught failures through this level, so in release builds those
     * failures leave no trace.
     */
    public static void w(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg);
        }
    }
}
