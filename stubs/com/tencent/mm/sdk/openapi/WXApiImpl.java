// Stand-in for the WeChat SDK's own IWXAPI implementation (made by WXAPIFactory). WeChat is the app
// with package com.tencent.mm; this talks to it only through Android intents:
// - sendReq hands a SendMessageToWX.Req to WeChat as an ACTION_SEND intent for its package (the
//   image file as EXTRA_STREAM; app id, transaction, scene and thumbnail as extras). With WeChat not
//   installed, the handler last given to handleIntent gets ERR_SENT_FAILED.
// - WeChat answers by starting the app (wxapi.WXEntryActivity) with an intent that handleIntent
//   reads: EXTRA_RESP_ERRCODE for the answer to a share, or EXTRA_REQ_TYPE 4 with
//   EXTRA_REQ_DESCRIPTION for a message to show.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

class WXApiImpl implements IWXAPI {

    static final String WECHAT_PACKAGE = "com.tencent.mm";
    static final String EXTRA_APP_ID = "wx_app_id";
    static final String EXTRA_TRANSACTION = "wx_transaction";
    static final String EXTRA_SCENE = "wx_scene";
    static final String EXTRA_THUMB_DATA = "wx_thumb_data";
    static final String EXTRA_RESP_ERRCODE = "wx_resp_errcode";
    static final String EXTRA_REQ_TYPE = "wx_req_type";
    static final String EXTRA_REQ_DESCRIPTION = "wx_req_description";

    private final Context mContext;
    private String mAppId;
    private IWXAPIEventHandler mHandler;

    WXApiImpl(Context pContext, String pAppId) {
        mContext = pContext;
        mAppId = pAppId;
    }

    @Override
    public boolean registerApp(String pAppId) {
        mAppId = pAppId;
        return getWXAppSupportAPI() > 0;
    }

    @Override
    public void unregisterApp() {
        mAppId = null;
        mHandler = null;
    }

    @Override
    public boolean handleIntent(Intent pIntent, IWXAPIEventHandler pHandler) {
        if (pIntent == null || pHandler == null) {
            return false;
        }
        mHandler = pHandler;
        if (pIntent.hasExtra(EXTRA_RESP_ERRCODE)) {
            pHandler.onResp(new BaseResp(pIntent.getIntExtra(EXTRA_RESP_ERRCODE, BaseResp.ErrCode.ERR_SENT_FAILED)));
            return true;
        }
        if (pIntent.getIntExtra(EXTRA_REQ_TYPE, 0) == 4) {
            ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
            req.transaction = pIntent.getStringExtra(EXTRA_TRANSACTION);
            req.message = new WXMediaMessage();
            req.message.description = pIntent.getStringExtra(EXTRA_REQ_DESCRIPTION);
            pHandler.onReq(req);
            return true;
        }
        return false;
    }

    @Override
    public int getWXAppSupportAPI() {
        try {
            return (int) mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override
    public boolean sendReq(BaseReq pReq) {
        if (!(pReq instanceof SendMessageToWX.Req)) {
            return false;
        }
        SendMessageToWX.Req req = (SendMessageToWX.Req) pReq;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WECHAT_PACKAGE);
        intent.setType("image/*");
        if (req.message != null && req.message.mediaObject != null && req.message.mediaObject.mImagePath != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(req.message.mediaObject.mImagePath)));
        }
        if (req.message != null) {
            intent.putExtra(EXTRA_THUMB_DATA, req.message.thumbData);
        }
        intent.putExtra(EXTRA_APP_ID, mAppId);
        intent.putExtra(EXTRA_TRANSACTION, req.transaction);
        intent.putExtra(EXTRA_SCENE, req.scene);
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(mContext.getPackageManager()) == null) {
            if (mHandler != null) {
                mHandler.onResp(new BaseResp(BaseResp.ErrCode.ERR_SENT_FAILED));
            }
            return false;
        }
        mContext.startActivity(intent);
        return true;
    }
}
