package com.renvozo.smartcamera.download.http;

import android.os.Handler;
import android.os.Looper;

import com.renvozo.smartcamera.download.exception.HttpException;
import com.renvozo.smartcamera.download.http.callback.RequestCallBack;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One download of a URL to a file, run on a worker thread (HttpUtils starts it). Its callbacks
 * reach the main thread; cancel stops the transfer and gives onCancelled.
 */
public class HttpHandler<T> implements Runnable {

    /**
     * Applies to connecting and to each read separately, not to the whole transfer.
     */
    private static final int TIMEOUT_MS = 15 * 1000;

    /** onLoading comes at most this often, and once more when the file is complete. */
    private static final long LOADING_INTERVAL_NS = 100L * 1000 * 1000;

    private final String mUrl;
    private final String mTarget;
    private final boolean mAutoResume;
    private final RequestCallBack<T> mCallBack;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean mCancelled = false;
    /**
     * Volatile so that cancel, called on another thread, sees the connection the worker opened.
     */
    private volatile HttpURLConnection mConnection = null;

    /** Set when onSuccess, onFailure or onCancelled has been handed to the main thread. */
    private final AtomicBoolean mFinished = new AtomicBoolean(false);

    /**
     * pAutoResume: a file already at pTarget is continued (a Range request); a server that sends
     * the whole file again has it written from the start.
     */
    public HttpHandler(String pUrl, String pTarget, boolean pAutoResume, RequestCallBack<T> pCallBack) {
        mUrl = pUrl;
        mTarget = pTarget;
        mAutoResume = pAutoResume;
        mCallBack = pCallBack;
    }

    public boolean supportCancel() {
        // Cancel takes effect at every stage: before the run, while waiting for the response and
        // in the middle of the transfer.
        return true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void cancel() {
        mCancelled = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            // Breaks a read in progress on the worker, which then reports onCancelled.
            connection.disconnect();
        }
    }

    /**
     * Hands onStart to the main thread, then the download to pExecutor.
     */
    public void start(Executor pExecutor) {
        // Posted before the worker starts, so onStart reaches the main thread ahead of every
        // callback the worker posts.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallBack.onStart();
            }
        });
        pExecutor.execute(this);
    }

    @Override
    public void run() {
        // Cancelled before the executor ran this, so no connection is opened.
        if (mCancelled) {
            postCancelled();
            return;
        }
        File file = new File(mTarget);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Taken before connecting. A directory at the target counts as nothing to resume.
            long have = (mAutoResume && file.isFile()) ? file.length() : 0;
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            mConnection = connection;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            // A cancel made while waiting for the response ends here, before any byte is written.
            if (mCancelled) {
                postCancelled();
                return;
            }
            if (code == 416 && have > 0) {
                // Nothing left to fetch: the file is already whole.
                postSuccess(file);
                return;
            }
            // 206 is accepted only after a Range request. A 200 rewrites the file from byte 0,
            // because append is then false.
            boolean append = (code == HttpURLConnection.HTTP_PARTIAL && have > 0);
            if (code != HttpURLConnection.HTTP_OK && !append) {
                String message = connection.getResponseMessage();
                postFailure(new HttpException(code + " " + message), message);
                return;
            }
            long start = append ? have : 0;
            long length = connection.getContentLengthLong();
            // Content-Length counts only the bytes sent: 4,000 on disk plus 6,000 sent gives a
            // total of 10,000. An unknown length (-1) gives -1, which means no onLoading and no
            // size check.
            long total = length >= 0 ? start + length : -1;

            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // If the folder cannot be made, the FileOutputStream below throws and onFailure
                // follows.
                parent.mkdirs();
            }
            in = connection.getInputStream();
            if (mCancelled) {
                postCancelled();
                return;
            }
            // Opened only after the response is accepted, so a refused or 416 reply leaves an
            // existing file as it was.
            out = new FileOutputStream(file, append);
            byte[] buffer = new byte[16 * 1024];
            long current = start;
            long lastLoading = 0;
            int count;
            // Checked before each read, so a cancel stops the loop after at most one more 16 KiB
            // buffer.
            while (!mCancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                current += count;
                long now = System.nanoTime();
                if (total > 0 && now - lastLoading >= LOADING_INTERVAL_NS) {
                    lastLoading = now;
                    postLoading(total, current);
                }
            }
            // Closed before the size check and onSuccess, so all bytes are on disk. Nulled so that
            // finally does not close it again.
            out.close();
            out = null;
            if (mCancelled) {
                postCancelled();
                return;
            }
            // A stream that ended before the announced size is reported as a failure, not as
            // success.
            if (total >= 0 && current != total) {
                postFailure(new HttpException("incomplete: " + current + " of " + total + " bytes"), "incomplete");
                return;
            }
            if (total > 0) {
                postLoading(total, current);
            }
            postSuccess(file);
        } catch (IOException | RuntimeException e) {
            // A cancel's disconnect, made while the worker is inside getResponseCode, can also
            // surface here as a RuntimeException; either way the caller still hears how it ended.
            if (mCancelled) {
                postCancelled();
            } else {
                postFailure(new HttpException(String.valueOf(e), e), e.getMessage());
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postLoading(final long pTotal, final long pCurrent) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Progress queued before a cancel is dropped.
                if (!mCancelled) {
                    mCallBack.onLoading(pTotal, pCurrent, false);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void postSuccess(final File pFile) {
        // Only the first of success, failure or cancel is posted; later ones are ignored.
        if (mFinished.compareAndSet(false, true)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCancelled) {
                        // cancel came after the last byte but before this reached the main thread.
                        mCallBack.onCancelled();
                    } else {
                        // The result is the File itself, so T is expected to be File.
                        mCallBack.onSuccess(new ResponseInfo<T>((T) pFile));
                    }
                }
            });
        }
    }

    private void postFailure(final HttpException pError, final String pMessage) {
        if (mFinished.compareAndSet(false, true)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCancelled) {
                        mCallBack.onCancelled();
                    } else {
                        mCallBack.onFailure(pError, pMessage);
                    }
                }
            });
        }
    }

    private void postCancelled() {
        if (mFinished.compareAndSet(false, true)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallBack.onCancelled();
                }
            });
        }
    }

    private static void closeQuietly(Closeable pCloseable) {
        if (pCloseable != null) {
            try {
                pCloseable.close();
            } catch (IOException e) {
                // nothing more to do with a stream being dropped
            }
        }
    }
}
