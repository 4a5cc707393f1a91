/*
 * Runs one worker loop that takes requests from an HttpRequestQueue one at a time and sends each
 * as an HTTP/1.1 GET over a non-blocking SocketChannel driven by a Selector. Response bytes pass
 * through handleRespondData, which checks and parses the status line and headers and collects the
 * body until Content-Length is met or the peer closes. Every outcome, success or mapped HttpError,
 * reaches the request's listener through a Runnable posted to the queue's handler, and failures
 * also post a CameraExceptionEvent on EventBus. A Pipe registered next to the socket lets cancel
 * end a select wait, and the socket is kept for the next request only while the server allows
 * keep-alive. setIp must run before a new connection is opened, because the connect call reads mIp
 * and mPort.
 */
package com.renvozo.smartcamera.httplib;

import android.net.Uri;
import android.util.Log;

import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.eventbus.event.CameraExceptionEvent;
import com.renvozo.smartcamera.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The caches, the selector, the pipe, the socket and the transaction status belong to the loop in
 * run. cancel and destroy reach the same pipe and socket, and closeSocket locks the channel object
 * while it closes it.
 */
class HttpWorkerRunnable implements Runnable {

    private static final String TAG = "HttpWorkerRunnable";

    /**
     * Longest single select wait in milliseconds, so timeouts and exit requests are checked at
     * least about every two seconds.
     */
    private static final int DEFAULT_SELECT_TIMEOUT = 2000;
    private static final int DEFAULT_INIT_CAPACITY_SMALL = 1024;
    private static final int DEFAULT_INIT_CAPACITY_LARGE = 200 * DEFAULT_INIT_CAPACITY_SMALL;
    /**
     * 2048 bytes; once the cache reaches this size while the header is still incomplete, the
     * response is rejected.
     */
    private static final int MAX_HTTP_HEADER_LENGTH = 2 * DEFAULT_INIT_CAPACITY_SMALL;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the limit for both the announced Content-Length and the
     * bytes actually buffered after the header.
     */
    private static final int MAX_HTTP_BODY_LENGTH = 5 * 1024 * DEFAULT_INIT_CAPACITY_SMALL;
    /**
     * Window in milliseconds after the last finished request within which a heartbeat request is
     * answered locally; it is one second longer than the controller's session timer.
     */
    private static final int SESSION_TIMER_INTERVAL = CameraController.SESSION_TIMER + 1000;

    private static String SESSION_HEARTBEAT = CameraController.SESSION_HEARTBEAT;
    
    /**
     * Lookup table for getHexString: the two characters at offsets 2*v and 2*v+1 are the text for
     * byte value v.
     */
    private static final char[] BYTE2HEX = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF".toCharArray();

    ByteArrayBuffer mbuf;
    /**
     * Raw bytes of the current response, header and body together, added on each read and replaced
     * with a fresh buffer after copyCacheRespond.
     */
    ByteArrayBuffer mCacheRespond;
    /**
     * Header text built one char per byte, so its length() equals the header's byte count and can
     * be subtracted from mCacheRespond.length() to get the body size.
     */
    StringBuilder mCacheRespondHeader;
    String mCacheRespondBody;
    /**
     * Parsed header fields keyed by exact header name, plus the HttpVersion, HttpCode and HttpMsg
     * entries taken from the status line.
     */
    HashMap<String, String> mCacheHttpHeaderMap;
    private HttpRequestQueue mRequestQueue;
    /**
     * Request being served; finishCurrentRequest copies it into a final local before posting,
     * because the loop replaces this field with the next request.
     */
    HttpRequestQueue.HttpRequest mCurrentReq;
    private boolean mAbort;

    Selector mSelector;

    /**
     * The sink is closed by cancel, and the source is registered with the selector so that a
     * readable pipe ends the current wait loop.
     */
    Pipe.SinkChannel mPipeSink;
    Pipe.SourceChannel mPipeSource;
    SocketChannel mSocketChannel;

