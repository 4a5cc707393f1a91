/*
 * Stands in for the native half of com.renvozo.core.util.CacheUtil (image cache and saving of the
 * native image-effects library): a Robolectric shadow of its native methods only, on real files.
 * The cache file holds the image unchanged: the int 0x4E424331 ("NBC1"), width, height, then
 * width * height ARGB ints, all big-endian. Loading a cache draws it into the given image, scaled
 * to that image's size. Saving to the card writes a JPEG at the given quality (clamped to 0..100).
 */
package com.renvozo.shadows;

import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.util.CacheUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@Implements(value = CacheUtil.class, isInAndroidSdk = false)
public class ShadowCacheUtil {
    private static final int MAGIC = 0x4E424331;

    @Implementation
    protected static boolean nativeImage2Cache(int bitmap_inst, String fullpath_filename) {
        Bitmap image = image(bitmap_inst);
        if (image == null) {
            return false;
        }
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        image.recycle();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fullpath_filename)))) {
            out.writeInt(MAGIC);
            out.writeInt(width);
            out.writeInt(height);
            for (int c : pixels) {
                out.writeInt(c);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean nativeSaveImage(int bitmap_inst, String fullpath_filename, int quality) {
        Bitmap image = image(bitmap_inst);
        if (image == null) {
            return false;
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(fullpath_filename))) {
            return image.compress(Bitmap.CompressFormat.JPEG, Math.max(0, Math.min(100, quality)), out);
        } catch (IOException e) {
            return false;
        } finally {
            image.recycle();
        }
    }

    @Implementation
    protected static boolean nativeCache2Image(String fullpath_filename, int bitmap_inst) {
        NativeBitmap bitmap = NativeBitmap.fromInstance(bitmap_inst);
        if (bitmap == null) {
            return false;
        }
        Bitmap image;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fullpath_filename)))) {
            if (in.readInt() != MAGIC) {
                return false;
            }
            int width = in.readInt(), height = in.readInt();
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = in.readInt();
            }
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            image.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IOException e) {
            return false;
        }
        NativeBitmap.drawBitmap(image, bitmap);
        image.recycle();
        return true;
    }

    private static Bitmap image(int pInstance) {
        NativeBitmap bitmap = NativeBitmap.fromInstance(pInstance);
        return bitmap == null ? null : bitmap.getImage();
    }
}
