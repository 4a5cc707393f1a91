/*
 * Runs simpleBeauty on a two-tone image covered in checker noise and compares row 8 before and
 * after. The noise step inside the dark half must shrink while the step between the halves stays
 * strong, and both null overloads must return false.
 */
package com.renvozo.core.processor;

import static com.renvozo.core.TestImages.nativeBitmap;
import static com.renvozo.core.TestImages.pixels;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvozo.core.types.NativeBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeautyProcessorTest {

    @Test
    public void simpleBeautySmoothsNoiseAndKeepsEdges() {
        // Left half dark, right half light, both with a fine +-8 checker noise.
        Bitmap image = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // For example, at row 8 column 3 the red is 60 - 8 = 52, and at column 4 it is 60
                // + 8 = 68, so before is -16.
                int v = (x < 8 ? 60 : 200) + ((x + y) % 2 == 0 ? 8 : -8);
                image.setPixel(x, y, Color.rgb(v, v - 20, v - 30));
            }
        }
        NativeBitmap bitmap = nativeBitmap(image);
        int before = Color.red(pixels(bitmap)[8 * 16 + 3]) - Color.red(pixels(bitmap)[8 * 16 + 4]);

        assertTrue(BeautyProcessor.simpleBeauty(bitmap, 1f));

        int[] after = pixels(bitmap);
        int noise = Color.red(after[8 * 16 + 3]) - Color.red(after[8 * 16 + 4]);
        // Column 8 is light and column 7 dark. They start 208 - 52 = 156 apart, and at least 101
        // of that must remain.
        int edge = Color.red(after[8 * 16 + 8]) - Color.red(after[8 * 16 + 7]);
        // With before at -16, the neighbouring pixels must end fewer than 8 apart.
        assertTrue("noise " + before + " -> " + noise, Math.abs(noise) < Math.abs(before) / 2);
        assertTrue("edge " + edge, edge > 100);
    }

    @Test
    public void noBitmapGivesFalse() {
        // The casts select each overload.
        assertFalse(BeautyProcessor.simpleBeauty((NativeBitmap) null, 1f));
        assertFalse(BeautyProcessor.simpleBeauty((Bitmap) null, 1f));
    }
}