    /**
     * Body length from Content-Length; -1 means none was announced, and the body then ends only
     * when the peer closes the connection.
     */
    int mHttpContentLength;
    boolean mHttpKeepAlive = false;
    /**
     * Set only when the last parsed status code was 409; it lasts across requests and decides the
     * answer to heartbeats handled locally.
     */
    boolean mSessionConflict = false;

    String mIp;
    int mPort = 80;

    /**
     * Time the last request completed, set in finishCurrentRequest; it starts at 0, so the first
     * heartbeat always goes to the network.
     */
    long mLastRequestTime;

    public HttpWorkerRunnable(HttpRequestQueue queue) {
        mRequestQueue = queue;
        mAbort = false;
    }

    /**
     * Closes the pipe sink and the socket; the socket is dropped whether or not keep-alive was
     * agreed.
     */
    public void cancel() {
        Log.d(TAG, "cancel");
        try {
            if (mPipeSink != null) {
                mPipeSink.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        closeSocket();
    }

    /**
     * Sets the field to null even if the channel was not connected, so the next request in run
     * always opens a fresh connection.
     */
    private void closeSocket() {
        try {
            if (mSocketChannel != null) {
                synchronized (mSocketChannel) {
                    if (mSocketChannel != null && mSocketChannel.isConnected()) {
                        Logger.d(TAG, "close socket!");
                        mSocketChannel.close();
                    }
                    mSocketChannel = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A later call first cancels so that the old connection is closed; the new address is only
     * used when the next socket is opened.
     */
    public void setIp(String ip, int port) {
        if (mIp != null) {
            cancel();
        }
        mIp = ip;
        mPort = port;
    }

    /**
     * mAbort stops the while loop in run after the current request ends; the selector is closed so
     * the next Selector.open starts fresh.
     */
    public void destroy() {
        mAbort = true;
        cancel();

        if (mSelector != null) {
            try {
                mSelector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSelector = null;
        }
    }

    @Override
    public void run() {
        Logger.d(TAG, "run started");
        // nextRequest may return null, and the loop then goes around again without doing anything.
        while (!mAbort) {
            mCurrentReq = mRequestQueue.nextRequest();
            if (mCurrentReq != null) {
                // A heartbeat within the session window is answered without any I/O, and that
                // request gets no socket activity at all.
                if (handleSimpleSessionHeartBeart()) {
                    continue;
                }
                // Resets the caches, the status and the content length to -1 so that nothing from
                // the previous response carries over.
                beginNewRequest();

                // parse timeout
                if (mCurrentReq.mTimeoutMs > 0) { // have timeout
                    // Start time for checkHttpRequestTimeout; it is set before connecting, so
                    // connect, send and receive all count against one budget.
                    mCurrentReq.mStartTimeMillis = System.currentTimeMillis();
                }

                try {
                    // Only the request line and a blank line are sent; for example "/a?x=1 2"
                    // becomes "GET /a?x=1%202 HTTP/1.1\r\n\r\n".
                    String req = encodeHttpRequest(mCurrentReq.mUrl);
                    Logger.w(TAG, "url>>" + mCurrentReq.mUrl);
                    if (req == null) {
                        abortCurrentRequest(HttpError.INVALID_URL, null);
                        continue;
                    }

                    // 打开selector
                    if (mSelector == null) {
                        // The selector is kept across requests and recreated only after it has
                        // been closed and set to null.
                        mSelector = Selector.open();
                    }

                    // Each socket read takes at most 256 bytes, so a response arrives through many
                    // calls to handleRespondData.
                    ByteBuffer respond = ByteBuffer.allocate(256);
                    // 打开Pipe
                    if (mPipeSink != null && mPipeSink.isOpen()) {
                        Logger.d(TAG, "old pipe");
                    } else {
                        Logger.d(TAG, "new pipe");
                        Pipe pipe = null;
                        try {
                            pipe = Pipe.open();
                            mPipeSink = pipe.sink();
                            mPipeSource = pipe.source();
                            // Both ends are non-blocking so that the pipe can be registered with
                            // the selector.
                            mPipeSource.configureBlocking(false);
                            mPipeSink.configureBlocking(false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // 注册Pipe
                    mPipeSource.register(mSelector, SelectionKey.OP_READ);

                    // 打开SocketChannel
                    if (mSocketChannel != null && mSocketChannel.isConnected()) {    // 尝试复用以前的链接
                        Logger.d(TAG, "old socket");
                        // A reused connection skips the connect phase: the request is written at
                        // once and the loop waits only for readable data.
                        mTransactionStatus = TransactionStatus.TS_CONNECTED;
                        // 直接发送吧
                        mSocketChannel.write(ByteBuffer.wrap(req.getBytes()));
                        Logger.d(TAG, "old sock write chars:" + getCharString(req.getBytes(), req.length()));
                        Logger.d(TAG, "old sock write hex:" + getHexString(req.getBytes(), req.length()));

                        mTransactionStatus = TransactionStatus.TS_SENDED_HEADER;
                        // From here on the key waits only for the response; the status is already
                        // TS_SENDED_HEADER, so the first read goes to header parsing.
                        mSocketChannel.register(mSelector, SelectionKey.OP_READ);
                    } else {//创立新的连接
                        Logger.d(TAG, "new socket");
                        mSocketChannel = SocketChannel.open();
                        mSocketChannel.configureBlocking(false);
                        mSocketChannel.connect(new InetSocketAddress(mIp, mPort));
                        mTransactionStatus = TransactionStatus.TS_CONNECTING;
                        mSocketChannel.register(mSelector, SelectionKey.OP_CONNECT);
                    }

                    boolean finished = false;
                    while (!finished) {
                        // 查询事件
                        int nfd = mSelector.select(DEFAULT_SELECT_TIMEOUT);
                        if (nfd > 0) {
                            Iterator<SelectionKey> it = mSelector.selectedKeys().iterator();
                            while (it.hasNext()) {
                                SelectionKey key = it.next();
                                // Selected keys stay in the set until removed, so removing each
                                // one keeps it from being handled again after the next select.
                                it.remove();
                                // Keys of an earlier socket that was replaced can still be
                                // selected; only the current channel's events are handled here.
                                if (key.channel().equals(mSocketChannel)) {//Socket选中
                                    if (key.isReadable()) {//读
                                        respond.clear();
                                        int len = mSocketChannel.read(respond);
                                        Logger.d(TAG, "read len:" + len);
                                        if (len > 0) {
                                            finished = handleRespondData(respond.array(), 0, len);
                                        } else if (len == -1) {// Read socket to -1, only happen when socket closed by peer
                                            finished = handleNoMoreRespondData();
                                        } else {
                                            // This branch is reached when a read returns 0 bytes
                                            // on a key reported readable; the request fails with
                                            // CONNECTION_CLOSED and the selector is discarded.
                                            abortCurrentRequest(HttpError.CONNECTION_CLOSED, null);
                                            finished = true;
                                            Logger.e(TAG, "eagle server never close!");
                                            mSelector.close();
                                            mSelector = null;
                                            // The closed selector's keys are not read again.
                                            break;
                                        }
                                    } else if (key.isConnectable()) {//连接
                                        // Completes the non-blocking connect before writing; if
                                        // the connect failed, the ConnectException thrown here is
                                        // caught below as NO_ROUTE_TO_HOST.
                                        mSocketChannel.finishConnect();
                                        mSocketChannel.write(ByteBuffer.wrap(req.getBytes()));
                                        Logger.d(TAG, "new sock write chars:" + getCharString(req.getBytes(), req.length()));
                                        Logger.d(TAG, "new sock write hex:" + getHexString(req.getBytes(), req.length()));
                                        mTransactionStatus = TransactionStatus.TS_SENDED_HEADER;
                                        mSocketChannel.register(mSelector, SelectionKey.OP_READ);
                                    } else {
                                        Log.d(TAG, "shit select!!");
                                    }
                                } else if (key.channel().equals(mPipeSource) && key.isReadable()) {//管道可读，主线程请求退出
                                    // Exit through the pipe turns keep-alive off, so the socket is
                                    // closed after the loop and no listener callback is posted for
                                    // this request.
                                    finished = true;
                                    mHttpKeepAlive = false;
                                    break;
                                } else {
                                    Log.w(TAG, "old channel selected!!" + key.toString());
                                    // Cancelling the key removes its channel from the selector so
                                    // the old channel stops waking future selects.
                                    key.cancel();
                                }
                            }
                        } else {
                            Logger.d(TAG, "select timeout! nfd:" + nfd);
                        }

                        // The timeout is checked only when the select returns, so it can be
                        // noticed up to about 2000 ms after the deadline.
                        if (!finished) {
                            if (checkHttpRequestTimeout()) {
                                finished = true;
                            }
                        }
                    }//end while
                } catch (ConnectException e) {
                    mHttpKeepAlive = false;
                    e.printStackTrace();
                    Log.e(TAG, "Shit! no route to houst or server refused");
                    abortCurrentRequest(HttpError.NO_ROUTE_TO_HOST, e.getMessage());
                    EventBus.getDefault().post(new CameraExceptionEvent(0));
                } catch (AsynchronousCloseException e) {
                    mHttpKeepAlive = false;
                    e.printStackTrace();
                    Log.e(TAG, "Shit! Should never reach here!!!");
                    Log.e(TAG, "Shit! we never close this socket from another thread, but use pipe!!!");
                    EventBus.getDefault().post(new CameraExceptionEvent(1));
                } catch (ClosedChannelException e) {
                    // Delivers whatever was buffered as a finished response, the same as when the
                    // peer closes the connection.
                    handleNoMoreRespondData();
                    EventBus.getDefault().post(new CameraExceptionEvent(2));
                } catch (SocketException e) {
                    mHttpKeepAlive = false;
                    e.printStackTrace();
                    Logger.e(TAG, "maybe EACCES (Permission denied) or Wi-Fi disappear");
                    abortCurrentRequest(HttpError.SOCKET_ERROR, null);
                    EventBus.getDefault().post(new CameraExceptionEvent(3));
                } catch (IOException e) {
                    mHttpKeepAlive = false;
                    e.printStackTrace();
                    abortCurrentRequest(HttpError.UNKNOWN_ERROR, null);
                    EventBus.getDefault().post(new CameraExceptionEvent(4));
                } catch (Exception e) {
                    Log.e(TAG, "should never reach here!!!");
                    Log.e(TAG, "unhandle exception!!!");
                    e.printStackTrace();
                    abortCurrentRequest(HttpError.UNKNOWN_ERROR, null);
                    EventBus.getDefault().post(new CameraExceptionEvent(5));
                }//end try-catch

                // Keep-alive stays true only if handleRespondHeader saw a Connection value other
                // than "close" and nothing since turned it off.
                if (!mHttpKeepAlive) {
                    closeSocket();
                }
            }//end if request != null
        }//end mabort

        Log.d(TAG, "run end");
    }

    /**
     * Returns true when the request is finished, whether completed or aborted, and false when more
     * socket data is needed. The first phase adds bytes and rebuilds the header until the blank
     * line arrives; after that, reads only add body bytes until Content-Length is met.
     */
    private boolean handleRespondData(byte[] data, int offset, int len) {
        Logger.d(TAG, "header dump data chars:" + getCharString(data, len));
        Logger.d(TAG, "header dump data hex:" + getHexString(data, len));
        boolean finish = true;
        if (mTransactionStatus == TransactionStatus.TS_SENDED_HEADER) {
            // 先添加到暂存大buffer
            mCacheRespond.append(data, 0, len);

            // 获取一下http头
            if (!checkRespondHeader()) { //http头无效，请求已中止
                return finish;
            }
            // Searches the header text for the blank line; since it mirrors the whole cache, any
            // body bytes from the same read follow it.
            int headerTailIdx = mCacheRespondHeader.indexOf("\r\n\r\n");
            if (headerTailIdx == -1) {
                // The header is still incomplete, so the status stays TS_SENDED_HEADER and the
                // next read repeats the header check.
                return false;
            }
            mTransactionStatus = TransactionStatus.TS_RECEIVED_HEADER;

            // 头部数据结束, 去掉多余的部分
            mCacheRespondHeader.delete(headerTailIdx + 4, mCacheRespondHeader.length());

            // 解析http头
            if (!parseRespondHeader() || !handleRespondHeader()) {
                return finish;
            }
            Logger.d(TAG, "headerlen:" + headerTailIdx);
        } else {
            mCacheRespond.append(data, 0, len);
        }

        // Counts the bytes actually buffered after the header, which can exceed the limit when no
        // Content-Length was given.
        if (mCacheRespond.length() - mCacheRespondHeader.length() > MAX_HTTP_BODY_LENGTH) {
            abortCurrentRequest(4, null);
            return finish;
        }

        // body长度 < content len; without a Content-Length (-1) the body ends when the peer closes
        if (mHttpContentLength < 0 || mHttpContentLength > (mCacheRespond.length() - mCacheRespondHeader.length())) {//继续获取
            // From this status on, reads take the else branch above and only add bytes to the
            // cache.
            mTransactionStatus = TransactionStatus.TS_RECEIVING_BODY;
            return false;
        }

        // 获取完整数据
        Logger.d(TAG, ">>" + mCacheHttpHeaderMap.toString());
        Logger.d(TAG, "mHttpContentLength:" + mHttpContentLength);
        Logger.d(TAG, "header length():" + mCacheRespondHeader.length());
        Logger.d(TAG, "body length():" + (mCacheRespond.length() - mCacheRespondHeader.length()));
        Logger.d(TAG, "total now:" + mCacheRespond.length());
        // Example: a 100-byte header and Content-Length 50 with 180 bytes cached gives 80 body
        // bytes; the cache is cut to 150.
        if (mCacheRespond.length() > mHttpContentLength + mCacheRespondHeader.length()) {
            Log.e(TAG, "dump data chars:" + getCharString(data, len));
            Log.e(TAG, "dump data hex:" + getHexString(data, len));
            Log.e(TAG, "Never!!! server error");
            // Bytes past the announced body are dropped.
            mCacheRespond.setLength(mHttpContentLength + mCacheRespondHeader.length());
        }
        // This status only records the outcome; run decides whether to close the socket by reading
        // mHttpKeepAlive.
        if (mHttpKeepAlive) {
            mTransactionStatus = TransactionStatus.TS_FINISH_KEEPALIVE;
        } else {
            mTransactionStatus = TransactionStatus.TS_FINISH_CLOSE;
        }

        Logger.d(TAG, "finishCurrentRequest 01");
        // The body must be copied into the request before finishCurrentRequest posts the callback
        // that reads mData.
        copyCacheRespond();
        finishCurrentRequest();
        return finish;
    }

    /**
     * Splits the cached bytes at the header length: mHeaderLen gets the header size and mData the
     * bytes after it. If the header never completed, the header text holds the whole cache and the
     * body is empty.
     */
    private void copyCacheRespond() {
        mCurrentReq.mHeaderLen = mCacheRespondHeader.length();

        byte[] respond = mCacheRespond.toByteArray();

        int contentLen = mCacheRespond.length() - mCacheRespondHeader.length();
        byte[] content = new byte[contentLen];
        int i, j;
        // Example: 120 cached bytes with a 100-byte header copy bytes 100 to 119 into a 20-byte
        // array.
        for (i = mCacheRespondHeader.length(), j = 0; i < respond.length; i++, j++) {
            content[j] = respond[i];
        }

        Logger.d(TAG, "respond content len>>" + respond.length);
        Logger.d(TAG, "respond content>>" + getCharString(content, content.length));
        mCurrentReq.mData = content;
        // A fresh buffer drops the old bytes, so a late call for the same request finds an empty
        // cache.
        mCacheRespond = new ByteArrayBuffer(DEFAULT_INIT_CAPACITY_SMALL);
    }

    /**
     * Used when the peer closes or the channel is found closed. It delivers the buffered response
     * without checking it against Content-Length, and keep-alive goes off so the socket is closed.
     */
    private boolean handleNoMoreRespondData() {
        boolean finish = true;
        Log.d(TAG, "handle no more!");
        mHttpKeepAlive = false;
        mTransactionStatus = TransactionStatus.TS_FINISH_CLOSE;
        copyCacheRespond();
        finishCurrentRequest();
        return finish;
    }

    /**
     * Must run before each request's I/O, because handleRespondData and the header checks assume
     * empty caches and a content length of -1.
     */
    private void beginNewRequest() {
        mCacheRespond = new ByteArrayBuffer(DEFAULT_INIT_CAPACITY_SMALL);
        mCacheRespondHeader = new StringBuilder();
        mCacheHttpHeaderMap = new HashMap<String, String>();

        mTransactionStatus = TransactionStatus.TS_INIT;

        mHttpContentLength = -1;
    }

    /**
     * Every completed, aborted or conflicting request ends here. The listener runs on the queue's
     * handler, with mHttpCode, mStatusCode and mData as set on the worker thread, unless the
     * status is TS_CANCELED.
     */
    private void finishCurrentRequest() {
        mLastRequestTime = System.currentTimeMillis();
        if (mTransactionStatus != TransactionStatus.TS_CANCELED) {
            // The posted Runnable may run after the loop has moved on to the next request, so it
            // uses this captured reference.
            final HttpRequestQueue.HttpRequest finalReq = mCurrentReq;
            mRequestQueue.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "finishCurrentRequest main");
                    Logger.d(TAG, "req<<" + finalReq.mUrl);
                    Logger.d(TAG, "statusCode<<" + finalReq.mStatusCode);
                    Logger.d(TAG, "code<<" + finalReq.mHttpCode);
                    if (finalReq.mData != null) {
                        Logger.w(TAG, "data<<" + getCharString(finalReq.mData, finalReq.mData.length));
                    }
                    finalReq.mRequestListener.OnRequestFinish(finalReq.mHttpCode, finalReq.mStatusCode, finalReq.mData);
                }
            });
        }
    }

    /**
     * Requests with mTimeoutMs of 0 or less never time out here.
     */
    private boolean checkHttpRequestTimeout() {
        boolean timeout = false;
        if (mCurrentReq.mTimeoutMs > 0) {//跟timeout有关系
            long currentMilli = System.currentTimeMillis();
            // Example: a start of 10,000 and mTimeoutMs of 5000 time out at the first check made
            // after 15,000 ms.
            if (currentMilli > (mCurrentReq.mStartTimeMillis + mCurrentReq.mTimeoutMs)) {//timeout了
                Logger.e(TAG, "HTTP REQ TIMEOUT:" + mCurrentReq.toString());
                mHttpKeepAlive = false;
                // The error code depends on how far the transaction got: still connecting gives
                // CONNECT_TIMEOUT, and anything later gives HTTP_REQUEST_TIMEOUT.
                if (mTransactionStatus == TransactionStatus.TS_CONNECTING) {
                    abortCurrentRequest(HttpError.CONNECT_TIMEOUT, null);
                } else {
                    abortCurrentRequest(HttpError.HTTP_REQUEST_TIMEOUT, null);
                }
                timeout = true;
            }
        }
        return timeout;
    }

    /**
     * Returns false only after the request has been aborted. On the first chunk it requires the
     * bytes to begin with "HTTP/", then rejects a cache of 2048 bytes or more, counting body bytes
     * from the same read. Otherwise it replaces the header text with the whole cache.
     */
    private boolean checkRespondHeader() {
        boolean success = false;
        if (mCacheRespondHeader.length() == 0) {//还没获取头部
            // Six bytes are copied, but only the five-character prefix is compared.
            char[] cbuf = new char[6]; // "HTTP/"
            for (int i = 0; i < 6; i++) {
                cbuf[i] = (char) mCacheRespond.byteAt(i);
            }
            if (!(new String(cbuf)).startsWith("HTTP/")) {
                abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, null);
                return success;
            }
        }

        // Runs on every header-phase read, so a header that is still incomplete when the cache
        // reaches 2048 bytes is rejected.
        if (mCacheRespond.length() >= MAX_HTTP_HEADER_LENGTH) {
            abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, null);
        } else {
            byte[] byteHttpHeader = mCacheRespond.toByteArray();
            String httpHeader = getCharString(byteHttpHeader, byteHttpHeader.length);//此时得到了头部
            // The header text is rebuilt from the full cache each time and not added to, so it
            // never holds bytes twice.
            if (mCacheRespondHeader.length() != 0) // 再清一次
            {
                mCacheRespondHeader = new StringBuilder();
            }
            mCacheRespondHeader.append(httpHeader);
            success = true;
        }
        return success;
    }

    /**
     * Stores the status line and every "Name: value" line in the header map. It returns false
     * after aborting when the status line has no reason phrase or a non-numeric code, or after
     * abortConflitImmediatelly when the code is 409.
     */
    private boolean parseRespondHeader() {
        boolean success = false;
        // Trailing empty strings are dropped by split, so the blank line that ends the header adds
        // no entry.
        String[] lines = (mCacheRespondHeader.toString()).split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("HTTP/")) {
                // A limit of 3 keeps spaces inside the reason phrase, while "HTTP/1.1 200" with no
                // phrase gives two items and is rejected.
                String[] items = lines[i].split(" ", 3);
                if (items.length != 3) {
                    Log.e(TAG, "Invalid Http Header!!!" + items.toString());
                    Log.e(TAG, "Invalid Http Header!!!" + items.toString());
                    abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, null);
                    return success;//严格格式检查
                }
                mCacheHttpHeaderMap.put("HttpVersion", items[0]);
                mCacheHttpHeaderMap.put("HttpCode", items[1]);
                mCacheHttpHeaderMap.put("HttpMsg", items[2]);

                // Cleared before each status code is parsed, so a later non-409 response clears an
                // earlier conflict for the heartbeat shortcut.
                mSessionConflict = false;
                try {
                    mCurrentReq.mStatusCode = Integer.valueOf(items[1]);
                    if (mCurrentReq.mStatusCode == 409) {
                        mSessionConflict = true;
                    }
                } catch (Exception ex) {
                    abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, null);
                    return success;
                }
                if (mSessionConflict) {
                    abortConflitImmediatelly();
                    return success;
                }
            } else {
                // Only lines that split into exactly two parts on ": " are stored, so a value that
                // itself contains ": " is dropped. Names keep their case, and later lookups must
                // match it exactly.
                String[] keyValue = lines[i].split(": ");//注意是按照冒号加空格来
                if (keyValue.length == 2) {
                    mCacheHttpHeaderMap.put(keyValue[0], keyValue[1]);
                }
            }
        }

        success = true;
        return success;
    }

