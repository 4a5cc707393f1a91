/*
 * Applies face slimming to a NativeBitmap or Bitmap, with identical logic in each overload pair.
 * renderProc takes a drag from ptStart to ptEnd and shrinks it so neither axis moves more than 0.1
 * while keeping its direction, then sends the start point and the shrunk end point to native code.
 * autoSlimFace passes an InterPoint handle instead of points. Null inputs make either method
 * return false without a native call.
 */
package com.renvozo.core.processor;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class FaceSlimProcessor {

    public static boolean renderProc(NativeBitmap bitmap, PointF ptStart, PointF ptEnd, float slimRadius, float slimSize) {
        long start_t = System.currentTimeMillis();
        boolean bResult = false;
        if (bitmap != null && ptStart != null && ptEnd != null) {
            // Drag vector; its sign gives the direction, which the clamp below preserves.
            float dx = ptEnd.x - ptStart.x;
            float dy = ptEnd.y - ptStart.y;
            float movedis = 0;
            float nMaxOffset = 0.1f;
            float fstep = 1.0f;
            // 限制最大位移
            movedis = (dx > 0 ? dx : -dx);
            movedis = ((movedis > (dy > 0 ? dy : -dy)) ? movedis : (dy > 0 ? dy : -dy));
            // Example: start (0.2, 0.3) and end (0.6, 0.4) give dx 0.4 and dy 0.1, so movedis is
            // 0.4 and fstep is 0.25. The end point becomes (0.3, 0.325), with the longer axis at
            // exactly 0.1. A drag of 0.05 keeps fstep 1 and is passed on unchanged. The limit is
            // in the same units as the points.
            if (movedis > nMaxOffset) {
                fstep = nMaxOffset / movedis;
            }
            float endX = ptStart.x + fstep * dx;
            float endY = ptStart.y + fstep * dy;
            bResult = nativeSlimFace(bitmap.nativeInstance(), ptStart.x, ptStart.y, endX, endY, slimRadius, slimSize);
            long end_t = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore FaceSlim("+bitmap.getWidth()+"*"+bitmap.getHeight()+") use"+(end_t-start_t)+" ms");
        }
        return bResult;
    }
    /**
     * Repeats the clamping of the NativeBitmap overload line for line, so a change to either one
     * has to be mirrored in the other.
     */
    public static boolean renderProc(Bitmap bitmap, PointF ptStart, PointF ptEnd, float slimRadius, float slimSize) {
        long start_t = System.currentTimeMillis();
        boolean bResult = false;
        if (bitmap != null && ptStart != null && ptEnd != null) {
            float dx = ptEnd.x - ptStart.x;
            float dy = ptEnd.y - ptStart.y;
            float movedis = 0;
            float nMaxOffset = 0.1f;
            float fstep = 1.0f;
            // 限制最大位移
            movedis = (dx > 0 ? dx : -dx);
            movedis = ((movedis > (dy > 0 ? dy : -dy)) ? movedis : (dy > 0 ? dy : -dy));
            if (movedis > nMaxOffset) {
                fstep = nMaxOffset / movedis;
            }
            float endX = ptStart.x + fstep * dx;
            float endY = ptStart.y + fstep * dy;
            // The Bitmap object itself goes to native code instead of a handle.
            bResult = nativeSlimFace_bitmap(bitmap, ptStart.x, ptStart.y, endX, endY, slimRadius, slimSize);
            long end_t = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore FaceSlim("+bitmap.getWidth()+"*"+bitmap.getHeight()+") use"+(end_t-start_t)+" ms");
        }
        return bResult;
    }

    public static boolean autoSlimFace(NativeBitmap srcBitmap,InterPoint interPoint, float slimsize) {
        long start_t = System.currentTimeMillis();
        boolean bResult = false;
        // Both the bitmap and the InterPoint must be non-null; only the InterPoint's handle is
        // passed on.
        if(srcBitmap!=null&&interPoint!=null){
            bResult = nativeAutoSlimFace(srcBitmap.nativeInstance(),interPoint.nativeInstance(),slimsize);
            long end_t = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore autoSlimFace("+srcBitmap.getWidth()+"*"+srcBitmap.getHeight()+") use"+(end_t-start_t)+" ms");
        }
        return bResult;
    }
    public static boolean autoSlimFace(Bitmap srcBitmap,InterPoint interPoint, float slimsize) {
        long start_t = System.currentTimeMillis();
        boolean bResult = false;
        // Same checks as the NativeBitmap overload, with the Bitmap object itself passed to native
        // code.
        if(srcBitmap!=null&&interPoint!=null){
            bResult = nativeAutoSlimFace_bitmap(srcBitmap,interPoint.nativeInstance(),slimsize);
            long end_t = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore autoSlimFace("+srcBitmap.getWidth()+"*"+srcBitmap.getHeight()+") use"+(end_t-start_t)+" ms");
        }
        return bResult;
    }

    private static native boolean nativeSlimFace(int instance, float startX, float startY, float endX,
                                         float endY, float slimRadius, float slimSize);
    private static native boolean nativeSlimFace_bitmap(Bitmap bmp, float startX, float startY, float endX,
                                         float endY, float slimRadius, float slimSize);
    private static native boolean nativeAutoSlimFace(int instance,int interPointInstance, float slimsize);
    private static native boolean nativeAutoSlimFace_bitmap(Bitmap bitmap,int interPointInstance, float slimsize);
}
