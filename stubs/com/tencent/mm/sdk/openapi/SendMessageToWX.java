// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.SendMessageToWX (a share sent to
// WeChat). Written from its caller (GalleryItemActivity).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req extends BaseReq {

        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }
    }
}
