package com.renvozo.smartcamera.download.http;

/**
 * What a finished request gives: for a download, the file written.
 */
public class ResponseInfo<T> {

    /**
     * For HttpHandler downloads this is always the target File.
     */
    public final T result;

    public ResponseInfo(T pResult) {
        result = pResult;
    }
}
