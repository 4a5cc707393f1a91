/*
 * Runs FilterProcessor.renderProc on a 16x16 gradient with effect ids 101 and 105 at full strength
 * and with 101 at strength 0. Both effects must change the image and differ from each other,
 * strength 0 must leave the pixels as they were, and the Bitmap overload must match the
 * NativeBitmap result.
 */
package com.renvozo.core.processor;

import static com.renvozo.core.TestImages.gradient;
import static com.renvozo.core.TestImages.nativeBitmap;
import static com.renvozo.core.TestImages.pixels;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilterProcessorTest {

    @Test
    public void eachEffectIdRecoloursAndStrengthZeroKeepsTheSource() {
        NativeBitmap source = nativeBitmap(gradient(16, 16));
        int[] original = pixels(source);
        NativeBitmap first = source.copy(), second = source.copy(), none = source.copy();

        assertTrue(FilterProcessor.renderProc(first, 101, 1f));
        assertTrue(FilterProcessor.renderProc(second, 105, 1f));
        assertTrue(FilterProcessor.renderProc(none, 101, 0f));

        assertFalse(Arrays.equals(original, pixels(first)));
        assertFalse(Arrays.equals(pixels(first), pixels(second)));
        // At strength 0 every pixel must equal the source.
        assertArrayEquals(original, pixels(none));

        // The Bitmap path renders the same effect.
        Bitmap bitmap = gradient(16, 16);
        assertTrue(FilterProcessor.renderProc(bitmap, 101, 1f));
        // gradient is deterministic, so a fresh 16x16 Bitmap rendered with id 101 must equal the
        // NativeBitmap result pixel for pixel.
        assertArrayEquals(pixels(first), pixels(bitmap));
    }
}