    /**
     * Reads Content-Length and Connection from the header map; returns false after aborting when
     * the length is not an integer or lies outside 0 to 5,242,880.
     */
    private boolean handleRespondHeader() {
        boolean success = false;
        String sContentLength = mCacheHttpHeaderMap.get("Content-Length");
        if (sContentLength != null) {
            try {
                mHttpContentLength = Integer.valueOf(sContentLength);
            } catch (Exception ex) {
                ex.printStackTrace();
                abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, HttpError.MSG_INVALID_RESPOND_CONTENT_LENGTH);
                return success;
            }
            if (mHttpContentLength < 0 || mHttpContentLength > MAX_HTTP_BODY_LENGTH) {
                abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, HttpError.MSG_INVALID_RESPOND_CONTENT_LENGTH);
                return success;
            }
        }
        // Any Connection value other than exactly "close" keeps the socket open for reuse; a
        // missing header closes it.
        String sKeepAlive = mCacheHttpHeaderMap.get("Connection");
        if (sKeepAlive != null) {
            if (sKeepAlive.equals("close")) {
                mHttpKeepAlive = false;
            } else {
                mHttpKeepAlive = true;
            }
        } else {
            mHttpKeepAlive = false;
        }

        success = true;
        return success;
    }

    /**
     * Characters Uri.encode leaves unescaped in the query part, including '?', '=', '&' and '%',
     * so existing escapes pass through unchanged.
     */
    private final static String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    private String encodeHttpRequest(String url) {
        StringBuilder buf = new StringBuilder();
        buf.append("GET ");

        // Only the part from the first '?' on is encoded; the path before it is copied exactly as
        // given.
        int endSegment = url.indexOf('?');
        if (endSegment != -1) {
            buf.append(url.substring(0, endSegment));
            buf.append(Uri.encode(url.substring(endSegment), ALLOWED_URI_CHARS));
        } else {
            buf.append(url);
        }

        // The request line is followed directly by the blank line, so no header fields are sent.
        buf.append(" HTTP/1.1");
        buf.append("\r\n");
        buf.append("\r\n");
        return buf.toString();
    }

    /**
     * Reports err as mHttpCode with no data; ext is not used. Turning keep-alive off makes run
     * close the socket after the loop.
     */
    private void abortCurrentRequest(int err, String ext) {
        mCurrentReq.mHttpCode = err;
        mCurrentReq.mData = null;
        finishCurrentRequest();
        mHttpKeepAlive = false;
    }

    /**
     * Reports a 409 with mHttpCode 0, the same pair the heartbeat shortcut posts while
     * mSessionConflict is set.
     */
    private void abortConflitImmediatelly() {
        mCurrentReq.mHttpCode = 0;
        mCurrentReq.mStatusCode = 409;
        mCurrentReq.mData = null;
        finishCurrentRequest();
        mHttpKeepAlive = false;
    }

    /**
     * Returns true when the request was answered without network I/O. That happens only for URLs
     * containing SESSION_HEARTBEAT when the last request finished within SESSION_TIMER_INTERVAL
     * ms. mLastRequestTime is not updated here, so the window still runs from the last real
     * request.
     */
    private boolean handleSimpleSessionHeartBeart() {
        boolean handled = false;
        if (mCurrentReq.mUrl.contains(SESSION_HEARTBEAT)) {
            if (System.currentTimeMillis() - mLastRequestTime <= SESSION_TIMER_INTERVAL) {
                handled = true;
                final HttpRequestQueue.HttpRequest finalReq = mCurrentReq;
                mRequestQueue.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read when the posted Runnable runs, not when the heartbeat
                        // was taken from the queue.
                        if (mSessionConflict) {
                            finalReq.mRequestListener.OnRequestFinish(0, 409, null);
                        } else {
                            finalReq.mRequestListener.OnRequestFinish(0, 200, null);
                        }
                    }
                });
            }
        }
        return handled;
    }
    
    /**
     * Writes two characters per byte for the first len bytes, so the result is 2*len characters
     * long.
     */
    public static String getHexString(byte[] b, int len) {
        char[] buf = new char[len << 1];

        for (int i = 0, j = 0; i < len; i++) {
            // Masking turns the signed byte into 0 to 255 before doubling; for example, byte -1
            // becomes 255 and uses table offsets 510 and 511.
            int v = (b[i] & 0xFF) << 1;
            buf[j++] = BYTE2HEX[v++];
            buf[j++] = BYTE2HEX[v];
        }
        return new String(buf);
    }
    
    /**
     * Converts exactly one char per byte with no charset, which keeps string length equal to byte
     * count for the header and body arithmetic.
     */
    public static String getCharString(byte[] data, int len) {
        StringBuilder strB = new StringBuilder();
        for(int i=0; i<len; i++) {
            // A negative byte widens with its sign, so bytes 0x80 to 0xFF become chars U+FF80 to
            // U+FFFF rather than U+0080 to U+00FF.
            strB.append((char) data[i]);
        }
        return strB.toString();
    }

    /**
     * The main progression is TS_INIT, then TS_CONNECTING, TS_SENDED_HEADER, TS_RECEIVED_HEADER
     * and TS_RECEIVING_BODY, then one of the finish states. A reused connection passes through
     * TS_CONNECTED instead of TS_CONNECTING.
     */
    public enum TransactionStatus {
        TS_INIT,
        TS_CONNECTING,
        TS_CONNECTED,
        TS_SENDED_HEADER,
        TS_RECEIVED_HEADER,
        TS_RECEIVING_BODY,
        TS_FINISH_KEEPALIVE,
        TS_FINISH_CLOSE,
        TS_CANCELED,
        TS_ERROR_HAPPEN
    }

    /**
     * handleRespondData reads this to choose between header parsing and adding body bytes, and the
     * timeout check reads it to choose the error code.
     */
    TransactionStatus mTransactionStatus;
}
