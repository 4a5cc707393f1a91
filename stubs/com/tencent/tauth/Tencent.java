// Stand-in for the QQ SDK's com.tencent.tauth.Tencent (sharing to QQ). Written from its caller,
// GalleryItemActivity, whose onActivityResult takes request code 10103 back to handleResultData.
// QQ is the app with package com.tencent.mobileqq; this talks to it only through Android intents:
// shareToQQ starts an ACTION_SEND intent for its package for result 10103 (the params' local image
// as EXTRA_STREAM, the params as extras); QQ not installed or the image missing is reported to the
// listener at once. QQ's result intent holds EXTRA_RET (0 done, RET_CANCEL cancelled, else failed)
// and EXTRA_MSG; a result without EXTRA_RET counts as done.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class Tencent {

    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    static final int REQUEST_SHARE = 10103;
    static final String EXTRA_APP_ID = "qq_app_id";
    static final String EXTRA_RET = "qq_ret";
    static final String EXTRA_MSG = "qq_msg";
    static final int RET_CANCEL = -2;

    private final String mAppId;

    private Tencent(String pAppId) {
        mAppId = pAppId;
    }

    public static Tencent createInstance(String pAppId, Context pContext) {
        // The context is ignored here, unlike the QQ SDK's createInstance, which keeps it.
        return new Tencent(pAppId);
    }

    public void shareToQQ(Activity pActivity, Bundle pParams, IUiListener pListener) {
        String imagePath = pParams.getString("imageLocalUrl");
        if (imagePath == null || !new File(imagePath).exists()) {
            pListener.onError(new UiError("No image to share: " + imagePath));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        intent.putExtras(pParams);
        intent.putExtra(EXTRA_APP_ID, mAppId);
        if (intent.resolveActivity(pActivity.getPackageManager()) == null) {
            pListener.onError(new UiError("QQ is not installed"));
            return;
        }
        pActivity.startActivityForResult(intent, REQUEST_SHARE);
    }

    public static void handleResultData(Intent pData, IUiListener pListener) {
        int ret = pData == null ? 0 : pData.getIntExtra(EXTRA_RET, 0);
        if (ret == 0) {
            pListener.onComplete(pData == null ? null : pData.getExtras());
        } else if (ret == RET_CANCEL) {
            pListener.onCancel();
        } else {
            pListener.onError(new UiError(pData.getStringExtra(EXTRA_MSG)));
        }
    }

    /** Nothing is held between shares. */
    public void releaseResource() {
    }
}
