// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.BaseResp (WeChat's answer to a request).
// Written from its callers (GalleryItemActivity, WXEntryActivity).
package com.tencent.mm.sdk.openapi;

public class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;

    public BaseResp(int pErrCode) {
        errCode = pErrCode;
    }
}
