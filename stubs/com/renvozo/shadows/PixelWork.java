/*
 * Part of the stand-in for the native image-effects library behind com.renvozo.core (the
 * libraries JNIConfig and MakePhotoMvJNI load): the pixel work the Robolectric shadows in this
 * package share. Pixels are ARGB ints, not premultiplied, as Bitmap.getPixels gives them.
 */
package com.renvozo.shadows;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import com.renvozo.core.types.NativeBitmap;

final class PixelWork {

    /** Work on an image's pixels, in place; false when nothing was done. */
    interface Job {
        boolean run(int[] pPixels, int pWidth, int pHeight);
    }

    private PixelWork() {
    }

    /** Runs pJob on the NativeBitmap a handle stands for; false for an unknown handle. */
    static boolean onNativeBitmap(int pInstance, Job pJob) {
        NativeBitmap bitmap = NativeBitmap.fromInstance(pInstance);
        Bitmap image = bitmap == null ? null : bitmap.getImage();
        if (image == null) {
            return false;
        }
        boolean done = onBitmap(image, pJob);
        if (done) {
            NativeBitmap.drawBitmap(image, bitmap);
        }
        image.recycle();
        return done;
    }

    /** Runs pJob on a Bitmap; the result goes back through setPixels, so it must be mutable. */
    static boolean onBitmap(Bitmap pBitmap, Job pJob) {
        if (pBitmap == null || pBitmap.isRecycled() || !pBitmap.isMutable()) {
            return false;
        }
        int width = pBitmap.getWidth();
        int height = pBitmap.getHeight();
        int[] pixels = new int[width * height];
        pBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (!pJob.run(pixels, width, height)) {
            return false;
        }
        pBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return true;
    }

    /** Applies a colour matrix to the colour channels; alpha is kept. */
    static void matrix(int[] pPixels, ColorMatrix pMatrix) {
        float[] m = pMatrix.getArray();
        for (int i = 0; i < pPixels.length; i++) {
            int c = pPixels[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            pPixels[i] = (c & 0xff000000)
                    | clamp(m[0] * r + m[1] * g + m[2] * b + m[4]) << 16
                    | clamp(m[5] * r + m[6] * g + m[7] * b + m[9]) << 8
                    | clamp(m[10] * r + m[11] * g + m[12] * b + m[14]);
        }
    }

    /** Contrast c around mid grey. */
    static ColorMatrix contrast(float pContrast) {
        float o = 128 * (1 - pContrast);
        return new ColorMatrix(new float[] {
                pContrast, 0, 0, 0, o,
                0, pContrast, 0, 0, o,
                0, 0, pContrast, 0, o,
                0, 0, 0, 1, 0 });
    }

    static ColorMatrix saturation(float pSaturation) {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(pSaturation);
        return m;
    }

    static ColorMatrix scale(float pRed, float pGreen, float pBlue) {
        ColorMatrix m = new ColorMatrix();
        m.setScale(pRed, pGreen, pBlue, 1);
        return m;
    }

    /** pFirst, then each of pThen in turn. */
    static ColorMatrix chain(ColorMatrix pFirst, ColorMatrix... pThen) {
        ColorMatrix m = new ColorMatrix(pFirst);
        for (ColorMatrix next : pThen) {
            m.postConcat(next);
        }
        return m;
    }

    /**
     * Strength: pResult becomes pSource + (pResult - pSource) * pAmount, pAmount clamped to 0..1,
     * so 0 gives the source back and 1 keeps the result.
     */
    static void strength(int[] pResult, int[] pSource, float pAmount) {
        float a = Math.max(0f, Math.min(1f, pAmount));
        for (int i = 0; i < pResult.length; i++) {
            pResult[i] = mix(pSource[i], pResult[i], a);
        }
    }

    /** The colour pFrom + (pTo - pFrom) * pWeight, per channel including alpha. */
    static int mix(int pFrom, int pTo, float pWeight) {
        int c = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = (pFrom >>> shift) & 0xff;
            int to = (pTo >>> shift) & 0xff;
            c |= clamp(from + (to - from) * pWeight) << shift;
        }
        return c;
    }

    /**
     * Edge-keeping smoothing: each pixel becomes the mean of the pixels within pRadius whose
     * colour differs from it by at most pThreshold summed over R, G and B, so flat areas are
     * smoothed and edges stay.
     */
    static void smooth(int[] pPixels, int pWidth, int pHeight, int pRadius, int pThreshold) {
        int[] src = pPixels.clone();
        for (int y = 0; y < pHeight; y++) {
            for (int x = 0; x < pWidth; x++) {
                int c = src[y * pWidth + x];
                int r0 = (c >> 16) & 0xff, g0 = (c >> 8) & 0xff, b0 = c & 0xff;
                int sr = 0, sg = 0, sb = 0, n = 0;
                for (int yy = Math.max(0, y - pRadius); yy <= Math.min(pHeight - 1, y + pRadius); yy++) {
                    for (int xx = Math.max(0, x - pRadius); xx <= Math.min(pWidth - 1, x + pRadius); xx++) {
                        int d = src[yy * pWidth + xx];
                        int r = (d >> 16) & 0xff, g = (d >> 8) & 0xff, b = d & 0xff;
                        if (Math.abs(r - r0) + Math.abs(g - g0) + Math.abs(b - b0) <= pThreshold) {
                            sr += r;
                            sg += g;
                            sb += b;
                            n++;
                        }
                    }
                }
                pPixels[y * pWidth + x] = (c & 0xff000000) | (sr / n) << 16 | (sg / n) << 8 | (sb / n);
            }
        }
    }

    /** The colour at (pX, pY) of pSrc, bilinear, the position clamped into the image. */
    static int sample(int[] pSrc, int pWidth, int pHeight, float pX, float pY) {
        float x = Math.max(0, Math.min(pWidth - 1, pX));
        float y = Math.max(0, Math.min(pHeight - 1, pY));
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(pWidth - 1, x0 + 1), y1 = Math.min(pHeight - 1, y0 + 1);
        int top = mix(pSrc[y0 * pWidth + x0], pSrc[y0 * pWidth + x1], x - x0);
        int bottom = mix(pSrc[y1 * pWidth + x0], pSrc[y1 * pWidth + x1], x - x0);
        return mix(top, bottom, y - y0);
    }

    static int clamp(float pValue) {
        return pValue <= 0 ? 0 : pValue >= 255 ? 255 : Math.round(pValue);
    }
}
