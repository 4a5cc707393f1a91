// Stand-in for the Weibo SDK's own IWeiboShareAPI implementation (made by WeiboShareSDK). Weibo is
// the app with package com.sina.weibo; this talks to it only through Android intents: sendRequest
// hands the share to Weibo as an ACTION_SEND intent for its package (the JPEG as EXTRA_IMAGE_DATA,
// app key and transaction as extras); Weibo not installed or no image is reported to the request's
// WeiboAuthListener. Weibo answers by starting the sharing screen again with EXTRA_RESP_ERRCODE,
// which handleWeiboResponse hands to the screen's IWeiboHandler.Response.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;

class WeiboShareAPIImpl implements IWeiboShareAPI {

    static final String WEIBO_PACKAGE = "com.sina.weibo";
    static final String EXTRA_APP_KEY = "weibo_app_key";
    static final String EXTRA_TRANSACTION = "weibo_transaction";
    static final String EXTRA_IMAGE_DATA = "weibo_image_data";
    static final String EXTRA_RESP_ERRCODE = "weibo_resp_errcode";

    private final Context mContext;
    private final String mAppKey;

    WeiboShareAPIImpl(Context pContext, String pAppKey) {
        mContext = pContext;
        mAppKey = pAppKey;
    }

    @Override
    public boolean registerApp() {
        try {
            mContext.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean handleWeiboResponse(Intent pIntent, IWeiboHandler.Response pResponse) {
        if (pIntent == null || pResponse == null || !pIntent.hasExtra(EXTRA_RESP_ERRCODE)) {
            return false;
        }
        pResponse.onResponse(new BaseResponse(pIntent.getIntExtra(EXTRA_RESP_ERRCODE, WBConstants.ErrorCode.ERR_FAIL)));
        return true;
    }

    @Override
    public boolean sendRequest(Activity pActivity, SendMultiMessageToWeiboRequest pRequest, AuthInfo pAuthInfo,
            String pToken, WeiboAuthListener pListener) {
        if (pRequest.multiMessage == null || pRequest.multiMessage.imageObject == null
                || pRequest.multiMessage.imageObject.imageData == null) {
            pListener.onWeiboException(new WeiboException("No image to share"));
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WEIBO_PACKAGE);
        intent.setType("image/*");
        intent.putExtra(EXTRA_APP_KEY, mAppKey);
        intent.putExtra(EXTRA_TRANSACTION, pRequest.transaction);
        intent.putExtra(EXTRA_IMAGE_DATA, pRequest.multiMessage.imageObject.imageData);
        // The auth info and token are ignored. Without Weibo this stub reports an error, unlike
        // the Weibo SDK, which falls back to sharing through a web page.
        if (intent.resolveActivity(pActivity.getPackageManager()) == null) {
            pListener.onWeiboException(new WeiboException("Weibo is not installed"));
            return false;
        }
        pActivity.startActivity(intent);
        return true;
    }
}
