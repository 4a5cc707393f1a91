// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.WeiboShareSDK. Written from its caller
// (GalleryItemActivity).
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context pContext, String pAppKey) {
        return new WeiboShareAPIImpl(pContext, pAppKey);
    }
}
