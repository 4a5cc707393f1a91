// Stand-in for the Weibo SDK's com.sina.weibo.sdk.exception.WeiboException (a Weibo authorization or
// share failure). Written from its caller (GalleryItemActivity).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String pMessage) {
        super(pMessage);
    }
}
