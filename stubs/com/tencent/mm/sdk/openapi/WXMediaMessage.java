// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXMediaMessage (a message to or from
// WeChat). Written from its callers (GalleryItemActivity, WXEntryActivity).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    public WXImageObject mediaObject;
    public byte[] thumbData;
    public String description;
}
