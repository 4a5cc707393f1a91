// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.BaseReq (a request between WeChat and
// the app). Written from its callers (GalleryItemActivity, WXEntryActivity).
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    public String transaction;

    public abstract int getType();
}
