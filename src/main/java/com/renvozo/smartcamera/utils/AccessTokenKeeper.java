package com.renvozo.smartcamera.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token (its token and expiry time) in the app's preferences, so a share
 * after a restart needs no new authorization while the token is valid.
 */
public class AccessTokenKeeper {

    /**
     * The file and key names locate tokens already stored; renaming them loses those tokens.
     */
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    /**
     * A null token leaves the stored one as it is.
     */
    public static void writeAccessToken(Context pContext, Oauth2AccessToken pToken) {
        if (pContext == null || pToken == null) {
            return;
        }
        SharedPreferences.Editor editor = pContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_ACCESS_TOKEN, pToken.getToken());
        editor.putLong(KEY_EXPIRES_TIME, pToken.getExpiresTime());
        // commit writes at once and reports success, but the result is not checked here.
        editor.commit();
    }

    /**
     * The stored token; with none stored, a token with no value and no expiry time (not valid).
     */
    public static Oauth2AccessToken readAccessToken(Context pContext) {
        if (pContext == null) {
            // A null context gives null rather than a token, so callers check for both.
            return null;
        }
        SharedPreferences pref = pContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
        return token;
    }
}
