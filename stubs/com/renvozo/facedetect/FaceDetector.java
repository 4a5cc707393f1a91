/*
 * Stand-in for com.renvozo.facedetect.FaceDetector, the native face detection library, which
 * cannot be had. Only the members the app calls. Rule: on a copy of the image scaled to at most
 * 64 pixels a side, pixels of skin tone (YCbCr with 77 <= Cb <= 127 and 133 <= Cr <= 173) are
 * marked; the largest 4-connected patch of them is one face, its bounding box the face box, when
 * it covers at least 2% of the image. Otherwise no face is found (a FaceData with no faces).
 */
package com.renvozo.facedetect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

public class FaceDetector {
    private static final int GRID = 64;

    private static FaceDetector sInstance = null;

    public static synchronized FaceDetector instance() {
        if (sInstance == null) {
            sInstance = new FaceDetector();
        }
        return sInstance;
    }

    /**
     * The rule needs no model, so there is nothing to load.
     */
    public void faceDetect_init(Context pContext) {
    }

    /**
     * The faces in pBitmap; null when there is no image to look at.
     */
    public FaceData faceDetect_NativeBitmap(NativeBitmap pBitmap) {
        if (pBitmap == null) {
            return null;
        }
        float scale = Math.min(1f, (float) GRID / Math.max(pBitmap.getWidth(), pBitmap.getHeight()));
        int w = Math.max(1, Math.round(pBitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(pBitmap.getHeight() * scale));
        Bitmap image = pBitmap.getImage(w, h);
        if (image == null) {
            return null;
        }
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        image.recycle();

        boolean[] skin = new boolean[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 0xff, g = (pixels[i] >> 8) & 0xff, b = pixels[i] & 0xff;
            float cb = 128 - 0.168736f * r - 0.331264f * g + 0.5f * b;
            float cr = 128 + 0.5f * r - 0.418688f * g - 0.081312f * b;
            skin[i] = cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
        }

        // Largest patch of skin pixels, found by flood fill; its box in grid cells.
        int[] best = null;
        int bestCount = 0;
        int[] queue = new int[w * h];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start]) {
                continue;
            }
            skin[start] = false;
            int head = 0, tail = 0;
            queue[tail++] = start;
            int[] box = { w, h, -1, -1 };
            while (head < tail) {
                int p = queue[head++];
                int x = p % w, y = p / w;
                box[0] = Math.min(box[0], x);
                box[1] = Math.min(box[1], y);
                box[2] = Math.max(box[2], x);
                box[3] = Math.max(box[3], y);
                int[] next = { x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1 };
                for (int q : next) {
                    if (q >= 0 && skin[q]) {
                        skin[q] = false;
                        queue[tail++] = q;
                    }
                }
            }
            if (tail > bestCount) {
                bestCount = tail;
                best = box;
            }
        }

        if (best == null || bestCount < 0.02f * w * h) {
            return new FaceData(new RectF[0]);
        }
        return new FaceData(new RectF[] { new RectF((float) best[0] / w, (float) best[1] / h,
                (float) (best[2] + 1) / w, (float) (best[3] + 1) / h) });
    }
}
