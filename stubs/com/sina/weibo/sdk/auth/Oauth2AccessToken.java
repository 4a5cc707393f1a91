// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.Oauth2AccessToken (a Weibo OAuth 2 token).
// Written from its callers (GalleryItemActivity, utils.AccessTokenKeeper). parseAccessToken reads
// the OAuth 2 string fields access_token, uid, expires_in (seconds from now) and refresh_token.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

    private String mToken;
    private String mUid;
    private long mExpiresTime;
    private String mRefreshToken;

    public static Oauth2AccessToken parseAccessToken(Bundle pValues) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (pValues != null) {
            token.mToken = pValues.getString("access_token");
            token.mUid = pValues.getString("uid");
            token.mRefreshToken = pValues.getString("refresh_token");
            String expiresIn = pValues.getString("expires_in");
            if (expiresIn != null) {
                try {
                    token.mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
                } catch (NumberFormatException e) {
                    token.mExpiresTime = 0;
                }
            }
        }
        return token;
    }

    /** A token that is there and not yet expired. */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && mExpiresTime > System.currentTimeMillis();
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String pToken) {
        mToken = pToken;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String pUid) {
        mUid = pUid;
    }

    /** Milliseconds since the epoch. */
    public long getExpiresTime() {
        return mExpiresTime;
    }

    public void setExpiresTime(long pExpiresTime) {
        mExpiresTime = pExpiresTime;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String pRefreshToken) {
        mRefreshToken = pRefreshToken;
    }
}
