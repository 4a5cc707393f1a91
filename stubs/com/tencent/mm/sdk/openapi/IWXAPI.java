// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (the app's link to WeChat).
// Written from its callers (GalleryItemActivity, WXShareRegister, WXEntryActivity).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

    boolean registerApp(String pAppId);

    void unregisterApp();

    /** @return true when the intent carried a WeChat request or answer, handed to pHandler */
    boolean handleIntent(Intent pIntent, IWXAPIEventHandler pHandler);

    /** @return the installed WeChat's version code, 0 when WeChat is not installed */
    int getWXAppSupportAPI();

    boolean sendReq(BaseReq pReq);
}
