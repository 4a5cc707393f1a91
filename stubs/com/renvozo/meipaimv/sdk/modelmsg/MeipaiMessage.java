// Stand-in for the Meipai SDK's com.renvozo.meipaimv.sdk.modelmsg.MeipaiMessage (what a share
// carries). Written from its caller (GalleryItemActivity).
package com.renvozo.meipaimv.sdk.modelmsg;

public class MeipaiMessage {

    private MeipaiVideoObject mMediaObject;

    public void setMediaObject(MeipaiVideoObject pMediaObject) {
        mMediaObject = pMediaObject;
    }

    public MeipaiVideoObject getMediaObject() {
        return mMediaObject;
    }
}
