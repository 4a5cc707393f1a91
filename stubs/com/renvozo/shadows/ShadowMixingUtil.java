/*
 * Stands in for the native half of com.renvozo.core.util.MixingUtil (image mixing of the native
 * image-effects library): a Robolectric shadow of its native methods only.
 * Alpha mix writes effect * mix + original * (1 - mix) into the effect image (the first one), mix
 * clamped to 0..1. Mixing with a mask writes into dst the effect image weighted per pixel by
 * alpha times the mask's grey level times its opacity (the mask is scaled to dst's size): white
 * opaque mask areas take the effect, black or clear ones keep dst.
 */
package com.renvozo.shadows;

import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.util.MixingUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MixingUtil.class, isInAndroidSdk = false)
public class ShadowMixingUtil {

    @Implementation
    protected static boolean nativeAlphaMix(int image_inst1, int image_inst2, final float mix) {
        final int[] org = pixels(image_inst2);
        if (org == null) {
            return false;
        }
        return PixelWork.onNativeBitmap(image_inst1, new PixelWork.Job() {
            @Override
            public boolean run(int[] pPixels, int pWidth, int pHeight) {
                PixelWork.strength(pPixels, org, mix);
                return true;
            }
        });
    }

    @Implementation
    protected static boolean nativeMixingWidthMask(int effect_inst, int dst_inst, Bitmap mask, final float alpha) {
        final int[] effect = pixels(effect_inst);
        NativeBitmap dst = NativeBitmap.fromInstance(dst_inst);
        if (effect == null || dst == null || mask.isRecycled()) {
            return false;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(mask, dst.getWidth(), dst.getHeight(), true);
        final int[] weights = new int[dst.getWidth() * dst.getHeight()];
        scaled.getPixels(weights, 0, dst.getWidth(), 0, 0, dst.getWidth(), dst.getHeight());
        if (scaled != mask) {
            scaled.recycle();
        }
        return PixelWork.onNativeBitmap(dst_inst, new PixelWork.Job() {
            @Override
            public boolean run(int[] pPixels, int pWidth, int pHeight) {
                float a = Math.max(0f, Math.min(1f, alpha));
                for (int i = 0; i < pPixels.length; i++) {
                    int m = weights[i];
                    float grey = (0.299f * ((m >> 16) & 0xff) + 0.587f * ((m >> 8) & 0xff) + 0.114f * (m & 0xff)) / 255f;
                    pPixels[i] = PixelWork.mix(pPixels[i], effect[i], a * grey * (m >>> 24) / 255f);
                }
                return true;
            }
        });
    }

    private static int[] pixels(int pInstance) {
        NativeBitmap bitmap = NativeBitmap.fromInstance(pInstance);
        Bitmap image = bitmap == null ? null : bitmap.getImage();
        if (image == null) {
            return null;
        }
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        image.recycle();
        return pixels;
    }
}
