// Stand-in for the Meipai SDK's com.renvozo.meipaimv.sdk.openapi.MeipaiApiImpl. Written from its
// caller (GalleryItemActivity). Meipai is the app with package com.renvozo.meipaimv; this talks to
// it only through Android intents: sendRequest hands the video to Meipai as an ACTION_SEND intent
// for its package (the file as EXTRA_STREAM; app key, transaction and scene as extras), and a video
// file missing or Meipai not taking it is told to the IErrrorCallback. Meipai answers by starting the
// sharing screen again with EXTRA_RESP_ERRCODE (and EXTRA_RESP_ERRSTR), read by handleIntent.
package com.renvozo.meipaimv.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.renvozo.meipaimv.sdk.modelbase.BaseResponse;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiVideoObject;
import com.renvozo.meipaimv.sdk.utils.MPLog;

import java.io.File;

public class MeipaiApiImpl implements IMeipaiAPI {

    static final String MEIPAI_PACKAGE = "com.renvozo.meipaimv";
    static final String EXTRA_APP_KEY = "meipai_app_key";
    static final String EXTRA_TRANSACTION = "meipai_transaction";
    static final String EXTRA_SCENE = "meipai_scene";
    static final String EXTRA_RESP_ERRCODE = "meipai_resp_errcode";
    static final String EXTRA_RESP_ERRSTR = "meipai_resp_errstr";

    private final Context mContext;
    private final String mAppKey;
    private IErrrorCallback mErrorCallback;

    MeipaiApiImpl(Context pContext, String pAppKey) {
        mContext = pContext;
        mAppKey = pAppKey;
    }

    @Override
    public boolean isMeipaiAppSupportAPI() {
        try {
            mContext.getPackageManager().getPackageInfo(MEIPAI_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            MPLog.d("Meipai is not installed");
            return false;
        }
    }

    @Override
    public void setIErrorCallbackInterface(IErrrorCallback pCallback) {
        mErrorCallback = pCallback;
    }

    @Override
    public boolean sendRequest(Activity pActivity, MeipaiSendMessageRequest pRequest) {
        MeipaiVideoObject video = pRequest.getMessage() == null ? null : pRequest.getMessage().getMediaObject();
        if (video == null || video.videoPath == null || !new File(video.videoPath).exists()) {
            return fail("No video to share");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(MEIPAI_PACKAGE);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(video.videoPath)));
        intent.putExtra(EXTRA_APP_KEY, mAppKey);
        intent.putExtra(EXTRA_TRANSACTION, pRequest.getTransaction());
        intent.putExtra(EXTRA_SCENE, pRequest.getScene());
        if (intent.resolveActivity(pActivity.getPackageManager()) == null) {
            return fail("Meipai cannot take the video");
        }
        MPLog.d("share " + pRequest.getTransaction() + " to Meipai: " + video.videoPath);
        pActivity.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent pIntent, IMeipaiAPIEventHandler pHandler) {
        if (pIntent == null || pHandler == null || !pIntent.hasExtra(EXTRA_RESP_ERRCODE)) {
            return false;
        }
        BaseResponse response = new BaseResponse(pIntent.getIntExtra(EXTRA_RESP_ERRCODE, -3),
                pIntent.getStringExtra(EXTRA_RESP_ERRSTR));
        MPLog.d("Meipai answered " + response.errCode);
        pHandler.onResponse(response);
        return true;
    }

    private boolean fail(String pError) {
        MPLog.d(pError);
        if (mErrorCallback != null) {
            mErrorCallback.errorCall(pError);
        }
        return false;
    }
}
