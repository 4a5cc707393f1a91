// Stand-in for the Meipai SDK's com.renvozo.meipaimv.sdk.modelbase.BaseResponse (Meipai's answer to
// a share: 0 ok, -2 cancelled, -3 send failed, -4 auth denied, -5 unsupported, as its caller reads
// them). Written from its caller (GalleryItemActivity).
package com.renvozo.meipaimv.sdk.modelbase;

public class BaseResponse {

    public int errCode;
    public String errStr;

    public BaseResponse(int pErrCode, String pErrStr) {
        errCode = pErrCode;
        errStr = pErrStr;
    }
}
