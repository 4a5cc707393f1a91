package com.renvozo.smartcamera.download.http.callback;

import com.renvozo.smartcamera.download.exception.HttpException;
import com.renvozo.smartcamera.download.http.ResponseInfo;

/**
 * Callbacks of a request, all on the main thread: onStart first, onLoading while data comes (only
 * when the total size is known), then exactly one of onSuccess, onFailure or onCancelled.
 */
public abstract class RequestCallBack<T> {

    public void onStart() {
    }

    /**
     * isUploading is always false from HttpHandler. When resuming, current includes the bytes
     * already on disk, so it starts above zero.
     */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    public void onCancelled() {
    }
}
