/*
 * Checks the two blend helpers on solid 8×8 images. alphaMix writes a weighted mix into its first
 * argument, and mixingWidthMask writes the effect into the destination where the mask is white.
 */
package com.renvozo.core.util;

import static com.renvozo.core.TestImages.nativeBitmap;
import static com.renvozo.core.TestImages.pixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvozo.core.types.NativeBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MixingUtilTest {

    private static NativeBitmap filled(int pColor) {
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(pColor);
        return nativeBitmap(image);
    }

    @Test
    public void alphaMixBlendsTheEffectOverTheOriginal() {
        NativeBitmap effect = filled(Color.RED);

        assertTrue(MixingUtil.alphaMix(effect, filled(Color.BLUE), 0.25f));

        // The weight 0.25 goes to the red effect over blue. Red is 255 × 0.25 = 63.75, rounded to
        // 64, and blue is 255 × 0.75 = 191.25, rounded to 191, giving (64, 0, 191).
        assertEquals(Color.rgb(64, 0, 191), pixels(effect)[0]);
    }

    @Test
    public void maskTakesTheEffectWhereWhiteOnly() {
        NativeBitmap dst = filled(Color.BLUE);
        Bitmap mask = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.BLACK);
        // Whitens columns 0 to 3 of every row; columns 4 to 7 stay black.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 4; x++) {
                mask.setPixel(x, y, Color.WHITE);
            }
        }

        assertTrue(MixingUtil.mixingWidthMask(filled(Color.RED), dst, mask, 1f));

        int[] mixed = pixels(dst);
        // Pixel 0 is x = 0 under white and takes the effect. Pixel 7 is x = 7 of the first row,
        // under black, and keeps the destination's blue.
        assertEquals(Color.RED, mixed[0]);
        assertEquals(Color.BLUE, mixed[7]);
    }
}
