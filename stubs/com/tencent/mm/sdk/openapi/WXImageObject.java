// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXImageObject (an image to share).
// Written from its caller (GalleryItemActivity).
package com.tencent.mm.sdk.openapi;

public class WXImageObject {

    String mImagePath;

    public void setImagePath(String pPath) {
        mImagePath = pPath;
    }
}
