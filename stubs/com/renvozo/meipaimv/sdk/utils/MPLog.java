// Stand-in for the Meipai SDK's com.renvozo.meipaimv.sdk.utils.MPLog (its debug log switch). Written
// from its caller (GalleryItemActivity); the Meipai stand-ins log through it.
package com.renvozo.meipaimv.sdk.utils;

import android.util.Log;

public class MPLog {

    private static boolean sLogOn;

    public static void setLogOn(boolean pLogOn) {
        sLogOn = pLogOn;
    }

    public static void d(String pMessage) {
        if (sLogOn) {
            Log.d("MeipaiSDK", pMessage);
        }
    }
}
