package com.renvozo.smartcamera.data.task;

import android.os.Handler;
import android.os.Looper;

import com.renvozo.smartcamera.controller.CameraInfo;
import com.renvozo.smartcamera.data.helper.DownloadManager;
import com.renvozo.smartcamera.data.helper.DownloadMediaImpl;
import com.renvozo.smartcamera.utils.ContextUtils;

/**
 * Reads the downloads table of the connected camera into DownloadManager once, off the main
 * thread, so the gallery can show what is already downloaded. Setting a listener starts the read
 * when the table has not been read yet; the listener hears of the end on the main thread.
 */
public class InitDownloadDBTask {

    public interface ReadDBListener {
        void onFinishReadDownloadDB();
    }

    /**
     * Created lazily, under the class lock in getInstance.
     */
    private static InitDownloadDBTask mInstance = null;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ReadDBListener mListener = null;

    /** Only touched on the main thread. */
    private boolean mReading = false;

    private InitDownloadDBTask() {
    }

    public static synchronized InitDownloadDBTask getInstance() {
        if (mInstance == null) {
            mInstance = new InitDownloadDBTask();
        }
        return mInstance;
    }

    public void setListener(ReadDBListener pListener) {
        // The listener is stored even when no read starts. When the table was already read, it is
        // never called.
        mListener = pListener;
        final DownloadManager manager = DownloadManager.getInstance(ContextUtils.getApplicationContext());
        // mReading keeps a second thread from starting while the first is still reading.
        if (manager.isEverQueryDB() || mReading) {
            return;
        }
        mReading = true;
        // The camera's MAC is read on the caller's thread, before the reading thread starts.
        final String cameraMac = CameraInfo.getCameraMac();
        new Thread(new Runnable() {
            @Override
            public void run() {
                manager.queryMediaInfos(DownloadMediaImpl.COLUMN_CAMERAMAC + " = ?", new String[]{cameraMac});
                // Marked only after the query, so a setListener during the read is stopped by
                // mReading instead.
                manager.setEverQueryDB(true);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread, the only thread that reads it.
                        mReading = false;
                        // Only the listener set last hears of the end.
                        if (mListener != null) {
                            mListener.onFinishReadDownloadDB();
                        }
                    }
                });
            }
        }, "InitDownloadDBTask").start();
    }
}
