// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.WeiboAuthListener (the result of a Weibo
// authorization or share). Written from its implementers (GalleryItemActivity).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    void onComplete(Bundle pValues);

    void onWeiboException(WeiboException pException);

    void onCancel();
}
