/*
 * Stands in for the native half of com.renvozo.core.processor.BeautyProcessor (the beauty filter
 * of the native image-effects library): a Robolectric shadow of its native methods only.
 * Simple beauty is a mild edge-keeping smoothing (radius 2; neighbours whose colour is within 60,
 * summed over R, G and B, are averaged), so skin and other flat areas smooth while edges stay.
 * alpha (0 to 1) is the strength: 0 keeps the source.
 */
package com.renvozo.shadows;

import android.graphics.Bitmap;

import com.renvozo.core.processor.BeautyProcessor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BeautyProcessor.class, isInAndroidSdk = false)
public class ShadowBeautyProcessor {

    @Implementation
    protected static boolean nativeSimpleBeauty(int instance, float alpha) {
        return PixelWork.onNativeBitmap(instance, job(alpha));
    }

    @Implementation
    protected static boolean nativeSimpleBeauty_Bitmap(Bitmap bitmap, float alpha) {
        return PixelWork.onBitmap(bitmap, job(alpha));
    }

    private static PixelWork.Job job(final float pAlpha) {
        return new PixelWork.Job() {
            @Override
            public boolean run(int[] pPixels, int pWidth, int pHeight) {
                int[] source = pPixels.clone();
                smooth(pPixels, pWidth, pHeight);
                PixelWork.strength(pPixels, source, pAlpha);
                return true;
            }
        };
    }

    static void smooth(int[] pPixels, int pWidth, int pHeight) {
        PixelWork.smooth(pPixels, pWidth, pHeight, 2, 60);
    }
}
