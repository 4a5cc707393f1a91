// Stand-in for the Meipai SDK's com.renvozo.meipaimv.sdk.openapi.IMeipaiAPI (sharing videos to
// Meipai). Written from its caller (GalleryItemActivity).
package com.renvozo.meipaimv.sdk.openapi;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;

public interface IMeipaiAPI {

    /** @return whether Meipai is installed */
    boolean isMeipaiAppSupportAPI();

    void setIErrorCallbackInterface(IErrrorCallback pCallback);

    /** Failures to hand the share on reach the IErrrorCallback; Meipai's answer comes by handleIntent. */
    boolean sendRequest(Activity pActivity, MeipaiSendMessageRequest pRequest);

    /** @return true when the intent carried Meipai's answer, handed to pHandler */
    boolean handleIntent(Intent pIntent, IMeipaiAPIEventHandler pHandler);
}
