/*
 * Each public call wraps a URL, an optional upload file and a handler in a Request, registers it
 * under its Context in REQUESTS, posts onStart and hands it to a pool of daemon threads. The
 * worker runs the HTTP exchange and reads the whole answer as text. It then posts to the main
 * thread, which unregisters the Request and, unless it was cancelled, parses the answer and calls
 * onSuccess or onFailure, then onFinish. cancelRequest disconnects a context's Requests and sets
 * the flag that keeps late results from the handler.
 */
package com.renvozo.smartcamera.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.controller.CameraRespond;
import com.renvozo.smartcamera.network.http.JsonHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The app's requests off the camera protocol: the update information from the update server, and
 * the firmware upload to the camera. Each runs on a worker thread; its handler hears of it on the
 * main thread.
 */
public class NetWorkAPI {

    private static final String TAG = "NetWorkAPI";

    /**
     * The update server's base URL is this system property; with it unset, the update check fails.
     */
    private static final String UPDATE_URL_PROPERTY = "update.url";

    private static final String UPDATE_INFO_FILE = "/update.json";

    /**
     * A connect slower than 15 s, or 30 s of silence while reading, ends the request with a
     * SocketTimeoutException, which is delivered as the failure.
     */
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;

    /**
     * In a cached pool each request gets a thread, reused when one is idle, with no upper bound;
     * daemon threads do not keep the VM from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable pRunnable) {
            Thread thread = new Thread(pRunnable, "NetWorkAPI");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The requests still running, by the context that made them (for cancelRequest). */
    private static final Map<Context, List<Request>> REQUESTS = new WeakHashMap<Context, List<Request>>();

    /**
     * GET &lt;update.url&gt;/update.json: the app's (updatedata) and the firmware's (otadata)
     * latest versions.
     */
    public static void getStoreUpdateInfo(Context pContext, JsonHttpResponseHandler pHandler) {
        String base = System.getProperty(UPDATE_URL_PROPERTY);
        String url = null;
        if (base != null && base.length() > 0) {
            // One trailing slash is trimmed before the file name: bases x/api/ and x/api both give
            // x/api/update.json.
            url = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + UPDATE_INFO_FILE;
        }
        // An unset property still starts a Request with a null URL, so the handler gets onStart
        // and then the usual failure.
        start(pContext, new Request(url, null, pHandler));
    }

    /**
     * POSTs the firmware file pPath to the camera's /ctrl/upgrade as the request body
     * (application/octet-stream); the camera's JSON answer must carry code 0.
     * /ctrl/upgrade?action=run (CameraController.reqUpgrade) then runs it.
     */
    public static void postFwUpgrade(Context pContext, String pPath, JsonHttpResponseHandler pHandler) {
        start(pContext, new Request(CameraController.MEIGO_HOST + CameraController.URL_CTRL_UPGRADE,
                new File(pPath), pHandler));
    }

    /**
     * Stops the requests pContext made; their handlers hear nothing more.
     */
    public static void cancelRequest(Context pContext) {
        List<Request> requests;
        // The list is taken out under the lock and the Requests are cancelled outside it, so no
        // disconnect runs while the lock is held.
        synchronized (REQUESTS) {
            requests = REQUESTS.remove(pContext);
        }
        if (requests != null) {
            for (Request request : requests) {
                request.cancel();
            }
        }
    }

    private static void start(Context pContext, Request pRequest) {
        // A null context is allowed; the Request then runs untracked, and cancelRequest can't
        // reach it.
        if (pContext != null) {
            synchronized (REQUESTS) {
                List<Request> requests = REQUESTS.get(pContext);
                if (requests == null) {
                    requests = new ArrayList<Request>();
                    REQUESTS.put(pContext, requests);
                }
                requests.add(pRequest);
            }
            pRequest.mContext = pContext;
        }
        // onStart is posted to the main looper before the worker starts, and the result is posted
        // to the same looper later, so onStart comes before the outcome.
        pRequest.postStart();
        EXECUTOR.execute(pRequest);
    }

    /**
     * Runs on the main thread when a Request ends and drops a list once it is empty, so REQUESTS
     * keeps no empty entries.
     */
    private static void finished(Request pRequest) {
        if (pRequest.mContext != null) {
            synchronized (REQUESTS) {
                List<Request> requests = REQUESTS.get(pRequest.mContext);
                if (requests != null) {
                    requests.remove(pRequest);
                    if (requests.isEmpty()) {
                        REQUESTS.remove(pRequest.mContext);
                    }
                }
            }
        }
    }

    private static class Request implements Runnable {

