/*
 * Passes a tag and message straight to Android's Log, at info level through i and error level
 * through e.
 */
package com.renvozo.core.types;

import android.util.Log;

/**
 * Log output of the image-effects library.
 */
public class NDebug {

    public static final String TAG = "effectcore";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
