/*
 * Numeric HTTP error codes with two lookups: an English message, and an Android string resource id
 * for showing the error to the user. Both tables are static sparse arrays, filled once when the
 * class loads. getMsg and getMsgResId do no more than look a code up in them. The tables cover
 * different codes, so a code may have both entries, only a resource id, or neither.
 */
package com.renvozo.smartcamera.httplib;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.renvozo.smartcamera.R;

/**
 * 处理异常错误码
 */
public class HttpError {
    /**
     * OK is in neither table, so getMsg(OK) returns null and getMsgResId(OK) returns 0.
     */
    public static final int OK = 0;
    public static final int INVALID_URL = 1;// URL非法
    public static final int CONNECT_TIMEOUT = 2;// 链接超时
    public static final int READ_TIMEOUT = 3;// 读取超时
    public static final int INVALID_RESPOND_HEADER = 4;// 回复中的Head中参数非法
    public static final int MAX_HTTP_BODY_LENGTH = 5;
    public static final int HTTP_REQUEST_TIMEOUT = 6;
    /**
     * CONNECTION_CLOSED is in neither lookup table.
     */
    public static final int CONNECTION_CLOSED = 7;
    /**
     * SDCARD_EJECTED has a resource id but no English message.
     */
    public static final int SDCARD_EJECTED = 8;
    public static final int NO_ROUTE_TO_HOST = 10;
    public static final int SERVER_REFUSED = 11;

    public static final int UNKNOWN_ERROR = 21;
    public static final int PERMISSION_DENIED = 22;
    public static final int SOCKET_ERROR = 23;
    /**
     * 错误码对应的描述
     */
    private static SparseArray<String> sErrorMsg = new SparseArray<String>();

    /**
     * 错误码对应的描述资源id
     */
    private static SparseIntArray sErrorMsgResID = null;

    /***********描述**************/
    public static final String MSG_INVALID_URL = "Invalid Request URL";
    public static final String MSG_CONNECT_TIMEOUT = "Connect Timeout";
    public static final String MSG_READ_TIMEOUT = "Read Timeout";
    public static final String MSG_INVALID_RESPOND_HEADER = "Invalid Respond Header";
    public static final String MSG_MAX_HTTP_BODY_LENGTH = "Max Http body length";
    public static final String MSG_HTTP_REQUEST_TIMEOUT = "HTTP Request Timeout";
    public static final String MSG_INVALID_RESPOND_CONTENT_LENGTH = "Invalid Respond Content-Length";
    /**
     * The SOCKET_ERROR message describes a lost Wi-Fi link, the same as its resource string
     * http_msg_wifi_error.
     */
    public static final String MSG_SOCKET_ERROR = "wifi disconnected";// 套接字错误
    public static final String MSG_UNKONWN_ERROR = "unkonwn error";// 未知错误
    public static final String MSG_PERMISSION_DENIED = "Permission denied";// 权限错误
    public static final String MSG_SERVER_REFUSED = "server refused!";
    public static final String MSG_NO_ROUTE_TO_HOST = "no route to host!";

    static {
        // The MSG_ strings are compile-time constants, so their values are already fixed here even
        // though they are declared after sErrorMsg. sErrorMsg itself is created by its initializer
        // before this block runs, because static initializers run in source order.
        sErrorMsg.put(INVALID_URL, MSG_INVALID_URL);
        sErrorMsg.put(CONNECT_TIMEOUT, MSG_CONNECT_TIMEOUT);
        sErrorMsg.put(READ_TIMEOUT, MSG_READ_TIMEOUT);
        sErrorMsg.put(INVALID_RESPOND_HEADER, MSG_INVALID_RESPOND_HEADER);
        sErrorMsg.put(MAX_HTTP_BODY_LENGTH, MSG_MAX_HTTP_BODY_LENGTH);
        sErrorMsg.put(HTTP_REQUEST_TIMEOUT, MSG_HTTP_REQUEST_TIMEOUT);
        sErrorMsg.put(NO_ROUTE_TO_HOST,MSG_NO_ROUTE_TO_HOST);
        sErrorMsg.put(SERVER_REFUSED, MSG_SERVER_REFUSED);

        sErrorMsg.put(UNKNOWN_ERROR, MSG_UNKONWN_ERROR);
        sErrorMsg.put(SOCKET_ERROR, MSG_SOCKET_ERROR);
        sErrorMsg.put(PERMISSION_DENIED,MSG_PERMISSION_DENIED);
    }

    static {
        // sErrorMsgResID is declared as null and becomes usable only once this block runs at class
        // load.
        sErrorMsgResID = new SparseIntArray();

        sErrorMsgResID.put(INVALID_URL, R.string.http_msg_invalid_url);
        sErrorMsgResID.put(CONNECT_TIMEOUT, R.string.http_msg_connect_timeout);
        sErrorMsgResID.put(READ_TIMEOUT, R.string.http_msg_read_timeout);
        sErrorMsgResID.put(INVALID_RESPOND_HEADER,
                R.string.http_msg_invalid_rsp_header);
        sErrorMsgResID.put(MAX_HTTP_BODY_LENGTH,
                R.string.http_msg_max_http_body_len);
        sErrorMsgResID.put(HTTP_REQUEST_TIMEOUT,
                R.string.http_msg_request_timeout);

        sErrorMsgResID.put(SDCARD_EJECTED, R.string.http_msg_sdcard_ejected);
        sErrorMsgResID.put(NO_ROUTE_TO_HOST,R.string.http_msg_no_route_to_host);
        sErrorMsgResID.put(SERVER_REFUSED,R.string.http_msg_server_refused);
        sErrorMsgResID.put(UNKNOWN_ERROR, R.string.http_msg_unknown_error);

        sErrorMsgResID.put(SOCKET_ERROR, R.string.http_msg_wifi_error);
        sErrorMsgResID.put(PERMISSION_DENIED, R.string.http_msg_permission_denied);
    }

    /**
     * Returns null for a code that has no message, such as OK or SDCARD_EJECTED; for example,
     * getMsg(2) gives "Connect Timeout".
     */
    public static String getMsg(int err) {
        return sErrorMsg.get(err);
    }

    /**
     * Returns 0, which is never a valid resource id, for a code with no entry, such as OK or
     * CONNECTION_CLOSED; for example, getMsgResId(11) gives R.string.http_msg_server_refused.
     */
    public static int getMsgResId(int err) {
        return sErrorMsgResID.get(err);
    }

}
