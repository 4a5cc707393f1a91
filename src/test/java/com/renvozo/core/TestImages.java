/*
 * Builds fixed test images and reads them back. gradient paints a deterministic opaque Bitmap,
 * nativeBitmap copies a Bitmap into a new NativeBitmap of the same size, and pixels returns ARGB
 * values row by row.
 */
package com.renvozo.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvozo.core.types.NativeBitmap;

/** Images for the core tests. */
public final class TestImages {
    private TestImages() {
    }

    /** Opaque colour gradient: red grows to the right, green downwards. */
    public static Bitmap gradient(int pWidth, int pHeight) {
        Bitmap image = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < pHeight; y++) {
            for (int x = 0; x < pWidth; x++) {
                // Each channel stays within 40..209, so no value clips. For example, at width 16
                // the red at x = 15 is 40 + 2550/16 = 199.
                image.setPixel(x, y, Color.rgb(40 + x * 170 / pWidth, 40 + y * 170 / pHeight, 120));
            }
        }
        return image;
    }

    public static NativeBitmap nativeBitmap(Bitmap pImage) {
        NativeBitmap bitmap = NativeBitmap.createBitmap(pImage.getWidth(), pImage.getHeight());
        NativeBitmap.drawBitmap(pImage, bitmap);
        return bitmap;
    }

    public static int[] pixels(Bitmap pImage) {
        int[] pixels = new int[pImage.getWidth() * pImage.getHeight()];
        // The stride equals the width, so the pixel at (x, y) sits at index y * width + x, which
        // is how the tests index it.
        pImage.getPixels(pixels, 0, pImage.getWidth(), 0, 0, pImage.getWidth(), pImage.getHeight());
        return pixels;
    }

    public static int[] pixels(NativeBitmap pBitmap) {
        return pixels(pBitmap.getImage());
    }
}
