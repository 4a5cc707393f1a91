/*
 * Checks the image cache helpers on a 20×10 gradient. Writing a NativeBitmap to a cache file and
 * reading it back into a fresh bitmap of the same size must give identical pixels. Saving it as
 * JPEG must give a file that Android decodes at the same size.
 */
package com.renvozo.core.util;

import static com.renvozo.core.TestImages.gradient;
import static com.renvozo.core.TestImages.nativeBitmap;
import static com.renvozo.core.TestImages.pixels;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvozo.core.types.NativeBitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheUtilTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void cacheRoundTripsAndSaveWritesAJpeg() {
        NativeBitmap bitmap = nativeBitmap(gradient(20, 10));
        String cache = new File(mFolder.getRoot(), "image.cache").getPath();
        // The target is made at the source's size up front, because cache2image fills the bitmap
        // it is given and returns only a success flag.
        NativeBitmap restored = NativeBitmap.createBitmap(20, 10);

        assertTrue(CacheUtil.image2cache(bitmap, cache));
        assertTrue(CacheUtil.cache2image(cache, restored));
        assertArrayEquals(pixels(bitmap), pixels(restored));

        File jpeg = new File(mFolder.getRoot(), "image.jpg");
        assertTrue(CacheUtil.saveImageSD(bitmap, jpeg.getPath(), 90));
        // JPEG at quality 90 is lossy, so only the decoded width and height are compared, not the
        // pixels.
        Bitmap saved = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(20, saved.getWidth());
        assertEquals(10, saved.getHeight());
    }
}
