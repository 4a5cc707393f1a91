// Stand-in for the QQ SDK's com.tencent.tauth.IUiListener (the result of a QQ share). Written from
// its caller (GalleryItemActivity).
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object pResponse);

    void onError(UiError pError);

    void onCancel();
}
