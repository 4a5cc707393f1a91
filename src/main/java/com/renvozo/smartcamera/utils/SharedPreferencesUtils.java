/*
 * Both methods open the private preferences file FILE_NAME on each call. They pick the typed
 * accessor by the runtime class of the value or of the default, so a key must be read with a
 * default of the type it was stored as.
 */
package com.renvozo.smartcamera.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores a value in the app's preferences under its key, typed by the default or the value given.
 */
public class SharedPreferencesUtils {

    private static final String FILE_NAME = "smartcamera_settings";

    public static void setParam(Context pContext, String pKey, Object pValue) {
        SharedPreferences.Editor editor = pContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (pValue instanceof Boolean) {
            editor.putBoolean(pKey, (Boolean) pValue);
        } else if (pValue instanceof Integer) {
            editor.putInt(pKey, (Integer) pValue);
        } else if (pValue instanceof Long) {
            editor.putLong(pKey, (Long) pValue);
        } else if (pValue instanceof Float) {
            editor.putFloat(pKey, (Float) pValue);
        } else {
            // Any other type, null included, is stored as its String.valueOf text, so a null value
            // becomes the string "null" and the key is not removed.
            editor.putString(pKey, String.valueOf(pValue));
        }
        editor.commit();
    }

    public static Object getParam(Context pContext, String pKey, Object pDefaultValue) {
        SharedPreferences sp = pContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (pDefaultValue instanceof Boolean) {
            return sp.getBoolean(pKey, (Boolean) pDefaultValue);
        } else if (pDefaultValue instanceof Integer) {
            return sp.getInt(pKey, (Integer) pDefaultValue);
        } else if (pDefaultValue instanceof Long) {
            return sp.getLong(pKey, (Long) pDefaultValue);
        } else if (pDefaultValue instanceof Float) {
            return sp.getFloat(pKey, (Float) pDefaultValue);
        }
        // A String or null default lands here; a default of any other type fails on this cast.
        return sp.getString(pKey, (String) pDefaultValue);
    }
}
