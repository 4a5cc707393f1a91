/*
 * Applies a simple beauty effect to a NativeBitmap through its native handle, or directly to an
 * Android Bitmap object, timing and logging each native call. SmartBeautyProcessor calls it with
 * alpha 1 for its portrait path.
 */
package com.renvozo.core.processor;

import android.graphics.Bitmap;

import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class BeautyProcessor {

    private static native boolean nativeSimpleBeauty(int instance, float alpha);
    private static native boolean nativeSimpleBeauty_Bitmap(Bitmap bitmap, float alpha);

    /** 默认的美颜等级 */
    public static final int DEFAULT_BEAUTY_LEVEL = 4;
    public static final int MAX_BEAUTY_LEVEL = 7;
    public static final int TYPE_PHONE_CUSTOM = 0;

    /**
     * 简单美颜
     */
    public static boolean simpleBeauty(NativeBitmap srcBitmap, float alpha) {
        // Returns false without native work when srcBitmap is null. Elapsed time is logged only
        // after native work.
        long start_t = System.currentTimeMillis();
        boolean bResult = false;
        if(srcBitmap!=null){
            // The native call receives the bitmap's handle rather than the Java object, and alpha
            // is forwarded unchanged.
            bResult = nativeSimpleBeauty(srcBitmap.nativeInstance(), alpha);
            long end_t = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore simpleBeauty("+srcBitmap.getWidth()+"*"+srcBitmap.getHeight()+") use"+(end_t-start_t)+" ms");
        }
        return bResult;
    }
    /**
     * Same contract as the NativeBitmap overload, including the false return for null, but the
     * native side receives the Bitmap object itself.
     */
    public static boolean simpleBeauty(Bitmap srcBitmap, float alpha) {
        long start_t = System.currentTimeMillis();
        boolean bResult = false;
        if(srcBitmap!=null){
            bResult = nativeSimpleBeauty_Bitmap(srcBitmap, alpha);
            long end_t = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore simpleBeauty("+srcBitmap.getWidth()+"*"+srcBitmap.getHeight()+") use"+(end_t-start_t)+" ms");
        }
        return bResult;
    }
}
