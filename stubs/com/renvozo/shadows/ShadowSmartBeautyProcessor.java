/*
 * Stands in for the native half of com.renvozo.core.processor.SmartBeautyProcessor (the scene
 * enhancer of the native image-effects library): a Robolectric shadow of its native methods only.
 * Per scenario: NONE changes nothing; AUTO stretches the brightness levels (0.5% to 99.5% of the
 * luminance to 0 to 255); PERSON (reached without a face) smooths as simple beauty does and warms
 * slightly; FOOD warms and adds saturation; STILL adds contrast; SCENE adds saturation and some
 * contrast; DEFOG (6) stretches each colour channel's own levels (1% to 99%), which lifts haze and
 * casts, and adds a little saturation. Other types fail. alpha (0 to 1) is the strength.
 */
package com.renvozo.shadows;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import com.renvozo.core.processor.SmartBeautyProcessor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SmartBeautyProcessor.class, isInAndroidSdk = false)
public class ShadowSmartBeautyProcessor {
    private static final int SCENARIO_DEFOG = 6;

    @Implementation
    protected static boolean nativeSmartFilter(int instance, int type, float alpha) {
        return PixelWork.onNativeBitmap(instance, job(type, alpha));
    }

    @Implementation
    protected static boolean nativeSmartFilter_bitmap(Bitmap bitmap, int type, float alpha) {
        return PixelWork.onBitmap(bitmap, job(type, alpha));
    }

    private static PixelWork.Job job(final int pType, final float pAlpha) {
        return new PixelWork.Job() {
            @Override
            public boolean run(int[] pPixels, int pWidth, int pHeight) {
                if (pType < SmartBeautyProcessor.SCENARIO_NONE || pType > SCENARIO_DEFOG) {
                    return false;
                }
                int[] source = pPixels.clone();
                switch (pType) {
                    case SmartBeautyProcessor.SCENARIO_NONE:
                        return true;
                    case SmartBeautyProcessor.SCENARIO_AUTO:
                        PixelWork.matrix(pPixels, levels(pPixels, -1, 0.005f));
                        break;
                    case SmartBeautyProcessor.SCENARIO_PERSON:
                        ShadowBeautyProcessor.smooth(pPixels, pWidth, pHeight);
                        PixelWork.matrix(pPixels, PixelWork.scale(1.05f, 1f, 0.95f));
                        break;
                    case SmartBeautyProcessor.SCENARIO_FOOD:
                        PixelWork.matrix(pPixels, PixelWork.chain(PixelWork.scale(1.08f, 1.02f, 0.92f), PixelWork.saturation(1.3f)));
                        break;
                    case SmartBeautyProcessor.SCENARIO_STILL:
                        PixelWork.matrix(pPixels, PixelWork.chain(PixelWork.contrast(1.15f), PixelWork.saturation(1.05f)));
                        break;
                    case SmartBeautyProcessor.SCENARIO_SCENE:
                        PixelWork.matrix(pPixels, PixelWork.chain(PixelWork.saturation(1.35f), PixelWork.contrast(1.08f)));
                        break;
                    default:
                        ColorMatrix m = PixelWork.chain(levels(pPixels, 16, 0.01f), levels(pPixels, 8, 0.01f), levels(pPixels, 0, 0.01f));
                        PixelWork.matrix(pPixels, PixelWork.chain(m, PixelWork.saturation(1.15f)));
                        break;
                }
                PixelWork.strength(pPixels, source, pAlpha);
                return true;
            }
        };
    }

    /**
     * Linear stretch that maps the pCut and 1 - pCut points of a histogram to 0 and 255: of the
     * channel at bit pShift, or of the luminance for all three channels when pShift is -1.
     */
    private static ColorMatrix levels(int[] pPixels, int pShift, float pCut) {
        int[] histogram = new int[256];
        for (int c : pPixels) {
            int v = pShift >= 0 ? (c >> pShift) & 0xff
                    : (int) (0.299f * ((c >> 16) & 0xff) + 0.587f * ((c >> 8) & 0xff) + 0.114f * (c & 0xff));
            histogram[v]++;
        }
        int cut = (int) (pPixels.length * pCut);
        int low = 0, high = 255;
        for (int sum = 0; low < 255 && (sum += histogram[low]) <= cut; low++) {
        }
        for (int sum = 0; high > 0 && (sum += histogram[high]) <= cut; high--) {
        }
        float s = high > low ? 255f / (high - low) : 1f;
        float o = high > low ? -low * s : 0f;
        float[] m = new ColorMatrix().getArray().clone();
        for (int row = 0; row < 3; row++) {
            if (pShift < 0 || row == 2 - pShift / 8) {
                m[row * 5 + row] = s;
                m[row * 5 + 4] = o;
            }
        }
        return new ColorMatrix(m);
    }
}
