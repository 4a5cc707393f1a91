/*
 * Chooses one of two paths by scene type. A portrait type with at least one detected face and an
 * InterPoint runs automatic face slimming, then simple beauty at full strength. Every other case
 * makes a single native smart-filter call with the type and alpha. Both overloads share this
 * choice, return false for a null bitmap, and log the elapsed time.
 */
package com.renvozo.core.processor;

import android.graphics.Bitmap;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class SmartBeautyProcessor {
    public final static int SCENARIO_NONE = 0;          //什么都不做
    public final static int SCENARIO_AUTO = 1;          //自动场景
    public final static int SCENARIO_PERSON = 2;        //人像
    public final static int SCENARIO_FOOD = 3;         //食物
    public final static int SCENARIO_STILL = 4;         //静物
    public final static int SCENARIO_SCENE = 5;         //风景
    public SmartBeautyProcessor() {
        // Unlike the static scenario constants, SCENARIO_DEFOG is an instance field, so reading it
        // needs an object; the static smartBeauty methods never read it.
        SCENARIO_DEFOG = 6;
    }
    public final int SCENARIO_DEFOG;

    private static native boolean nativeSmartFilter(int instance, int type, float alpha);

    private static native boolean nativeSmartFilter_bitmap(Bitmap bitmap, int type, float alpha);

    /**
     * 智能美化
     * type: 场景类型
     */
    public static boolean smartBeauty(NativeBitmap srcBitmap, FaceData faceData, InterPoint interpoint, int type, float alpha) {
        long start_t = System.currentTimeMillis();
        boolean bResult =false;
        if (srcBitmap != null) {
            // Example: type 2 with faceCount 1 and an InterPoint takes the slimming path, while
            // type 2 with faceCount 0 falls through to the native smart filter with type 2. alpha
            // doubles as the slim size here.
            if(type==SCENARIO_PERSON&&(faceData!=null&&faceData.getFaceCount()>0)&&interpoint!=null){
                FaceSlimProcessor.autoSlimFace(srcBitmap,interpoint,alpha);
                // The result of autoSlimFace is discarded, so the return value reflects only
                // simpleBeauty; the int 1 widens to alpha 1.0f.
                bResult = BeautyProcessor.simpleBeauty(srcBitmap,1);
            }else{
                // Every other type, SCENARIO_NONE included, is passed unchanged to native code,
                // which decides what it does.
                bResult = nativeSmartFilter(srcBitmap.nativeInstance(), type, alpha);
            }
            long end_t = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore simpleBeauty("+srcBitmap.getWidth()+"*"+srcBitmap.getHeight()+") use"+(end_t-start_t)+" ms");
        }
        return bResult;
    }
    public static boolean smartBeauty(Bitmap srcBitmap, FaceData faceData, InterPoint interpoint, int type, float alpha) {
        long start_t = System.currentTimeMillis();
        boolean bResult =false;
        if (srcBitmap != null) {
            // Same selection as the NativeBitmap overload, applied to the Bitmap object.
            if(type==SCENARIO_PERSON&&(faceData!=null&&faceData.getFaceCount()>0)&&interpoint!=null){
                FaceSlimProcessor.autoSlimFace(srcBitmap,interpoint,alpha);
                bResult = BeautyProcessor.simpleBeauty(srcBitmap,1);
            }else{
                bResult = nativeSmartFilter_bitmap(srcBitmap, type, alpha);
            }
            long end_t = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore simpleBeauty("+srcBitmap.getWidth()+"*"+srcBitmap.getHeight()+") use"+(end_t-start_t)+" ms");
        }
        return bResult;
    }
}
