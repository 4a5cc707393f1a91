package com.renvozo.core.types;

import android.graphics.Bitmap;

import com.renvozo.core.util.ImageLoader;

/**
 * Image the effects library works on: ARGB_8888 pixels (not premultiplied) held in Java memory.
 * The library's native calls know it by its handle, nativeInstance(), which is never 0;
 * fromInstance gives the image back from the handle until it is recycled.
 */
public class NativeBitmap {
    private static final InstanceTable<NativeBitmap> sInstances = new InstanceTable<NativeBitmap>();

    private final int mInstance;
    private final int mWidth;
    private final int mHeight;
    private int[] mPixels;

    private NativeBitmap(int pWidth, int pHeight) {
        mWidth = pWidth;
        mHeight = pHeight;
        // A new int array holds only zeros, which is transparent black.
        mPixels = new int[pWidth * pHeight];
        // The handle is taken last, once the pixel array exists.
        mInstance = sInstances.add(this);
    }

    /**
     * A new image of the given size, all pixels transparent black.
     */
    public static NativeBitmap createBitmap(int pWidth, int pHeight) {
        return new NativeBitmap(pWidth, pHeight);
    }

    /**
     * Decodes the image file at pPath; with pMaxSize above 0 its longer side is scaled down to at
     * most pMaxSize, keeping the aspect ratio. Returns null when the file does not decode.
     */
    public static NativeBitmap createBitmap(String pPath, int pMaxSize) {
        return fromImage(ImageLoader.loadImageSD(pPath, pMaxSize), pMaxSize);
    }

    /**
     * As createBitmap(String, int), for encoded image bytes.
     */
    public static NativeBitmap createBitmap(byte[] pData, int pMaxSize) {
        return fromImage(ImageLoader.loadBitmapByte(pData, pMaxSize), pMaxSize);
    }

    private static NativeBitmap fromImage(Bitmap pImage, int pMaxSize) {
        if (pImage == null) {
            return null;
        }
        // ImageLoader samples down by powers of two only, so the result may still be larger.
        int width = pImage.getWidth();
        int height = pImage.getHeight();
        int longer = Math.max(width, height);
        if (pMaxSize > 0 && longer > pMaxSize) {
            // Example: 3000x2000 with pMaxSize 1024 gives 1024x683 (2000*1024/3000 = 682.67,
            // rounded). Math.max keeps a very thin side at least 1 pixel.
            width = Math.max(1, Math.round((float) width * pMaxSize / longer));
            height = Math.max(1, Math.round((float) height * pMaxSize / longer));
        }
        NativeBitmap bitmap = new NativeBitmap(width, height);
        drawBitmap(pImage, bitmap);
        // The decoded image is freed once its pixels are copied; only the copy is returned.
        pImage.recycle();
        return bitmap;
    }

    /**
     * Draws pSrc over the whole of pDst, scaled to pDst's size; pDst's old pixels are replaced.
     */
    public static void drawBitmap(Bitmap pSrc, NativeBitmap pDst) {
        if (pDst.mPixels == null) {
            // A recycled destination is left as it is.
            return;
        }
        Bitmap scaled = pSrc;
        if (pSrc.getWidth() != pDst.mWidth || pSrc.getHeight() != pDst.mHeight) {
            scaled = Bitmap.createScaledBitmap(pSrc, pDst.mWidth, pDst.mHeight, true);
        }
        // getPixels gives colours that are not premultiplied, as this class stores them; the
        // stride is the width, so rows are packed with no gaps.
        scaled.getPixels(pDst.mPixels, 0, pDst.mWidth, 0, 0, pDst.mWidth, pDst.mHeight);
        // Only the temporary scaled image is freed; the caller's pSrc is left alone.
        if (scaled != pSrc) {
            scaled.recycle();
        }
    }

    /**
     * A new image with the same pixels; null once this one is recycled.
     */
    public NativeBitmap copy() {
        if (mPixels == null) {
            return null;
        }
        NativeBitmap bitmap = new NativeBitmap(mWidth, mHeight);
        System.arraycopy(mPixels, 0, bitmap.mPixels, 0, mPixels.length);
        return bitmap;
    }

    /**
     * Frees the pixels and the handle. Later getImage and copy calls return null.
     */
    public void recycle() {
        // Width and height still answer after this; only the pixels and the handle go.
        mPixels = null;
        sInstances.remove(mInstance);
    }

    /**
     * The pixels as a new mutable Bitmap; null once recycled.
     */
    public Bitmap getImage() {
        if (mPixels == null) {
            return null;
        }
        Bitmap image = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        image.setPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
        return image;
    }

    /**
     * The pixels scaled to pWidth x pHeight as a new Bitmap; null once recycled.
     */
    public Bitmap getImage(int pWidth, int pHeight) {
        Bitmap image = getImage();
        if (image == null || (pWidth == mWidth && pHeight == mHeight)) {
            return image;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(image, pWidth, pHeight, true);
        // The full-size image was only a step toward the scaled one.
        image.recycle();
        return scaled;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int nativeInstance() {
        return mInstance;
    }

    /**
     * The image a handle from nativeInstance() stands for; null if it was recycled or collected.
     */
    public static NativeBitmap fromInstance(int pInstance) {
        return sInstances.get(pInstance);
    }
}
