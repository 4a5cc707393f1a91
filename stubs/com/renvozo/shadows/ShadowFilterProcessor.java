/*
 * Stands in for the native half of com.renvozo.core.processor.FilterProcessor (the effect
 * renderer of the native image-effects library): a Robolectric shadow of its native methods only.
 * Each effect id is a colour transform of its own: id % 6 picks the look (warm, cool, sepia,
 * muted, vivid, faded) and the id sets how far it goes (0.35 to 1, from the fractional part of
 * id times the golden ratio, so no two ids share a transform). Ids below 1 are the original and
 * change nothing. alpha (0 to 1) is the strength: 0 keeps the source, 1 is the full effect.
 * The face data and catIndex do not change these transforms.
 */
package com.renvozo.shadows;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import com.renvozo.core.processor.FilterProcessor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FilterProcessor.class, isInAndroidSdk = false)
public class ShadowFilterProcessor {

    @Implementation
    protected static boolean nativeRenderNativeBitmap(int bitmapInstance, int faceDataInstance, int nEffectID, int catIndex, float alpha) {
        return PixelWork.onNativeBitmap(bitmapInstance, job(nEffectID, alpha));
    }

    @Implementation
    protected static boolean nativeRenderBitmap(Bitmap bitmap, int faceDataInstance, int nEffectID, int catIndex, float alpha) {
        return PixelWork.onBitmap(bitmap, job(nEffectID, alpha));
    }

    private static PixelWork.Job job(final int pEffectId, final float pAlpha) {
        return new PixelWork.Job() {
            @Override
            public boolean run(int[] pPixels, int pWidth, int pHeight) {
                if (pEffectId < 1) {
                    return true;
                }
                int[] source = pPixels.clone();
                PixelWork.matrix(pPixels, effect(pEffectId));
                PixelWork.strength(pPixels, source, pAlpha);
                return true;
            }
        };
    }

    static ColorMatrix effect(int pEffectId) {
        double golden = pEffectId * 0.6180339887498949;
        float a = 0.35f + 0.65f * (float) (golden - Math.floor(golden));
        switch (pEffectId % 6) {
            case 0: // warm
                return PixelWork.scale(1 + 0.25f * a, 1 + 0.05f * a, 1 - 0.25f * a);
            case 1: // cool
                return PixelWork.scale(1 - 0.2f * a, 1 + 0.02f * a, 1 + 0.25f * a);
            case 2: // sepia
                return PixelWork.chain(PixelWork.saturation(1 - a), PixelWork.scale(1 + 0.15f * a, 1, 1 - 0.3f * a));
            case 3: // muted
                return PixelWork.chain(PixelWork.saturation(1 - a), PixelWork.contrast(1 + 0.1f * a));
            case 4: // vivid
                return PixelWork.chain(PixelWork.saturation(1 + a), PixelWork.contrast(1 + 0.3f * a));
            default: // faded
                ColorMatrix m = PixelWork.chain(PixelWork.saturation(1 - 0.3f * a), PixelWork.contrast(1 - 0.35f * a));
                ColorMatrix lift = new ColorMatrix();
                lift.set(new float[] { 1, 0, 0, 0, 20 * a, 0, 1, 0, 0, 20 * a, 0, 0, 1, 0, 20 * a, 0, 0, 0, 1, 0 });
                m.postConcat(lift);
                return m;
        }
    }
}
