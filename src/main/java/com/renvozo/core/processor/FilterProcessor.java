/*
 * Renders the filter effect chosen by nEffectID onto a NativeBitmap or Bitmap. The shorter
 * overloads fill in null face data and DEFAULT_RANDOM_ID as the category index, then delegate to
 * the full overloads. Those convert null face data to handle 0, time the native call and log it.
 */
package com.renvozo.core.processor;

import android.graphics.Bitmap;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class FilterProcessor {

    private static native boolean nativeRenderNativeBitmap(int bitmapInstance, int faceDataInstance, int nEffectID, int catIndex, float alpha);
    private static native boolean nativeRenderBitmap(Bitmap bitmap, int faceDataInstance, int nEffectID, int catIndex, float alpha);

    protected static final float DEFAULT_ALPHA = 1.0f;

    /**
     * 滤镜渲染状态:更新资源
     */
    public static final int STATE_RENDER_UPDATE = -1;
    /**
     * 滤镜渲染状态:失败
     */
    public static final int STATE_RENDER_FAILED = 0;
    /**
     * 滤镜渲染状态:成功
     */
    public static final int STATE_RENDER_OK = 1;

    /**
     * Category index used by every shorter renderProc overload.
     */
    public static final int DEFAULT_RANDOM_ID = 1;

    public static boolean renderProc(NativeBitmap srcBitmap, FaceData faceData, int nEffectID, float alpha) {
        // Java overloads take alpha before catIndex, while both native methods take catIndex
        // before alpha; the full overloads reorder them.
        return renderProc(srcBitmap, faceData, nEffectID, alpha,DEFAULT_RANDOM_ID);
    }
    public static boolean renderProc(Bitmap srcBitmap, int nEffectID, float alpha) {
        return renderProc(srcBitmap, null, nEffectID, alpha,DEFAULT_RANDOM_ID);
    }
    public static boolean renderProc(NativeBitmap srcBitmap, int nEffectID, float alpha) {
        return renderProc(srcBitmap, null, nEffectID, alpha,DEFAULT_RANDOM_ID);
    }

    public static boolean renderProc(NativeBitmap srcBitmap, FaceData faceData, int nEffectID, float alpha, int catIndex) {
        long start_t = System.currentTimeMillis();
        // There is no null check on srcBitmap, so null throws NullPointerException here; null
        // faceData becomes handle 0. Example: renderProc(bmp, 5, 0.8f) reaches this call as
        // (handle, 0, 5, 1, 0.8f).
        boolean bResult = nativeRenderNativeBitmap(srcBitmap.nativeInstance(), faceData == null ? 0 : faceData.nativeInstance(), nEffectID, catIndex, alpha);
        long end_t = System.currentTimeMillis();
        NDebug.i(NDebug.TAG, "effectcore FilterProcessor("+srcBitmap.getWidth()+"*"+srcBitmap.getHeight()+") use"+(end_t-start_t)+" ms");
        return bResult;
    }

    public static boolean renderProc(Bitmap srcBitmap, FaceData faceData, int nEffectID, float alpha, int catIndex) {
        long start_t = System.currentTimeMillis();
        // Same as the NativeBitmap version: a null Bitmap throws when getWidth is logged, and null
        // faceData is sent as handle 0.
        boolean bResult = nativeRenderBitmap(srcBitmap, faceData == null ? 0 : faceData.nativeInstance(), nEffectID, catIndex, alpha);
        long end_t = System.currentTimeMillis();
        NDebug.i(NDebug.TAG, "effectcore FilterProcessor("+srcBitmap.getWidth()+"*"+srcBitmap.getHeight()+") use"+(end_t-start_t)+" ms");
        return bResult;
    }

    /*
     * 本地素材资源目录
     */
    protected static String asset_sucai_path = "style";

}
