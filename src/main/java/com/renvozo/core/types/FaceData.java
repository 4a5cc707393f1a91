package com.renvozo.core.types;

import android.graphics.RectF;

/**
 * Faces found in one image: a box per face, as fractions (0 to 1) of the image's width and
 * height. The library's native calls know it by its handle, nativeInstance(), which is never 0.
 */
public class FaceData {
    private static final InstanceTable<FaceData> sInstances = new InstanceTable<FaceData>();

    private final int mInstance;
    private final RectF[] mFaces;

    public FaceData(RectF[] pFaces) {
        // Each box is copied, so later changes to the caller's rects do not reach the stored
        // faces.
        mFaces = new RectF[pFaces.length];
        for (int i = 0; i < pFaces.length; i++) {
            mFaces[i] = new RectF(pFaces[i]);
        }
        // The handle is taken only once the boxes are in place.
        mInstance = sInstances.add(this);
    }

    public int getFaceCount() {
        return mFaces.length;
    }

    /**
     * A copy of face pIndex's box.
     */
    public RectF getFaceRect(int pIndex) {
        // A copy, so callers cannot change the stored box; an index outside 0 to getFaceCount()-1
        // throws.
        return new RectF(mFaces[pIndex]);
    }

    public int nativeInstance() {
        return mInstance;
    }

    /**
     * The face data a handle from nativeInstance() stands for; null once it was collected.
     */
    public static FaceData fromInstance(int pInstance) {
        return sInstances.get(pInstance);
    }
}
