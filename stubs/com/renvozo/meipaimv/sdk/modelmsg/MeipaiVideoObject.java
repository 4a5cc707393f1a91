// Stand-in for the Meipai SDK's com.renvozo.meipaimv.sdk.modelmsg.MeipaiVideoObject (a video to
// share). Written from its caller (GalleryItemActivity).
package com.renvozo.meipaimv.sdk.modelmsg;

public class MeipaiVideoObject {

    public String videoPath;
}
