package com.renvozo.smartcamera.network.http;

import org.json.JSONObject;

/**
 * Callbacks of a JSON request made through NetWorkAPI, all on the main thread: onStart, then
 * onSuccess or one of the onFailure, then onFinish.
 */
public class JsonHttpResponseHandler {

    /**
     * Every callback does nothing here, so a caller overrides only the ones it needs.
     */
    public void onStart() {
    }

    /**
     * The server answered 2xx with a JSON object.
     */
    public void onSuccess(int statusCode, JSONObject response) {
    }

    /**
     * The request failed and the server's answer was a JSON object.
     */
    public void onFailure(Throwable e, JSONObject errorResponse) {
    }

    /**
     * The request failed with no JSON answer: content is the answer, or the error's message when
     * there was none.
     */
    public void onFailure(Throwable error, String content) {
    }

    /**
     * Runs last, after onSuccess or either onFailure.
     */
    public void onFinish() {
    }
}
