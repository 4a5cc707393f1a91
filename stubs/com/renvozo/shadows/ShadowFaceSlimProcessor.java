/*
 * Stands in for the native half of com.renvozo.core.processor.FaceSlimProcessor (face slimming of
 * the native image-effects library): a Robolectric shadow of its native methods only.
 * Manual slim pushes the pixels within slimRadius of the start point along start to end, most at
 * the centre and fading to nothing at the radius; points are fractions (0 to 1) of the width and
 * height, the radius a fraction of the width, slimSize (0 to 1) the strength.
 * Automatic slim squeezes each face that the InterPoint holds horizontally towards its centre line
 * (up to 8% times slimsize, 0 to 1), fading out over an ellipse twice the face's width and 1.5
 * times its height; with no face it changes nothing and answers false.
 */
package com.renvozo.shadows;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.renvozo.core.processor.FaceSlimProcessor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FaceSlimProcessor.class, isInAndroidSdk = false)
public class ShadowFaceSlimProcessor {

    @Implementation
    protected static boolean nativeSlimFace(int instance, float startX, float startY, float endX,
                                            float endY, float slimRadius, float slimSize) {
        return PixelWork.onNativeBitmap(instance, push(startX, startY, endX, endY, slimRadius, slimSize));
    }

    @Implementation
    protected static boolean nativeSlimFace_bitmap(Bitmap bmp, float startX, float startY, float endX,
                                                   float endY, float slimRadius, float slimSize) {
        return PixelWork.onBitmap(bmp, push(startX, startY, endX, endY, slimRadius, slimSize));
    }

    @Implementation
    protected static boolean nativeAutoSlimFace(int instance, int interPointInstance, float slimsize) {
        return PixelWork.onNativeBitmap(instance, squeeze(ShadowInterPoint.faces(interPointInstance), slimsize));
    }

    @Implementation
    protected static boolean nativeAutoSlimFace_bitmap(Bitmap bitmap, int interPointInstance, float slimsize) {
        return PixelWork.onBitmap(bitmap, squeeze(ShadowInterPoint.faces(interPointInstance), slimsize));
    }

    private static PixelWork.Job push(final float pStartX, final float pStartY, final float pEndX,
                                      final float pEndY, final float pRadius, final float pSize) {
        return new PixelWork.Job() {
            @Override
            public boolean run(int[] pPixels, int pWidth, int pHeight) {
                float r = pRadius * pWidth;
                if (r <= 0) {
                    return false;
                }
                float strength = Math.max(0f, Math.min(1f, pSize));
                float cx = pStartX * pWidth, cy = pStartY * pHeight;
                float dx = (pEndX - pStartX) * pWidth, dy = (pEndY - pStartY) * pHeight;
                int[] src = pPixels.clone();
                for (int y = Math.max(0, (int) (cy - r)); y <= Math.min(pHeight - 1, (int) (cy + r)); y++) {
                    for (int x = Math.max(0, (int) (cx - r)); x <= Math.min(pWidth - 1, (int) (cx + r)); x++) {
                        float d2 = ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / (r * r);
                        if (d2 < 1) {
                            float f = (1 - d2) * (1 - d2) * strength;
                            pPixels[y * pWidth + x] = PixelWork.sample(src, pWidth, pHeight, x - f * dx, y - f * dy);
                        }
                    }
                }
                return true;
            }
        };
    }

    private static PixelWork.Job squeeze(final RectF[] pFaces, final float pSize) {
        return new PixelWork.Job() {
            @Override
            public boolean run(int[] pPixels, int pWidth, int pHeight) {
                if (pFaces.length == 0) {
                    return false;
                }
                float k = 0.08f * Math.max(0f, Math.min(1f, pSize));
                for (RectF face : pFaces) {
                    float cx = face.centerX() * pWidth, cy = face.centerY() * pHeight;
                    float ax = face.width() * pWidth, ay = face.height() * pHeight * 0.75f;
                    if (ax <= 0 || ay <= 0) {
                        continue;
                    }
                    int[] src = pPixels.clone();
                    for (int y = Math.max(0, (int) (cy - ay)); y <= Math.min(pHeight - 1, (int) (cy + ay)); y++) {
                        for (int x = Math.max(0, (int) (cx - ax)); x <= Math.min(pWidth - 1, (int) (cx + ax)); x++) {
                            float e = (x - cx) * (x - cx) / (ax * ax) + (y - cy) * (y - cy) / (ay * ay);
                            if (e < 1) {
                                float w = (1 - e) * (1 - e);
                                pPixels[y * pWidth + x] = PixelWork.sample(src, pWidth, pHeight, cx + (x - cx) * (1 + k * w), y);
                            }
                        }
                    }
                }
                return true;
            }
        };
    }
}
