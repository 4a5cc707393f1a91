// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPIEventHandler (receives WeChat's
// requests and answers). Written from its implementers (GalleryItemActivity, WXEntryActivity).
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

    void onReq(BaseReq pReq);

    void onResp(BaseResp pResp);
}
