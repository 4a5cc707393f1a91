/*
 * Entry activity for the IWXAPI SDK: onCreate and onNewIntent pass each incoming intent to
 * handleIntent with this activity as handler, and the SDK then calls onReq or onResp. Each of
 * these shows a toast and then finishes, so the activity only passes the result through.
 */
package com.renvozo.smartcamera.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信请求、回调入口，用来完成分享回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI mWXShareAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The API object is created here; onNewIntent checks it for null, and onDestroy
        // unregisters it.
        mWXShareAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        mWXShareAPI.registerApp("YOUR_WX_APP_ID");
        mWXShareAPI.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mWXShareAPI != null) {
            mWXShareAPI.handleIntent(intent, this);
        }
    }

    @Override
    protected void onDestroy() {
        mWXShareAPI.unregisterApp();
        super.onDestroy();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        switch (baseReq.getType()) {
            // Only request type 4 is cast to a ShowMessageFromWX.Req and shown as a toast; any
            // other type goes straight to finish.
            case 4:
                ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
                //从微信启动应用, 返回微信界面
                CommonUtils.showToast(getApplicationContext(), req.message.description);
                break;
        }
        // Every request ends the activity, whatever its type.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        int result;
        // Any error code not matched below falls through to the unknown-result string.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.share_errcode_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.share_errcode_cancel;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.share_errcode_deny;
                break;
            default:
                result = R.string.share_errcode_unknown;
                break;
        }
        // The application context is used, so the toast still shows after the activity finishes on
        // the next line.
        CommonUtils.showToast(getApplicationContext(), result);
        finish();
    }
}
