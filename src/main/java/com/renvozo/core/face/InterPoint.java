/*
 * Owns a native object through an int handle that is created in the constructor and freed in
 * finalize. run hands the native code the handles of a bitmap and its face data, and reset hands
 * over face data alone. The handle is exposed so other classes, such as FaceSlimProcessor, can
 * pass it into their own native calls.
 */
package com.renvozo.core.face;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class InterPoint {
    /**
     * Final, so the handle stays fixed for the object's lifetime and finalize frees the same one
     * that was created.
     */
    protected final int nativeInstance;

    public int nativeInstance() {
        return nativeInstance;
    }

    private static native int nativeCreate();

    private static native void finalizer(int nativeinstance);

    private static native boolean nativeRun(int nativeinstance, int dstBitmapInstance, int faceDataInstance);

    private static native boolean nativeReset(int nativeinstance, int faceDataInstance);

    public InterPoint() {
        nativeInstance = nativeCreate();
    }


    /**
     * srcBitmap:目标图像
     * return：执行状态
     */
    public boolean run(NativeBitmap srcBitmap, FaceData faceData) {
        // The time is measured and logged only when native work ran.
        long start_t = System.currentTimeMillis();
        boolean bResult = false;
        // A null bitmap returns false without any native call; when the bitmap is non-null,
        // faceData must also be non-null or nativeInstance() throws NullPointerException.
        if (srcBitmap != null) {
            bResult = nativeRun(nativeInstance, srcBitmap.nativeInstance(), faceData.nativeInstance());
            long end_t = System.currentTimeMillis();
            NDebug.i(NDebug.TAG,
                    "effectcore InterPoint(" + srcBitmap.getWidth() + "*" + srcBitmap.getHeight() + ") use" + (end_t - start_t) + " ms");
        }
        return bResult;
    }

    public boolean reset(FaceData faceData) {
        // faceData is dereferenced directly, so null throws NullPointerException.
        return nativeReset(nativeInstance, faceData.nativeInstance());
    }

    @Override
    protected void finalize() throws Throwable {
        // try/finally makes super.finalize run even if logging or the native release throws.
        try {
            NDebug.e(NDebug.TAG, "java finalize InterPoint obj address=" + nativeInstance);
            finalizer(nativeInstance);
        } finally {
            super.finalize();
        }
    }
}
