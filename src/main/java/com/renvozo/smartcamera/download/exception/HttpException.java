package com.renvozo.smartcamera.download.exception;

/**
 * Why a download failed: the server's status, or the I/O error that stopped it.
 */
public class HttpException extends Exception {

    public HttpException(String pMessage) {
        super(pMessage);
    }

    /**
     * The cause is kept, so onFailure receivers still reach the I/O error.
     */
    public HttpException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
