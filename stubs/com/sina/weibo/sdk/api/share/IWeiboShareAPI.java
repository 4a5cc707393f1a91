// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.IWeiboShareAPI (sharing to Weibo).
// Written from its caller (GalleryItemActivity).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {

    /** @return whether Weibo is installed to register with */
    boolean registerApp();

    /** @return true when the intent carried Weibo's answer, handed to pResponse */
    boolean handleWeiboResponse(Intent pIntent, IWeiboHandler.Response pResponse);

    /** Failures to hand the share on reach pListener.onWeiboException; Weibo's answer comes by handleWeiboResponse. */
    boolean sendRequest(Activity pActivity, SendMultiMessageToWeiboRequest pRequest, AuthInfo pAuthInfo,
            String pToken, WeiboAuthListener pListener);
}