        private final String mUrl;
        /** The file to upload; null for a GET. */
        private final File mUploadFile;
        private final JsonHttpResponseHandler mHandler;
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        private Context mContext = null;
        /**
         * Both fields are volatile because cancel may run on a thread other than the worker that
         * sets mConnection and the main thread that reads mCancelled.
         */
        private volatile boolean mCancelled = false;
        private volatile HttpURLConnection mConnection = null;

        Request(String pUrl, File pUploadFile, JsonHttpResponseHandler pHandler) {
            mUrl = pUrl;
            mUploadFile = pUploadFile;
            mHandler = pHandler;
        }

        /**
         * The flag drops any result not yet delivered, and the disconnect breaks an open
         * connection; a Request cancelled before its connection is stored runs to its end, with
         * only its result dropped.
         */
        void cancel() {
            mCancelled = true;
            HttpURLConnection connection = mConnection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        void postStart() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mCancelled) {
                        mHandler.onStart();
                    }
                }
            });
        }

        @Override
        public void run() {
            int statusCode = 0;
            String body = null;
            IOException error = null;
            HttpURLConnection connection = null;
            try {
                if (mUrl == null) {
                    throw new IOException("no update server: the system property " + UPDATE_URL_PROPERTY + " is not set");
                }
                connection = (HttpURLConnection) new URL(mUrl).openConnection();
                // Stored before connecting, so cancel can disconnect it while it connects, uploads
                // or reads.
                mConnection = connection;
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                // The body must be written before getResponseCode, which sends the request and
                // waits for the answer.
                if (mUploadFile != null) {
                    upload(connection);
                }
                statusCode = connection.getResponseCode();
                // For 4xx and 5xx the body comes from the error stream, which may be null; body
                // then stays null.
                InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = in == null ? null : readAll(in);
            } catch (IOException e) {
                error = e;
            } catch (RuntimeException e) {
                // A cancel's disconnect, made while this thread is inside getResponseCode, can
                // surface as a RuntimeException; the request still ends and leaves the running list.
                error = new IOException(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            Logger.i(TAG, mUrl + " -> " + statusCode + (error != null ? " " + error : ""));
            final int fStatusCode = statusCode;
            final String fBody = body;
            final IOException fError = error;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finished(Request.this);
                    // The flag is checked on the main thread at delivery time, so a cancel made at
                    // any point before this runnable runs silences the handler.
                    if (!mCancelled) {
                        deliver(fStatusCode, fBody, fError);
                    }
                }
            });
        }

        private void upload(HttpURLConnection pConnection) throws IOException {
            pConnection.setRequestMethod("POST");
            pConnection.setDoOutput(true);
            pConnection.setRequestProperty("Content-Type", "application/octet-stream");
            // Content-Length is the file size, and the file is streamed in 16 KB chunks instead of
            // being buffered whole; this must be set before getOutputStream.
            pConnection.setFixedLengthStreamingMode(mUploadFile.length());
            InputStream in = new FileInputStream(mUploadFile);
            try {
                OutputStream out = pConnection.getOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.close();
            } finally {
                in.close();
            }
        }

        /**
         * On the main thread: a 2xx JSON object answer (for the upload, one with code 0) is
         * success; anything else a failure, with the answer as JSON if it is JSON.
         */
        private void deliver(int pStatusCode, String pBody, IOException pError) {
            JSONObject json = null;
            JSONException parseError = null;
            if (pBody != null) {
                try {
                    Object value = new JSONTokener(pBody).nextValue();
                    if (value instanceof JSONObject) {
                        json = (JSONObject) value;
                    } else {
                        parseError = new JSONException("not a JSON object: " + pBody);
                    }
                } catch (JSONException e) {
                    parseError = e;
                }
            }
            // Success needs no transport error, a 2xx status, a body that parses to a JSON object
            // and, for an upload, CameraRespond.parseUploadResponseCode accepting the raw body.
            if (pError == null && pStatusCode / 100 == 2 && json != null
                    && (mUploadFile == null || CameraRespond.parseUploadResponseCode(pBody))) {
                mHandler.onSuccess(pStatusCode, json);
            } else {
                Throwable failure = pError;
                if (failure == null) {
                    // A parse error is the cause only for a 2xx answer; otherwise it is the
                    // status. For example, a 200 upload answer that fails the code check gives
                    // IOException "HTTP 200 from <url>".
                    failure = (pStatusCode / 100 == 2 && parseError != null)
                            ? parseError : new IOException("HTTP " + pStatusCode + " from " + mUrl);
                }
                if (json != null) {
                    mHandler.onFailure(failure, json);
                } else {
                    // Without JSON the handler gets the raw body, or the failure's message when
                    // there was no body at all.
                    mHandler.onFailure(failure, pBody != null ? pBody : failure.getMessage());
                }
            }
            mHandler.onFinish();
        }

        private static String readAll(InputStream pIn) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = pIn.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The bytes are decoded as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                pIn.close();
            }
        }
    }
}
