/*
 * Static helpers for Android bitmaps: they read image bounds and EXIF orientation from files,
 * decode images with a computed sample size, and crop, mask, scale, flip, rotate, convert and save
 * bitmaps. File loading runs in a fixed order: a bounds-only decode, then computeSampleSize to
 * choose inSampleSize, then the full decode, then getImageFileOrientation and
 * getBitmapByOrientation to apply EXIF orientation. Most transforms first check isAvailableBitmap
 * and return null for a missing or recycled source. Many take a release flag; when it is set, the
 * source is recycled through release, and the caller owns only the returned bitmap. There is no
 * shared mutable state; the only fields are the log tag and a decode pixel cap.
 */
package com.renvozo.smartcamera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class BitmapUtils {
    private static final String TAG = "BitmapUtil";
    /**
     *显示大图片时，原片最大的大小。如果超出，则缩小，避免OOM
     */
    private static final int MAX_DECODE_PICTURE_SIZE = 1920 * 1440;

    /**
     * Copies all pixels into one ARGB int array in row-major order with stride w, so pixel (x, y)
     * sits at index y * w + x; a 3×2 bitmap yields 6 ints. Returns null for an unusable bitmap or
     * when the array allocation runs out of memory.
     */
    public static int[] bitmap2Int(Bitmap bmp) {
        int[] intArray = null;
        if (isAvailableBitmap(bmp)) {
            try {
                // 取得当前图像的大小
                int w = bmp.getWidth(), h = bmp.getHeight();
                // 申请int数组
                intArray = new int[w * h];
                // 得到图像数据
                bmp.getPixels(intArray, 0, w, 0, 0, w, h);
            } catch (OutOfMemoryError lCatchedBug) {
                Log.e(TAG, "内存溢出，发生OOM了");
            }
        }
        return intArray;
    }

    /**
     * Compute the sample size as a function of minSideLength and maxNumOfPixels.
     * minSideLength is used to specify that minimal width or height of a bitmap. maxNumOfPixels is
     * used to specify the maximal size in pixels that is tolerable in terms of memory usage.
     * <p>
     * If both minSideLength and maxNumOfPixels is -1, then the returned sample size is 1. If
     * minSideLength is -1 but maxNumOfPixels is not, then the sample size is determined based on
     * maxNumOfPixels. If minSideLength is not -1, the sample size is determined based on
     * minSideLength, unless that is below the size required by maxNumOfPixels. If minSideLength
     * is -1, the upper bound of the sample size is 128. Similarly, if maxNumOfPixels is -1, the
     * lower bound of the sample size is 1.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength,
            int maxNumOfPixels) {
        // Reads the bounds left in options by an earlier inJustDecodeBounds decode, so the caller
        // must run that decode first.
        double w = options.outWidth;
        double h = options.outHeight;
        // The smallest factor that keeps w*h/factor² within maxNumOfPixels: a 4000×3000 image with
        // a limit of 2,073,600 gives ceil(sqrt(5.787)) = ceil(2.406) = 3.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h
                / maxNumOfPixels));
        // The largest factor that keeps both sides at least minSideLength, or 128 when no side
        // limit is given.
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Used by loadBitmapFromSDcard. Rounds the initial factor up to a power of two when it is 8 or
     * less, and up to a multiple of 8 otherwise. For example, 3 becomes 4, 5 becomes 8, 9 becomes
     * 16 and 13 becomes (13+7)/8*8 = 16.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength,
            int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
        if (initialSize <= 8) {
            // 向上取到2的幂
            int roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
            return roundedSize;
        }
        return (initialSize + 7) / 8 * 8;
    }

    /**
     * 对图片进行裁剪
     * @param srcBitmap 原始图片
     * @param x 裁剪位置起始点，距离x轴的距离
     * @param y 裁剪位置起始点，距离y轴的距离
     * @param width 要截取的宽
     * @param height 要截取的高
     * @return 裁剪后的图片
     */
    public static Bitmap cropBitmap(Bitmap srcBitmap, int x, int y, int width, int height) {
        return cropBitmap(srcBitmap, x, y, width, height, false);
    }

    /**
     * 对图片裁剪，可选是否释放掉原始的位图
     * @param srcBitmap 原始图片
     * @param x 裁剪位置起始点，距离x轴的距离
     * @param y 裁剪位置起始点，距离y轴的距离
     * @param width 要截取的宽
     * @param height 要截取的高
     * @param isNeedReleaseSrcBitmap true：需要释放原始图片；false：不需要释放原始图片
     * @return 裁剪后的图片
     */
    public static Bitmap cropBitmap(Bitmap srcBitmap, int x, int y, int width, int height,
            boolean isNeedReleaseSrcBitmap) {
        Bitmap lDstBitmap = null;
        if (!isAvailableBitmap(srcBitmap)) {
            return lDstBitmap;
        }
        try {
            int bmpWidth = srcBitmap.getWidth();
            // Clamps the crop to the right edge: on a 100-wide bitmap, x = 80 and width = 50 gives
            // width 20. When x is at or past the edge the width becomes 0, and the method returns
            // null just below.
            if (x + width > bmpWidth) {
                width = bmpWidth - x;
                width = width < 0 ? 0 : width;
            }
            int bmpHeight = srcBitmap.getHeight();
            if (y + height > bmpHeight) {
                height = bmpHeight - y;
                height = height < 0 ? 0 : height;
            }
            if (width == 0 || height == 0) {
                return null;
            }
            // The result keeps the source's config (ARGB_8888 when unknown) and density, so it
            // draws at the same physical size as the source.
            lDstBitmap =
                    Bitmap.createBitmap(width, height, getBitmapConfig(srcBitmap));
            lDstBitmap.setDensity(srcBitmap.getDensity());
            Canvas canvas = new Canvas(lDstBitmap);
            Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setAntiAlias(true);
            canvas.drawBitmap(srcBitmap, new Rect(x, y, x + width, y + height),
                    new Rect(0, 0, width, height), paint);
            // The source is recycled only after a successful draw; an OutOfMemoryError skips this,
            // so the source survives while the result may be null or only partly drawn.
            if (isNeedReleaseSrcBitmap) {
                release(srcBitmap);
            }
        } catch (OutOfMemoryError lCatchedBug) {
            lCatchedBug.printStackTrace();
        }
        return lDstBitmap;
    }

    /**
     * 以蒙板图为标准，裁剪原始图。
     * @param srcBitmap 原始图片
     * @param bitmapMask 蒙板图
     * @param isNeedReleaseSrcBitmap true：需要释放原始图片；false：不需要释放原始图片
     * @return 裁剪后的图片
     */
    public static Bitmap cropBitmapByMaskBitmap(Bitmap srcBitmap, Bitmap bitmapMask,
            boolean isNeedReleaseSrcBitmap) {
        // Both inputs must be usable; one missing or recycled bitmap returns null and nothing is
        // released.
        if (!BitmapUtils.isAvailableBitmap(srcBitmap) || !BitmapUtils
                .isAvailableBitmap(bitmapMask)) {
            return null;
        }
        Paint dstInPaint = new Paint();
        // DST_IN keeps the already drawn source pixels only where the mask has alpha, and scales
        // their alpha by the mask's alpha. Fully transparent mask pixels therefore clear the
        // source.
        dstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // ARGB_8888 is forced so the result has an alpha channel for the masked-out areas,
        // whatever the source's config.
        Bitmap dstBitmap =
                Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(srcBitmap, null,
                new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()), null);
        // The mask is drawn at its own size from the origin, not stretched to the source's size,
        // so the two bitmaps should match in size.
        canvas.drawBitmap(bitmapMask, null,
                new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight()), dstInPaint);
        // With the flag set, both the source and the mask are recycled, not just the source.
        if (isNeedReleaseSrcBitmap) {
            release(srcBitmap);
            release(bitmapMask);
        }
        return dstBitmap;
    }

    /**
     * 裁剪bitmap最小边为宽和高得到居中的正方形图
     *
     * @param source 需要裁剪的源图片
     * @param recycle 是否在裁剪完成后回收源图片
     * @return 裁剪好的bitmap
     */
    public static Bitmap cropCenterSquareByMinSide(Bitmap source, boolean recycle) {
        int bitmapWidth = source.getWidth();
        int bitmapHeight = source.getHeight();
        // A square source is returned as the same instance and is not recycled even when recycle
        // is true, so callers must not release the result separately from the source in that case.
        if (bitmapWidth != bitmapHeight) {
            int crop = Math.min(bitmapWidth, bitmapHeight);
            Bitmap output = Bitmap.createBitmap(crop, crop, getBitmapConfig(source));
            Canvas canvas = new Canvas(output);
            // Shifts the drawing by half the size difference so the centre is kept: a 400×300
            // source gives a 300×300 output and a translation of (-50, 0), which trims 50 px from
            // each side.
            canvas.translate((crop - bitmapWidth) / 2, (crop - bitmapHeight) / 2);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(source, 0, 0, paint);
            if (recycle) {
                source.recycle();
            }
            return output;
        }
        return source;
    }

    /**
     * drawable转bitmap
     *
     * @param drawable 需要被转换的drawable对象
     * @return 转换后的bitmap对象
     */
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        // The bitmap has the drawable's intrinsic size; drawables with no intrinsic size report
        // -1, which createBitmap cannot accept. A non-opaque drawable gets ARGB_8888 to keep its
        // alpha, and an opaque one gets the smaller RGB_565.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ?
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable renders into whatever bounds it had
        // before.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * bitmap水平翻转
     *
     * @param srcBitmap 需要被翻转的bitmap对象
     * @return 翻转后的bitmap对象
     */
    public static Bitmap flipHorizontal(Bitmap srcBitmap) {
        return flipHorizontal(srcBitmap, false);
    }

    /**
     * bitmap水平翻转可选择是否释放原始bitmap
     *
     * @param srcBitmap 需要被翻转的bitmap对象
     * @param isNeedReleaseSrcBitmap true：需要释放原始图片；false：不需要释放原始图片
     * @return 翻转后的bitmap对象
     */
    public static Bitmap flipHorizontal(Bitmap srcBitmap, boolean isNeedReleaseSrcBitmap) {
        Bitmap lResBitmap = null;
        if (!isAvailableBitmap(srcBitmap)) {
            return lResBitmap;
        }
        try {
            Matrix matrix = new Matrix();
            // A scale of -1 on x mirrors left to right; createBitmap applies the matrix and
            // filters the pixels because the last argument is true.
            matrix.preScale(-1, 1);
            lResBitmap = Bitmap
                    .createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(),
                            matrix, true);
        } catch (OutOfMemoryError lCatchedBug) {
            Log.e(TAG, "内存溢出，发生OOM了");
        }
        // The release runs after the try block, so with the flag set the source is recycled even
        // when an OutOfMemoryError left the result null.
        if (isNeedReleaseSrcBitmap) {
            release(srcBitmap);
        }
        return lResBitmap;
    }

    /**
     * bitmap垂直翻转
     *
     * @param srcBitmap 需要被翻转的bitmap对象
     * @return 翻转后的bitmap对象
     */
    public static Bitmap flipVertical(Bitmap srcBitmap) {
        return flipVertical(srcBitmap, false);
    }

    /**
     * bitmap垂直翻转可选择是否释放原始bitmap
     *
     * @param srcBitmap 需要被翻转的bitmap对象
     * @param isNeedReleaseSrcBitmap true：需要释放原始图片；false：不需要释放原始图片
     * @return 翻转后的bitmap对象
     */
    public static Bitmap flipVertical(Bitmap srcBitmap, boolean isNeedReleaseSrcBitmap) {
        Bitmap lResBitmap = null;
        if (!isAvailableBitmap(srcBitmap)) {
            return lResBitmap;
        }
        try {
            Matrix matrix = new Matrix();
            // A scale of -1 on y mirrors top to bottom; the release below follows the same rule as
            // in flipHorizontal.
            matrix.preScale(1, -1);
            lResBitmap = Bitmap
                    .createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(),
                            matrix, true);
        } catch (OutOfMemoryError lCatchedBug) {
            Log.e(TAG, "内存溢出，发生OOM了");
        }
        if (isNeedReleaseSrcBitmap) {
            release(srcBitmap);
        }
        return lResBitmap;
    }

    /**
     * 获取图片的宽高比
     *
     * @param imagePath 图片路径
     * @return 图片的宽高比
     */
    public static float getAspectRatio(String imagePath) {
        float lAspectRatio = 0;
        int lRealWidth;
        int lRealHeight;
        final BitmapFactory.Options lOptions = new BitmapFactory.Options();
        // Only the file header is read, so no pixel memory is used. A file that cannot be decoded
        // leaves the height at 0 or below, and the method returns 0 rather than dividing.
        lOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, lOptions);
        if (lOptions != null) {
            lRealWidth = lOptions.outWidth;
            lRealHeight = lOptions.outHeight;
            if (lRealHeight > 0) {
                lAspectRatio = (float) lRealWidth / lRealHeight;
            }
        }
        return lAspectRatio;
    }

    /**
     * Returns null when orientation is ORIENTATION_NORMAL, so callers such as loadBitmapFromSDcard
     * test for that case first. Otherwise the bitmap is rotated or mirrored to match the EXIF
     * value; ROTATE_90 on a 400×300 bitmap yields 300×400.
     */
    public static Bitmap getBitmapByOrientation(Bitmap resizedBitmap, int orientation,
            boolean isNeedReleaseResizedBitmap) {
        Bitmap lResBitmap = null;
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            Matrix lMatrix = new Matrix();

            // The pre* calls apply the most recently added operation to the points first. For
            // TRANSPOSE, the point is rotated by 90 and then mirrored horizontally. For
            // TRANSVERSE, the point is mirrored and then rotated by 90.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    lMatrix.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    lMatrix.preRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    lMatrix.preScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    lMatrix.preScale(-1, 1);
                    lMatrix.preRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    lMatrix.preRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    lMatrix.preRotate(90);
                    lMatrix.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    lMatrix.preRotate(270);
                    break;
                default:
                    break;
            }

            // Orientation values not listed above leave an identity matrix, and the bitmap is
            // copied without filtering.
            if (lMatrix.isIdentity()) {
                lResBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(),
                        resizedBitmap.getHeight(), null, false);
            } else {
                lResBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(),
                        resizedBitmap.getHeight(), lMatrix, true);
            }

            if (isNeedReleaseResizedBitmap && lResBitmap != resizedBitmap) {
                // Only happens if this is a copy
                resizedBitmap.recycle();
            }
        }
        return lResBitmap;
    }

    /*
     * 取源图的配置，无法获取时使用ARGB_8888
     */
    private static Bitmap.Config getBitmapConfig(Bitmap bitmap) {
        // getConfig can be null for some bitmap formats; falling back to ARGB_8888 keeps
        // createBitmap from receiving a null config.
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        return config;
    }

    /**
     * 获取使图片保持比例的缩放或者跟满目标尺寸的图片
     * Bitmap 不会被回收，需要自己手动释放
     *
     * @param srcBitmap 原始图片
     * @param dstWidth 展示图片的目标宽
     * @param dstHeight 展示图片的目标高
     * @param isFitXY true：图片完整显示在目标尺寸内；false：图片铺满目标尺寸
     * @param isNeedReleaseSrcBitmap true：需要释放原始图片；false：不需要释放原始图片
     * @return 缩放后的图片
     */
    public static Bitmap getBitmapFittingSize(Bitmap srcBitmap, float dstWidth, float dstHeight,
            boolean isFitXY, boolean isNeedReleaseSrcBitmap) {
        Bitmap lResBitmap = null;
        if (!isAvailableBitmap(srcBitmap)) {
            return lResBitmap;
        }
        float bmpWidth = srcBitmap.getWidth();
        float bmpHeight = srcBitmap.getHeight();
        try {
            // The flag is passed negated, so isFitXY true asks getScaleValue for the fit-inside
            // scale and false asks for the fill scale, matching this method's own parameter text.
            float scale = BitmapUtils.getScaleValue(dstWidth, dstHeight, bmpWidth, bmpHeight,
                    isFitXY ? false : true);
            // At a scale of exactly 1, a mutable ARGB_8888 copy is returned, so the result is
            // never the source itself, even when the release flag is false.
            if (scale == 1f) {
                lResBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                // Sizes are rounded up, so the scaled image never falls short of the target: 0.333
                // × 301 = 100.2 gives 101.
                lResBitmap = Bitmap
                        .createScaledBitmap(srcBitmap, (int) Math.ceil(scale * bmpWidth),
                                (int) Math.ceil(scale * bmpHeight), true);
            }
        } catch (OutOfMemoryError lCatchedBug) {

        }
        // As in the flips, the source is released even if an OutOfMemoryError left the result
        // null.
        if (isNeedReleaseSrcBitmap) {
            release(srcBitmap);
        }
        return lResBitmap;
    }

    /**
     * 获得位图的大小
     *
     * @param bmp bitmap对象
     * @return bitmap所占用的内存
     */
    public static int getBitmapSize(Bitmap bmp) {
        if (!BitmapUtils.isAvailableBitmap(bmp)) {
            return 0;
        }
        // Counts bytes as row stride × height; for a 100×50 ARGB_8888 bitmap that is 400 × 50 =
        // 20,000.
        return bmp.getRowBytes() * bmp.getHeight();
    }

    /**
     * 获得bitmap的宽高，不进行解码  lInts[0]：宽度 lInts[1]：高度
     *
     * @param path bitmap所在地址
     * @return lInts[0]：宽度
     * lInts[1]：高度
     */
    public static int[] getBitmapWidthAndHeightByPath(String path) {
        // Both entries start at -1, so a null path returns {-1, -1}.
        int[] lInts = new int[2];
        Arrays.fill(lInts, -1);
        if (path == null) {
            return lInts;
        }
        BitmapFactory.Options lOptions = new BitmapFactory.Options();
        lOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, lOptions);
        if (lOptions != null) {
            lInts[0] = lOptions.outWidth;
            lInts[1] = lOptions.outHeight;
        }
        return lInts;
    }

    public static int getImageFileOrientation(String imgPath) {
        int rotation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            // A file with no orientation tag gives null from getAttribute, and
            // Integer.parseInt(null) throws NumberFormatException. That is caught below, so the
            // result stays ORIENTATION_NORMAL. An unreadable file ends the same way through
            // IOException.
            rotation =
                    Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            if (rotation == ExifInterface.ORIENTATION_UNDEFINED) {
                rotation = ExifInterface.ORIENTATION_NORMAL;
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * 获取可展示图片的缩放值
     *
     * @param dstWidth 展示图片的目标宽
     * @param dstHeight 展示图片的目标高
     * @param bmpWidth 原始图片的宽
     * @param bmpHeight 原始图片的高
     * @param isFitXY true：图片铺满目标尺寸；false：图片完整显示在目标尺寸内
     * @return 缩放值
     */
    public static float getScaleValue(float dstWidth, float dstHeight, float bmpWidth,
            float bmpHeight, boolean isFitXY) {
        // Here isFitXY true returns the larger of the two scales, which covers the target, and
        // false returns the smaller, which fits inside it. For a 400×200 bitmap and a 100×100
        // target, 400·100 > 200·100, so true gives 100/200 = 0.5 (200×100) and false gives 100/400
        // = 0.25 (100×50).
        float lRet;
        if (isFitXY) {
            if (bmpWidth * dstHeight > bmpHeight * dstWidth) {
                lRet = dstHeight / bmpHeight;
            } else {
                lRet = dstWidth / bmpWidth;
            }
        } else {
            if (bmpWidth * dstHeight > bmpHeight * dstWidth) {
                lRet = dstWidth / bmpWidth;
            } else {
                lRet = dstHeight / bmpHeight;
            }
        }
        return lRet;
    }

    /**
     * 判断bitmap是否可用
     *
     * @param bmp bitmap对象
     * @return true:可用 false:不可用
     */
    public static boolean isAvailableBitmap(Bitmap bmp) {
        // A null or recycled bitmap counts as unusable; nearly every transform here checks this
        // first.
        return bmp != null && !bmp.isRecycled();
    }

    public static Bitmap loadBitmapFromSDcard(String pathOfImage) {
        // With every limit at -1, the computed sample size is 1, so the image is decoded at full
        // resolution.
        return loadBitmapFromSDcard(pathOfImage, -1, -1, -1);
    }

    public static Bitmap loadBitmapFromSDcard(String pathOfImage, int targetWidth,
            int tagetHeight) {
        // Limits only the decoded pixel count to targetWidth × tagetHeight; the aspect ratio is
        // kept and no minimum side is set.
        return loadBitmapFromSDcard(pathOfImage, -1, targetWidth * tagetHeight, -1);
    }

    /**
     * 先只读取图片的宽高，再按采样率解码图片，并按EXIF方向信息旋转或翻转。
     * sampleSize大于0时直接使用，否则由minSideLength和maxNumOfPixels计算。
     */
    private static Bitmap loadBitmapFromSDcard(String pathOfImage, int minSideLength,
            int maxNumOfPixels, int sampleSize) throws OutOfMemoryError {
        BitmapFactory.Options lOpt = new BitmapFactory.Options(); // 声明采样图片
        lOpt.inJustDecodeBounds = true; // 只获取图片原始大小
        // The first pass fills only outWidth and outHeight, which computeSampleSize reads.
        BitmapFactory.decodeFile(pathOfImage, lOpt);
        // Both public overloads pass -1 here, so the size is always computed from the limits.
        if (sampleSize > 0) {
            lOpt.inSampleSize = sampleSize;
        } else {
            // 计算采样大小
            lOpt.inSampleSize = BitmapUtils
                    .computeSampleSize(lOpt, minSideLength, maxNumOfPixels);
        }
        lOpt.inJustDecodeBounds = false; // 解码实际像素
        lOpt.inPurgeable = true;// 同时设置才会有效
        lOpt.inInputShareable = true;// 同时设置才会有效
        lOpt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap lTmpBitmap;
        // Only Exception is caught, so an OutOfMemoryError from the decode reaches the caller, as
        // the throws clause declares.
        try {
            lTmpBitmap = BitmapFactory.decodeFile(pathOfImage, lOpt);
        } catch (Exception e) {
            return null;
        }
        final int lOrientation = getImageFileOrientation(pathOfImage);
        Logger.i("GalleryItemActivity", "lOrientation : " + lOrientation);
        if (lOrientation == ExifInterface.ORIENTATION_NORMAL) {
            return lTmpBitmap;
        } else {
            // The true flag recycles the decoded bitmap once an oriented copy exists, so only the
            // returned bitmap holds memory.
            return getBitmapByOrientation(lTmpBitmap, lOrientation, true);
        }

    }

    /**
     * 释放掉bitmap所占用的内存
     *
     * @param srcBitmap 需要释放的bitmap
     */
    public static void release(Bitmap srcBitmap) {
        // Checking availability first makes repeated or null releases harmless; all release flags
        // in this class go through here.
        if (isAvailableBitmap(srcBitmap)) {
            srcBitmap.recycle();
        }
    }

    /**
     * 对bitmap诸位图进行放大或者缩小
     *
     * @param srcBitmap
     * @param width 返回位图的宽度
     * @param height 返回位图的高度
     * @param isNeedReleaseSrcBitmap true：需要释放原始图片；false：不需要释放原始图片
     * @return 缩放后的bitmap对象
     */
    public static Bitmap resizeBitmap(Bitmap srcBitmap, int width, int height,
            boolean isNeedReleaseSrcBitmap) {
        if (!isAvailableBitmap(srcBitmap)) {
            return null;
        }
        Bitmap lDstBitmap = null;
        try {
            // Stretches to exactly width × height without keeping the aspect ratio; the source
            // rectangle covers the whole bitmap.
            lDstBitmap =
                    Bitmap.createBitmap(width, height, getBitmapConfig(srcBitmap));
            Canvas canvas = new Canvas(lDstBitmap);
            Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(srcBitmap, new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()),
                    new Rect(0, 0, width, height), paint);
            // The release sits inside the try block, so an OutOfMemoryError keeps the source alive
            // and the method returns null or a partly drawn bitmap.
            if (isNeedReleaseSrcBitmap) {
                release(srcBitmap);
            }
        } catch (OutOfMemoryError lCatchedBug) {
            lCatchedBug.printStackTrace();
        }
        return lDstBitmap;
    }

    /**
     * 对bitmap诸位图按制定角度旋转，不释放源图
     *
     * @param srcBitmap 需要旋转的图片
     * @param degree 旋转的角度
     * @return 旋转后的图片
     */
    public static Bitmap rotateBitmapByDegree(Bitmap srcBitmap, float degree) {
        return rotateBitmapByDegree(srcBitmap, degree, false);
    }

    /**
     * 对bitmap诸位图按制定角度旋转，可选择是否自动释放掉源图
     *
     * @param srcBitmap 需要旋转的图片
     * @param degree 旋转的角度
     * @param isNeedReleaseSrcBitmap true：需要释放原始图片；false：不需要释放原始图片
     * @return 旋转后的图片
     */
    public static Bitmap rotateBitmapByDegree(Bitmap srcBitmap, float degree,
            boolean isNeedReleaseSrcBitmap) {
        Bitmap lResBitmap = null;
        if (!isAvailableBitmap(srcBitmap)) {
            return lResBitmap;
        }
        try {
            Matrix matrix = new Matrix();
            // postRotate turns about the origin; createBitmap then sizes the result to the rotated
            // bounds, so a 90-degree turn swaps width and height.
            matrix.postRotate(degree);
            lResBitmap = Bitmap
                    .createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(),
                            matrix, true);
        } catch (OutOfMemoryError lCatchedBug) {

        }
        // The source is released even when an OutOfMemoryError left the result null.
        if (isNeedReleaseSrcBitmap) {
            release(srcBitmap);
        }
        return lResBitmap;
    }

    /**
     * 把位图保存到本地sd卡
     *
     * @param bmp 需要保存的位图
     * @param file 本地完整的路径
     * @return 是否已经保存成功
     */
    public static boolean saveBitmap2SD(Bitmap bmp, String file, Bitmap.CompressFormat format) {
        boolean success = false;
        File file1 = new File(file);
        try {
            // createNewFile does nothing when the file already exists, and the stream below
            // truncates it. An IOException, such as one from a missing parent directory, returns
            // false.
            file1.createNewFile();
        } catch (IOException e1) {
            return success;
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file1);
        } catch (FileNotFoundException e) {
            return success;
        }
        // Quality 100 requests the best quality for lossy formats. The result counts as saved only
        // if compress succeeded and flush and close both completed.
        boolean lCompressed = bmp.compress(format, 100, fOut);
        try {
            fOut.flush();
            fOut.close();
            success = lCompressed;
        } catch (IOException e) {
            // If flush fails, the stream is still closed and any close error is ignored; success
            // stays false.
            try {
                fOut.close();
            } catch (IOException e2) {
            }
        }
        return success;
    }

    /**
     * 对bitmap诸位图进行指定比例的放大或者缩小
     *
     * @param srcBitmap
     * @param scale 返回位图与原图的放大比例
     * @param isNeedReleaseSrcBitmap true：需要释放原始图片；false：不需要释放原始图片
     * @return 缩放后的bitmap对象
     */
    public static Bitmap scaleBitmap(Bitmap srcBitmap, float scale,
            boolean isNeedReleaseSrcBitmap) {
        if (!isAvailableBitmap(srcBitmap)) {
            return null;
        }
        // Target sizes are rounded: 1000×750 at 0.5 gives 500×375. When rounding leaves the size
        // unchanged, the same instance is returned and nothing is released.
        int width = Math.round(srcBitmap.getWidth() * scale);
        int height = Math.round(srcBitmap.getHeight() * scale);
        if (width != srcBitmap.getWidth() || height != srcBitmap.getHeight()) {
            Bitmap lDstBitmap = null;
            try {
                lDstBitmap = Bitmap.createBitmap(width, height, getBitmapConfig(srcBitmap));
                Canvas canvas = new Canvas(lDstBitmap);
                // The canvas scale maps source coordinates onto the smaller or larger target, so
                // the whole source is drawn at the origin.
                canvas.scale(scale, scale);
                Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
                canvas.drawBitmap(srcBitmap, 0, 0, paint);
                if (isNeedReleaseSrcBitmap) {
                    release(srcBitmap);
                }
            } catch (OutOfMemoryError lCatchedBug) {
                lCatchedBug.printStackTrace();
            }
            // After an OutOfMemoryError this is null, so the method returns null while the source
            // stays alive.
            srcBitmap = lDstBitmap;
        }
        return srcBitmap;
    }

    /**
     * Checks a file path rather than a bitmap: it decodes only the bounds and reports true only
     * when both sides are positive.
     */
    public static boolean isAvailableBitmap(String imagePath) {
        boolean isAvalid = false;
        if (!TextUtils.isEmpty(imagePath)) {
            final BitmapFactory.Options lOptions = new BitmapFactory.Options();
            lOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, lOptions);
            if (lOptions.outHeight > 0 && lOptions.outWidth > 0) {
                isAvalid = true;
            }
        }
        return isAvalid;
    }

    /**
     * 根据dstWidth和dstHeight来缩放图片
     *
     * @param path 原图片路径
     * @param dstWidth 目标图的宽度
     * @param dstHeight 目标图的高度
     * @param isEqualRatio 是否保持原图的宽高比例缩放图片
     * @return 图片
     */
    public static Bitmap extractThumbNail(String path, int dstWidth, int dstHeight,
            boolean isEqualRatio) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outHeight <= 0 || options.outWidth <= 0) {
                return null;
            }
            double beX;
            double beY;
            options.inJustDecodeBounds = false;
            // beX and beY are the factors by which each side exceeds the target. For 4000×3000
            // into 400×400, beX = 10 and beY = 7.5.
            beY = options.outHeight * 1.0 / dstHeight;
            beX = options.outWidth * 1.0 / dstWidth;
            // Keeping the ratio uses the larger factor, truncated, so both sides fit (10 in the
            // example). Stretching uses the smaller factor (7) so neither side is undersampled
            // before the final resize.
            if (isEqualRatio) {
                options.inSampleSize = (int) (beY < beX ? beX : beY);
            } else {
                options.inSampleSize = (int) (beY > beX ? beX : beY);
            }
            if (options.inSampleSize <= 1) {
                options.inSampleSize = 1;
            }
            // The sample size grows one step at a time until outHeight × outWidth / inSampleSize
            // is within the cap. With 12,000,000 pixels and a sample size of 10, that is 1,200,000
            // and no step is needed. Note that this check divides by the sample size itself, not
            // its square.
            while (options.outHeight * options.outWidth / options.inSampleSize
                    > MAX_DECODE_PICTURE_SIZE) {
                options.inSampleSize++;
            }
            Log.d(TAG, "extractThumbNail: extract beX = " + beX + ", beY = " + beY + ",inSampleSize = "
                    + options.inSampleSize);
            bm = BitmapFactory.decodeFile(path, options);
            if (bm == null) {
                Log.e(TAG, "bitmap decode failed");
                return null;
            }

            int width;
            int height;
            // Keeping the ratio fixes the side with the larger factor at its target and scales the
            // other by the same factor; stretching uses the exact target size.
            if (isEqualRatio) {
                if (beX > beY) {
                    width = dstWidth;
                    height = (int) (options.outHeight / beX);
                } else {
                    width = (int) (options.outWidth / beY);
                    height = dstHeight;
                }
            } else {
                width = dstWidth;
                height = dstHeight;
            }
            Bitmap scale = Bitmap.createScaledBitmap(bm, width, height, true);
            // createScaledBitmap may return the input itself when no scaling is needed, so the
            // decoded bitmap is recycled only when a distinct copy came back.
            if (scale != null && scale != bm) {
                bm.recycle();
                bm = scale;
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decode bitmap failed: " + e.getMessage());
            if (bm != null) {
                bm.recycle();
            }
            // On an OutOfMemoryError, the method retries recursively at half the target size. Each
            // retry halves the target again, and a target side of 0 would make the factor
            // infinite.
            bm = extractThumbNail(path, dstWidth / 2, dstHeight / 2, isEqualRatio);
        }
        return bm;
    }

}
