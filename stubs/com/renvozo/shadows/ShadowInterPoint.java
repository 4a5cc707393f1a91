/*
 * Stands in for the native half of com.renvozo.core.face.InterPoint (the face points object of the
 * native image-effects library): a Robolectric shadow of its native methods only.
 * Each object, known by its handle, keeps the face boxes of the last FaceData it was run or reset
 * with; automatic face slimming (ShadowFaceSlimProcessor) works around those boxes.
 */
package com.renvozo.shadows;

import android.graphics.RectF;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@Implements(value = InterPoint.class, isInAndroidSdk = false)
public class ShadowInterPoint {
    private static final HashMap<Integer, RectF[]> sFaces = new HashMap<Integer, RectF[]>();
    private static int sNextInstance = 1;

    @Implementation
    protected static int nativeCreate() {
        synchronized (sFaces) {
            int instance = sNextInstance++;
            sFaces.put(instance, new RectF[0]);
            return instance;
        }
    }

    @Implementation
    protected static void finalizer(int nativeinstance) {
        synchronized (sFaces) {
            sFaces.remove(nativeinstance);
        }
    }

    @Implementation
    protected static boolean nativeRun(int nativeinstance, int dstBitmapInstance, int faceDataInstance) {
        return NativeBitmap.fromInstance(dstBitmapInstance) != null && nativeReset(nativeinstance, faceDataInstance);
    }

    /** Takes the face boxes of a FaceData; true when there is at least one. */
    @Implementation
    protected static boolean nativeReset(int nativeinstance, int faceDataInstance) {
        FaceData data = FaceData.fromInstance(faceDataInstance);
        RectF[] faces = new RectF[data == null ? 0 : data.getFaceCount()];
        for (int i = 0; i < faces.length; i++) {
            faces[i] = data.getFaceRect(i);
        }
        synchronized (sFaces) {
            if (!sFaces.containsKey(nativeinstance)) {
                return false;
            }
            sFaces.put(nativeinstance, faces);
        }
        return faces.length > 0;
    }

    /** The face boxes kept for a handle; none for an unknown one. */
    static RectF[] faces(int pInstance) {
        synchronized (sFaces) {
            RectF[] faces = sFaces.get(pInstance);
            return faces == null ? new RectF[0] : faces;
        }
    }
}
