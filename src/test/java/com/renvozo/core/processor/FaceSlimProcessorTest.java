/*
 * Checks face slimming on a 40x40 gradient. The automatic path takes the points InterPoint
 * computes for a face rectangle, and the manual path pushes pixels from a start point towards an
 * end point. Both must change pixels near the centre but leave the far regions untouched, and a
 * null bitmap or an image without faces must give false.
 */
package com.renvozo.core.processor;

import static com.renvozo.core.TestImages.gradient;
import static com.renvozo.core.TestImages.nativeBitmap;
import static com.renvozo.core.TestImages.pixels;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FaceSlimProcessorTest {

    @Test
    public void autoSlimSqueezesTheFaceOnlyAndSkipsImagesWithoutFaces() {
        NativeBitmap bitmap = nativeBitmap(gradient(40, 40));
        int[] original = pixels(bitmap);
        InterPoint interPoint = new InterPoint();
        // InterPoint computes its points for one face rectangle, and autoSlimFace then uses them.
        interPoint.run(bitmap, new FaceData(new RectF[] { new RectF(0.3f, 0.3f, 0.7f, 0.7f) }));

        assertTrue(FaceSlimProcessor.autoSlimFace(bitmap, interPoint, 1f));
        int[] slim = pixels(bitmap);
        // Beside the face centre the colour comes from further out; the corners stay.
        assertNotEquals(original[20 * 40 + 14], slim[20 * 40 + 14]);
        assertTrue(original[0] == slim[0] && original[40 * 40 - 1] == slim[40 * 40 - 1]);

        InterPoint noFace = new InterPoint();
        noFace.run(bitmap, new FaceData(new RectF[0]));
        // With no face found, autoSlimFace reports false and the already slimmed pixels stay as
        // they are.
        assertFalse(FaceSlimProcessor.autoSlimFace(bitmap, noFace, 1f));
        assertArrayEquals(slim, pixels(bitmap));
    }

    @Test
    public void manualSlimPushesAroundTheStartPoint() {
        NativeBitmap bitmap = nativeBitmap(gradient(40, 40));
        int[] original = pixels(bitmap);

        assertTrue(FaceSlimProcessor.renderProc(bitmap, new PointF(0.5f, 0.5f), new PointF(0.6f, 0.5f), 0.2f, 1f));

        int[] pushed = pixels(bitmap);
        // The centre pixel at row 20 column 20 must change.
        assertNotEquals(original[20 * 40 + 20], pushed[20 * 40 + 20]);
        // The first 10 rows, 400 pixels, must stay identical, so the push does not reach the top
        // quarter.
        assertArrayEquals(Arrays.copyOf(original, 40 * 10), Arrays.copyOf(pushed, 40 * 10));
    }

    @Test
    public void facePointsOfNoBitmapGiveFalse() {
        // InterPoint.run reports false when it gets no bitmap.
        assertFalse(new InterPoint().run(null, new FaceData(new RectF[0])));
    }
}
