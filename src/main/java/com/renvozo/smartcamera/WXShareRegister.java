/*
 * On each broadcast it receives, this creates a WeChat API object for the receiving context and
 * registers the fixed app id string with it.
 */
package com.renvozo.smartcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Wechat 分享操作广播接收
 */
public class WXShareRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp("YOUR_WX_APP_ID");
    }

}
