// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory. Written from its callers
// (GalleryItemActivity, WXShareRegister, WXEntryActivity).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context pContext, String pAppId) {
        return new WXApiImpl(pContext, pAppId);
    }

    /** pCheckSignature: this stand-in has no WeChat signature to check. */
    public static IWXAPI createWXAPI(Context pContext, String pAppId, boolean pCheckSignature) {
        return new WXApiImpl(pContext, pAppId);
    }
}
