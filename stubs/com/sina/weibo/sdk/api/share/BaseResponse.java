// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.BaseResponse (Weibo's answer to a
// share; codes in WBConstants.ErrorCode). Written from its caller (GalleryItemActivity).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

    public int errCode;

    public BaseResponse(int pErrCode) {
        errCode = pErrCode;
    }
}
