// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.WeiboMultiMessage (a message shared to
// Weibo). Written from its caller (GalleryItemActivity).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public ImageObject imageObject;
}
