// Stand-in for the Meipai SDK's com.renvozo.meipaimv.sdk.openapi.IErrrorCallback (why a share could
// not be handed to Meipai). Written from its caller (GalleryItemActivity).
package com.renvozo.meipaimv.sdk.openapi;

public interface IErrrorCallback {

    void errorCall(String pError);
}
