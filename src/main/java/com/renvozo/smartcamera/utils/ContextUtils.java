package com.renvozo.smartcamera.utils;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 */
public class ContextUtils {

    private static Context mApplicationContext;

    /**
     * Until this is called, getApplicationContext returns null.
     */
    public static void setApplicationContext(Context pContext) {
        mApplicationContext = pContext;
    }

    public static Context getApplicationContext() {
        return mApplicationContext;
    }
}
