// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.AuthInfo (what the app asks Weibo to
// authorize). Written from its caller (GalleryItemActivity); read by SsoHandler.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    private final String mAppKey;
    private final String mRedirectUrl;
    private final String mScope;

    public AuthInfo(Context pContext, String pAppKey, String pRedirectUrl, String pScope) {
        mAppKey = pAppKey;
        mRedirectUrl = pRedirectUrl;
        mScope = pScope;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public String getScope() {
        return mScope;
    }
}
