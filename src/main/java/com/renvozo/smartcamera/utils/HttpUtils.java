package com.renvozo.smartcamera.utils;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.renvozo.smartcamera.download.http.HttpHandler;
import com.renvozo.smartcamera.download.http.callback.RequestCallBack;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads to files over HttpURLConnection, at most three at a time, each with its callbacks on
 * the main thread.
 */
public class HttpUtils {

    /**
     * Three fixed threads: a fourth download waits in the queue until one ends. Daemon threads do
     * not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable pRunnable) {
            Thread thread = new Thread(pRunnable, "HttpUtils-download");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Downloads pUrl to the file pTarget (its folders made as needed). pAutoResume continues a
     * file already there; pAutoRename (renaming after the server's file name) is not done: the file
     * is always pTarget. Throws IllegalArgumentException for a URL that is not http(s) or no
     * target.
     */
    public HttpHandler<File> download(String pUrl, String pTarget, boolean pAutoResume, boolean pAutoRename,
                                      RequestCallBack<File> pCallBack) {
        // Checked before anything starts, so a bad call throws here and the callback hears
        // nothing.
        if (!URLUtil.isNetworkUrl(pUrl) || TextUtils.isEmpty(pTarget) || pCallBack == null) {
            throw new IllegalArgumentException("download " + pUrl + " to " + pTarget);
        }
        HttpHandler<File> handler = new HttpHandler<File>(pUrl, pTarget, pAutoResume, pCallBack);
        handler.start(EXECUTOR);
        return handler;
    }
}
