package com.renvozo.smartcamera.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.utils.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves the edited bitmap off the UI thread as a new JPEG, IMG_yyyyMMdd_HHmmss.jpg, in the
 * edited-photos folder, and adds it to the media store so the local gallery lists it. The
 * source photo is left as it is.
 */
public class SaveCopyTask extends AsyncTask<Bitmap, Void, Uri> {

    public interface Callback {

        /**
         * The saved copy's media-store Uri (its file Uri if the store did not take it), or null
         * when nothing was saved.
         */
        void onComplete(Uri result);

        /**
         * The saved file's path, or null when nothing was saved.
         */
        void onComplete(String path);

        /**
         * Called after a successful save when the task was made to finish on saving.
         */
        void onFinish(String filePath);
    }

    /**
     * The quotes keep IMG literal; the rest is the date and time.
     */
    private static final String TIME_STAMP_NAME = "'IMG'_yyyyMMdd_HHmmss";

    private final Context context;

    private final Uri sourceUri;

    private final Callback callback;

    private final boolean finishOnSaved;

    private final String saveDirectory;

    private final String saveFileName;

    /**
     * Written in doInBackground and read in onPostExecute; stays null when nothing was saved.
     */
    private String savedPath;

    public SaveCopyTask(Context context, Uri sourceUri, Callback callback, boolean finishOnSaved) {
        // The application context, so the task does not hold the activity while it saves.
        this.context = context.getApplicationContext();
        this.sourceUri = sourceUri;
        this.callback = callback;
        this.finishOnSaved = finishOnSaved;
        saveDirectory = Environment.getExternalStorageDirectory().toString()
                + context.getString(R.string.edited_photo_bucket_name);
        // The name is fixed when the task is made, not when it runs.
        saveFileName = new SimpleDateFormat(TIME_STAMP_NAME).format(new Date(System.currentTimeMillis()));
    }

    @Override
    protected Uri doInBackground(Bitmap... params) {
        Bitmap bitmap = (params.length > 0) ? params[0] : null;
        File file = new BitmapUtils(context).saveBitmap(bitmap, saveDirectory, saveFileName,
                Bitmap.CompressFormat.JPEG);
        if (file == null) {
            return null;
        }
        savedPath = file.getAbsolutePath();
        Uri uri = CommonUtils.insertContent(context, sourceUri, file, saveFileName);
        // A file that was written always gives a non-null result, even when the media store did
        // not take it.
        return (uri != null) ? uri : Uri.fromFile(file);
    }

    @Override
    protected void onPostExecute(Uri result) {
        // Both onComplete callbacks run every time, with null after a failed save.
        callback.onComplete(result);
        callback.onComplete(savedPath);
        // result is only null when no file was written, so any saved file leads to onFinish.
        if (result != null && finishOnSaved) {
            callback.onFinish(savedPath);
        }
    }
}
