// Stand-in for the QQ SDK's com.tencent.tauth.UiError (why a QQ share failed). Written from its
// caller (GalleryItemActivity).
package com.tencent.tauth;

public class UiError {

    public String errorMessage;

    public UiError(String pErrorMessage) {
        errorMessage = pErrorMessage;
    }
}
