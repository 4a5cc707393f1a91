/*
 * Queue of HTTP requests with a single worker. Callers on any thread append requests, and the
 * constructor starts a dedicated thread that runs the worker runnable. nextRequest hands out the
 * oldest pending request, and the queue's own monitor both guards the list and is what a thread
 * waits on while the list is empty. The cancel methods drop pending requests, and some of them
 * also tell the worker to cancel. destroy calls the worker's destroy and then wakes any thread
 * that is waiting.
 */
package com.renvozo.smartcamera.httplib;

import android.os.Handler;

import com.renvozo.smartcamera.utils.Logger;

import java.util.ArrayList;

/**
 * http请求队列
 */
public class HttpRequestQueue {

    private static final String TAG = "HttpRequestQueue";

    private ArrayList<HttpRequest> mRequestList = new ArrayList<HttpRequest>();

    /**
     * new Handler() binds to the Looper of the thread that builds the queue, so the queue must be
     * constructed on a thread that has a Looper.
     */
    Handler mHandler = new Handler();

    private HttpWorkerRunnable mHttpWorkerRunnable;
    private Thread mWorkThread;

    public HttpRequestQueue() {
        mHttpWorkerRunnable = new HttpWorkerRunnable(this);
        mWorkThread = new Thread(mHttpWorkerRunnable);
        mWorkThread.setName("http_request_queue");
        mWorkThread.start();
    }

    public void request(String url, int timeout, RequestListener requestListener) {
        HttpRequest newReq = new HttpRequest(url, timeout, requestListener);
        int size = 0;
        synchronized (this) {
            mRequestList.add(newReq);
            size = mRequestList.size();
        }

        // Notifies only when the list has just gone from empty to one item, because nextRequest
        // waits only on an empty list; with more items queued, the next call takes one without
        // waiting.
        if (size == 1) {
            notifyNewRequest();
        }

    }

    /**
     * 通过ip和端口号,初始化httprequest
     */
    public void initWithIp(String ip, int port) {
        synchronized (this) {
            mRequestList.clear();
        }
        mHttpWorkerRunnable.setIp(ip, port);
    }

    public void cancelAll() {
        synchronized (this) {
            mRequestList.clear();
        }
        mHttpWorkerRunnable.cancel();
    }

    /**
     * Drops pending requests but, unlike cancelAll, does not call the worker's cancel.
     */
    public void cancelAllWithoutCancelHttpRunnable() {
        synchronized (this) {
            mRequestList.clear();
        }
    }

    public void cancelSpecialRequest() {
        String md5Act = "?act=md5";
        String fileInfo = "?act=info";
        synchronized (this) {
            ArrayList<HttpRequest> tmpList = new ArrayList<HttpRequestQueue.HttpRequest>();
            for (HttpRequest req : mRequestList) {
                if (req == null) {
                    continue;
                }
                // Drops requests whose URL is null or ends in the info or md5 query. For example,
                // a URL ending in ?act=md5 is removed while one ending in a.jpg stays, and the
                // requests that are kept stay in their order.
                if (req.mUrl == null
                        || req.mUrl.endsWith(fileInfo) || req.mUrl.endsWith(md5Act)) {
                    continue;
                } else {
                    tmpList.add(req);
                }
            }
            Logger.i(TAG, "tempList size : " + tmpList.size() + ", mRequestList.size : "
                    + mRequestList.size());
            mRequestList.clear();
            mRequestList.addAll(tmpList);
        }
    }

    public void destroy() {
        mHttpWorkerRunnable.destroy();
        // Wakes a thread blocked in nextRequest's wait, so that it returns instead of sleeping
        // until a new request arrives.
        notifyNewRequest();
    }

    private void notifyNewRequest() {
        synchronized (this) {
            notify();
        }
    }

    /**
     * Removes and returns the head, so requests are served first-in-first-out. On an empty list it
     * waits, then returns null even if a request arrived in the meantime, so callers must treat
     * null as "ask again". An interrupt is printed and also yields null.
     */
    HttpRequest nextRequest() {
        HttpRequest retReqeust = null;
        synchronized (this) {
            if (mRequestList.size() > 0) {
                retReqeust = mRequestList.remove(0);
            } else {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return retReqeust;
    }

    /**
     * Holds one request's URL, its timeout in milliseconds and its listener; the other fields are
     * public slots that start at zero or null.
     */
    class HttpRequest {

        public RequestListener mRequestListener = null;
        public String mUrl = null;
        public int mTimeoutMs = 0;
        public long mStartTimeMillis = 0;
        public int mHttpCode = 0;
        public int mStatusCode = 0;
        public int mHeaderLen = 0;
        public byte[] mData = null;

        public HttpRequest(String url, int timeoutMs, RequestListener requestListener) {
            mUrl = url;
            mTimeoutMs = timeoutMs;
            mRequestListener = requestListener;
        }

        @Override
        public String toString() {
            return mUrl;
        }
    }

    /**
     * Called when a request finishes, with an error code, a status code and the response bytes.
     */
    public interface RequestListener {
        void OnRequestFinish(int error, int statusCode, byte[] data);
    }
}
