package com.renvozo.smartcamera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.renvozo.smartcamera.R;

import java.io.IOException;

/**
 * Decodes local pictures and video frames sampled down to the screen, turned by their EXIF
 * orientation, and scales bitmaps for thumbnails.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    private static ImageUtils mInstance = null;

    private ImageUtils() {
    }

    /**
     * pContext is not used; one instance is shared.
     */
    public static synchronized ImageUtils getInstance(Context pContext) {
        if (mInstance == null) {
            mInstance = new ImageUtils();
        }
        return mInstance;
    }

    /**
     * Shows the picture file pPath in pImageView, sampled to the screen size.
     */
    public void loadLocalImage(Context pContext, ImageView pImageView, String pPath) {
        // Sampled to the screen's size in pixels, not the view's.
        DisplayMetrics dm = pContext.getResources().getDisplayMetrics();
        pImageView.setImageBitmap(decodeSampledBitmap(pPath, dm.widthPixels, dm.heightPixels));
    }

    /**
     * Shows a video's picture in pImageView: pPath is its thumbnail picture, or the video file
     * itself, whose first frame is then taken.
     */
    public void loadLocalVideoImage(Context pContext, ImageView pImageView, String pPath) {
        DisplayMetrics dm = pContext.getResources().getDisplayMetrics();
        // A picture decodes directly; anything BitmapFactory can't read is tried as a video.
        Bitmap bitmap = decodeSampledBitmap(pPath, dm.widthPixels, dm.heightPixels);
        if (bitmap == null) {
            // If both fail, the view is set to null and shows nothing.
            bitmap = videoFrame(pPath);
        }
        pImageView.setImageBitmap(bitmap);
    }

    /**
     * Decodes a video's thumbnail picture sampled to about pReqWidth pixels wide.
     */
    public static Bitmap decodeSampledBitmapFromVideoFile(String pPath, int pReqWidth) {
        // Height 0 puts no limit on the height, so only the width decides the sample.
        return decodeSampledBitmap(pPath, pReqWidth, 0);
    }

    /**
     * The centre of pBitmap in the proportions of the filter preview, scaled to its size.
     */
    public static Bitmap getPropThumnail(Context pContext, Bitmap pBitmap) {
        int w = pContext.getResources().getDimensionPixelOffset(R.dimen.photo_editor_effects_sample_image_width);
        int h = pContext.getResources().getDimensionPixelSize(R.dimen.photo_editor_effects_sample_image_height);
        int srcW = pBitmap.getWidth();
        int srcH = pBitmap.getHeight();
        int cropW = srcW;
        int cropH = srcH;
        // Compares proportions by cross-multiplying in long, so large sizes can't overflow.
        // Example: 1920x1080 for a 100x100 target crops to 1080 wide, 420 pixels in from the left;
        // 4000x3000 for 200x100 crops to 2000 high, 500 pixels down.
        if ((long) srcW * h > (long) srcH * w) {
            cropW = Math.max(1, (int) ((long) srcH * w / h));
        } else {
            cropH = Math.max(1, (int) ((long) srcW * h / w));
        }
        // When the proportions already match, the crop is the whole bitmap and createBitmap may
        // hand back pBitmap itself.
        Bitmap cropped = Bitmap.createBitmap(pBitmap, (srcW - cropW) / 2, (srcH - cropH) / 2, cropW, cropH);
        Bitmap thumb = zoomImage(cropped, w, h);
        // Only the intermediate is recycled: pBitmap belongs to the caller, and the crop is kept
        // if zoomImage returned it unchanged.
        if (cropped != pBitmap && cropped != thumb) {
            cropped.recycle();
        }
        return thumb;
    }

    public static Bitmap zoomImage(Bitmap pImage, int pWidth, int pHeight) {
        // Returns pImage itself when the size already matches, so a caller must not recycle the
        // input assuming a new bitmap came back.
        if (pImage.getWidth() == pWidth && pImage.getHeight() == pHeight) {
            return pImage;
        }
        return Bitmap.createScaledBitmap(pImage, pWidth, pHeight, true);
    }

    /**
     * Decodes pPath with the largest power-of-two sample that keeps it at least pReqWidth wide and
     * pReqHeight high (0: no limit on that side), turned upright by its EXIF orientation. Null when
     * pPath is no picture.
     */
    private static Bitmap decodeSampledBitmap(String pPath, int pReqWidth, int pReqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pPath, options);
        // Unreadable file or no picture: the size stays non-positive.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Example: 4000 wide with pReqWidth 300 goes 2, 4, 8, then stops as 4000/16 = 250 < 300,
        // giving 500 wide. The third condition ends the loop when both limits are 0, which decodes
        // full size. Sides are taken as stored, before the EXIF turn below.
        while ((pReqWidth <= 0 || options.outWidth / (sample * 2) >= pReqWidth)
                && (pReqHeight <= 0 || options.outHeight / (sample * 2) >= pReqHeight)
                && (pReqWidth > 0 || pReqHeight > 0)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(pPath, options);
        if (bitmap == null) {
            return null;
        }
        int angle = exifAngle(pPath);
        if (angle == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering smooths the turned pixels; the unturned bitmap is recycled unless createBitmap
        // returned it.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Mirrored and other orientations give 0, and so does a file whose EXIF can't be read: the
     * picture is shown as decoded.
     */
    private static int exifAngle(String pPath) {
        try {
            int orientation = new ExifInterface(pPath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Frame at time 0 of the video, or null when the file has none.
     */
    private static Bitmap videoFrame(String pPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(pPath);
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            Logger.w(TAG, "no frame in " + pPath + ": " + e);
            return null;
        } finally {
            // release has its own try, so a failure there can't replace the frame or null already
            // being returned.
            try {
                retriever.release();
            } catch (IOException e) {
                Logger.w(TAG, "release: " + e);
            }
        }
    }
}
