// Stand-in for the Meipai SDK's com.renvozo.meipaimv.sdk.openapi.MeipaiAPIFactory. Written from its
// caller (GalleryItemActivity).
package com.renvozo.meipaimv.sdk.openapi;

import android.content.Context;

public class MeipaiAPIFactory {

    public static MeipaiApiImpl createMeipaiApi(Context pContext, String pAppKey) {
        return new MeipaiApiImpl(pContext, pAppKey);
    }

    /** pCheckSignature: this stand-in has no Meipai signature to check. */
    public static MeipaiApiImpl createMeipaiApi(Context pContext, String pAppKey, boolean pCheckSignature) {
        return new MeipaiApiImpl(pContext, pAppKey);
    }
}
