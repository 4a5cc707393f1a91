package com.renvozo.smartcamera.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bitmaps to image files.
 */
public class BitmapUtils {

    /**
     * Used for JPEG and WEBP; PNG is lossless and ignores it.
     */
    private static final int QUALITY = 95;

    /**
     * Writing a file needs no context; the constructor takes one for its callers.
     */
    public BitmapUtils(Context context) {
    }

    /**
     * Writes dirPath/fileName plus the format's extension (.jpg, .png or .webp), making the folder
     * if needed. Returns the file, or null when it could not be written.
     */
    public File saveBitmap(Bitmap bitmap, String dirPath, String fileName, Bitmap.CompressFormat format) {
        // Any format other than PNG or JPEG gets .webp.
        String extension = (format == Bitmap.CompressFormat.PNG) ? ".png"
                : (format == Bitmap.CompressFormat.JPEG) ? ".jpg" : ".webp";
        File file = new File(dirPath, fileName + extension);
        return write(bitmap, file, format) ? file : null;
    }

    /**
     * Writes a JPEG to exactly filePath, making its folder if needed.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String filePath) {
        return write(bitmap, new File(filePath), Bitmap.CompressFormat.JPEG);
    }

    private static boolean write(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        // A recycled bitmap cannot be compressed, so it counts as a failed write.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        File dir = file.getParentFile();
        // An existing folder is used as it is; a folder that cannot be made fails the write before
        // any file is opened.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A false result is returned as a failed write, but the file opened above is left in
            // place.
            return bitmap.compress(format, QUALITY, out);
        } catch (IOException e) {
            return false;
        }
    }
}
