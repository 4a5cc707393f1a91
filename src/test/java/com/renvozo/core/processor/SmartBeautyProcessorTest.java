/*
 * Calls smartBeauty under each scenario constant. SCENARIO_NONE returns true and keeps every
 * pixel, SCENARIO_SCENE changes a gradient, and SCENARIO_AUTO stretches a one-row grey ramp to the
 * full 0..255 range. SCENARIO_PERSON gets the face rectangles together with the points InterPoint
 * computed for them, and must change the image. The first three calls pass null for both faces and
 * points.
 */
package com.renvozo.core.processor;

import static com.renvozo.core.TestImages.gradient;
import static com.renvozo.core.TestImages.nativeBitmap;
import static com.renvozo.core.TestImages.pixels;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmartBeautyProcessorTest {

    @Test
    public void scenariosEnhanceAndNoneKeepsTheImage() {
        NativeBitmap source = nativeBitmap(gradient(16, 16));
        int[] original = pixels(source);

        NativeBitmap none = source.copy();
        // Reporting true here means the call succeeded without doing anything.
        assertTrue(SmartBeautyProcessor.smartBeauty(none, null, null, SmartBeautyProcessor.SCENARIO_NONE, 1f));
        assertArrayEquals(original, pixels(none));

        NativeBitmap scene = source.copy();
        assertTrue(SmartBeautyProcessor.smartBeauty(scene, null, null, SmartBeautyProcessor.SCENARIO_SCENE, 1f));
        assertFalse(Arrays.equals(original, pixels(scene)));

        // Auto stretches a dull grey range (100..140) to the full range.
        Bitmap dull = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            // Each channel runs from 100 at x = 0 to 100 + 600/15 = 140 at x = 15. For example, x
            // = 7 gives 118.
            dull.setPixel(x, 0, Color.rgb(100 + x * 40 / 15, 100 + x * 40 / 15, 100 + x * 40 / 15));
        }
        // The Bitmap overload is used here, so the result is read straight from dull.
        assertTrue(SmartBeautyProcessor.smartBeauty(dull, null, null, SmartBeautyProcessor.SCENARIO_AUTO, 1f));
        assertEquals(0, Color.red(dull.getPixel(0, 0)));
        // The darkest pixel must map to 0 and the brightest to 255.
        assertEquals(255, Color.red(dull.getPixel(15, 0)));
    }

    @Test
    public void personWithAFaceIsSlimmedAndBeautified() {
        NativeBitmap bitmap = nativeBitmap(gradient(40, 40));
        int[] original = pixels(bitmap);
        FaceData faces = new FaceData(new RectF[] { new RectF(0.3f, 0.3f, 0.7f, 0.7f) });
        InterPoint interPoint = new InterPoint();
        // The points are computed before the call and passed to smartBeauty together with the same
        // FaceData.
        interPoint.run(bitmap, faces);

        assertTrue(SmartBeautyProcessor.smartBeauty(bitmap, faces, interPoint, SmartBeautyProcessor.SCENARIO_PERSON, 1f));
        // Only a change is checked, not which pixels change.
        assertFalse(Arrays.equals(original, pixels(bitmap)));
    }
}
