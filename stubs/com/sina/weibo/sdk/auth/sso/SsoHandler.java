// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.sso.SsoHandler (Weibo single sign-on).
// Written from its caller, GalleryItemActivity, which hands its onActivityResult to
// authorizeCallBack. Weibo is the app with package com.sina.weibo; authorize starts its
// ACTION_AUTHORIZE activity for result (app key, redirect url and scope as extras); Weibo not
// installed is reported to the listener at once. Weibo's result: RESULT_OK with the OAuth 2 fields
// as extras (Oauth2AccessToken.parseAccessToken) or an "error" extra; anything else is a cancel.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

    static final String WEIBO_PACKAGE = "com.sina.weibo";
    static final String ACTION_AUTHORIZE = "com.sina.weibo.sdk.action.AUTHORIZE";
    static final int REQUEST_AUTHORIZE = 0x5742;

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity pActivity, AuthInfo pAuthInfo) {
        mActivity = pActivity;
        mAuthInfo = pAuthInfo;
    }

    public void authorize(WeiboAuthListener pListener) {
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.setPackage(WEIBO_PACKAGE);
        intent.putExtra("client_id", mAuthInfo.getAppKey());
        intent.putExtra("redirect_uri", mAuthInfo.getRedirectUrl());
        intent.putExtra("scope", mAuthInfo.getScope());
        // Without Weibo this stub reports an error at once, unlike the Weibo SDK, which falls back
        // to authorizing in a web page.
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            pListener.onWeiboException(new WeiboException("Weibo is not installed"));
            return;
        }
        mListener = pListener;
        mActivity.startActivityForResult(intent, REQUEST_AUTHORIZE);
    }

    public void authorizeCallBack(int pRequestCode, int pResultCode, Intent pData) {
        if (pRequestCode != REQUEST_AUTHORIZE || mListener == null) {
            return;
        }
        WeiboAuthListener listener = mListener;
        mListener = null;
        if (pResultCode != Activity.RESULT_OK) {
            listener.onCancel();
        } else if (pData != null && pData.hasExtra("error")) {
            listener.onWeiboException(new WeiboException(pData.getStringExtra("error")));
        } else {
            listener.onComplete(pData == null || pData.getExtras() == null ? new Bundle() : pData.getExtras());
        }
    }
}
