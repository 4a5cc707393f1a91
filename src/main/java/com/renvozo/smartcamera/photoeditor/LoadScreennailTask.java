/*
 * Decodes a photo Uri into a bitmap on a background thread and hands it to the Callback on the UI
 * thread. doInBackground first reads only the image size, picks a power-of-two sample size,
 * decodes, then scales exactly so the long edge fits the limit. decode opens a fresh stream on
 * each pass, from a file path or through the content resolver. Any read failure becomes a null
 * result.
 */
package com.renvozo.smartcamera.photoeditor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the photo to edit off the UI thread, its long edge at most SystemConfig.MAX_IMAGE_SIZE.
 */
public class LoadScreennailTask extends AsyncTask<Uri, Void, Bitmap> {

    public interface Callback {

        /**
         * result is null when the photo could not be read.
         */
        void onComplete(Bitmap result);
    }

    private final Context context;

    private final Callback callback;

    public LoadScreennailTask(Context context, Callback callback) {
        // Only the application context is kept, so the task holds no reference to the caller's
        // Context; decode uses it for the content resolver.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        Uri uri = (params.length > 0) ? params[0] : null;
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass fills only outWidth and outHeight and decodes no pixels.
            options.inJustDecodeBounds = true;
            decode(uri, options);
            int longEdge = Math.max(options.outWidth, options.outHeight);
            // An image the decoder could not read leaves non-positive dimensions, giving a null
            // result.
            if (longEdge <= 0) {
                return null;
            }
            // Power-of-two sampling first, then an exact scale down to the limit.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // The loop stops while the sampled edge is still at least the limit. With a limit of
            // 1000 and a 4000 edge, it gives 2, then 4, and stops before 8 (500 < 1000), so the
            // decode is about 1000 and needs no rescale.
            while (longEdge / (options.inSampleSize * 2) >= SystemConfig.MAX_IMAGE_SIZE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(uri, options);
            if (bitmap == null) {
                return null;
            }
            float scale = (float) SystemConfig.MAX_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in;
        // A Uri with no scheme or the file scheme is read as a plain path.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // The stream is closed even when decoding throws.
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        callback.onComplete(result);
    }
}
