// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.IWeiboHandler (receives Weibo's
// answers). Written from its implementer (GalleryItemActivity).
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse pResponse);
    }
}
