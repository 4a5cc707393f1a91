/*
 * Controls a networked camera over HTTP from one shared instance. Each request method builds a
 * path with a query string and hands it to the static HttpRequestQueue with a timeout. The byte[]
 * reply becomes a camera result code, a "msg" or "value" string, a parsed object or list, or the
 * raw bytes when the transport or HTTP status fails; the result then goes to the caller's
 * CameraRequestListener. openSession starts a heartbeat that reposts itself on the Handler every
 * SESSION_TIMER while mSessionTimerOn is true, and closeSession clears that flag and removes the
 * pending post. startEventMonitor runs an EventMonitor thread that reads length-prefixed
 * big-endian frames from /ctrl/event and passes them to dispatch_async_event, which posts them to
 * the Handler for the CameraEventListener.
 */
package com.renvozo.smartcamera.controller;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.eventbus.event.CameraExceptionEvent;
import com.renvozo.smartcamera.httplib.HttpRequestQueue;
import com.renvozo.smartcamera.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Singleton: the constructor is private, so callers reach the instance through
 * getSharedCameraController. That instance owns the heartbeat timer, the Handler and the event
 * monitor, while the request queue is a static field shared by every caller.
 */
public class CameraController {

    private static final String TAG = "CameraController";

    private static final boolean DEBUG_ON = false;

    /**
     * The monitor currently running, if any. startEventMonitor replaces it and stopEventMonitor
     * stops it and sets this to null. A monitor that ends on its own, through a socket close or an
     * error, stays referenced here until the next stop or start.
     */
    private EventMonitor mEventMonitor;

    /**
     * Read on the Handler thread inside each posted event Runnable, not at the moment the frame
     * arrives. While it is null, decoded events are logged and then dropped.
     */
    private CameraEventListener mEventListener;

    private CameraErrorListener mErrorListener = null;

    /**
     * Static so getHttpRequestQueue can hand it out before any instance exists. Instance request
     * methods call it without a null check and rely on the constructor having run
     * initHttpRequestQueue first.
     */
    private static HttpRequestQueue mHttpRequestQueue;
    
    // Eagle properties.
    public static final int EAGLE_PORT = Integer.getInteger("camera.port", 80);

    /**
     * Taken from the "camera.host" system property when it is set. The same host and port feed
     * both the HTTP queue and the raw event socket in EventMonitor.run.
     */
    public static final String EAGLE_SERVER_ADDR = System.getProperty("camera.host", "10.98.32.1");

    /**
     * The port is left out of the base URL when it is 80. With camera.port set to 8080, for
     * example, the URL ends in ":8080" after the host.
     */
    public static final String MEIGO_HOST = "http://" + EAGLE_SERVER_ADDR + (EAGLE_PORT == 80 ? "" : ":" + EAGLE_PORT);

    public static final String URL_CTRL_MODE = "/ctrl/mode";

    public static final String URL_CTRL_RECORDING = "/ctrl/rec";

    public static final String URL_CTRL_CAPTURE = "/ctrl/still";

    public static final String URL_CTRL_GET = "/ctrl/get";

    public static final String URL_CTRL_MAGNIFY = "/ctrl/mag";

    public static final String URL_CTRL_SET = "/ctrl/set";

    public static final String URL_CTRL_CARD = "/ctrl/card";

    public static final String URL_CTRL_FACE = "/ctrl/face";

    public static final String URL_CTRL_AF = "/ctrl/af";

    public static final String URL_CTRL_PT = "/ctrl/pt";

    public static final String URL_DCIM = "/DCIM/";

    public static final String URL_CTRL_SESSION = "/ctrl/session";

    public static final String URL_CTRL_UPGRADE = "/ctrl/upgrade";

    public static final String URL_CTRL_PLAYBACK = "/ctrl/pb";

    public static final String URL_CTRL_REBOOT = "/ctrl/reboot";

    public static final String URL_CTRL_SHUTDOWN = "/ctrl/shutdown";

    public static final String URL_INFO = "/info";

    public static final String URL_DATE_TIME = "/datetime";
    
    public static final String URL_CTRL_TIMELAPSE_COUNT = "/ctrl/timelapse_stat";

    /**
     * Delay between heartbeats, passed to postDelayed. It is public, static and mutable, and a new
     * value takes effect at the next repost because each run reads it again.
     */
    public static int SESSION_TIMER = 2000;

    /**
     * Value appended as "?action=" to URL_CTRL_SESSION by heartBeatSession.
     */
    public static String SESSION_HEARTBEAT = "heart_x_beat";

    /**
     * Timeouts are passed unchanged to HttpRequestQueue.request. Capture, burst cancel and folder
     * listing get the longer values; session, info and face requests use HTTP_HEART_BEAT_TIMEOUT;
     * most other commands use HTTP_COMMAND_TIMEOUT.
     */
    public static final int HTTP_CAPTURE_TIMEOUT = 10000;

    public static final int HTTP_CAPTURE_BURST_TIMEOUT = 60000;

    public static final int HTTP_LIST_TIMEOUT = 10000;

    public static final int HTTP_HEART_BEAT_TIMEOUT = 2000;

    public static final int HTTP_COMMAND_TIMEOUT = 5000;

    public static final int HTTP_SHORT_TIMEOUT = 2000;

    /**
     * Event codes matched against the "what" int of each frame from /ctrl/event. parse treats
     * ASYNC_EVENT_UPDATE_AF_RESULT alone as carrying raw bytes, and every other code as carrying
     * up to two ints.
     */
    public static final int ASYNC_EVENT_CONFIG_CHANGED      = 0x01000003;
    public static final int ASYNC_EVENT_MODE_CHANGED        = 0x01000002;
    public static final int ASYNC_EVENT_PC_USB_CONNECTED    = 242;
    public static final int ASYNC_EVENT_USB_CABLE           = 243;
    public static final int ASYNC_EVENT_STILL_STREAMING_READY = (0xf4);
    public static final int ASYNC_EVENT_CAPTURE_DONE        = 0x03;
    public static final int ASYNC_EVENT_RECORD_STARTED      = 0x01000000;
    public static final int ASYNC_EVENT_RECORD_STOPED       = 0x01000001;
    public static final int ASYNC_EVENT_RECORD_EOS          = 0x02;
    public static final int ASYNC_EVENT_UPDATE_BATTERY_LEVEL = 0x08;
    public static final int ASYNC_EVENT_UPDATE_PLAYBACK_INFO = 0x07;
    public static final int ASYNC_EVENT_UPDATE_RECORD_INFO  = 0x06;
    public static final int ASYNC_EVENT_ZOOM_DONE           = 0x04;
    public static final int ASYNC_EVENT_ENTER_MAGNIFY       = 0x01000007;
    public static final int ASYNC_EVENT_EXIT_MAGNIFY        = 0x01000008;
    public static final int ASYNC_EVENT_UPDATE_RECORD_REMAINING  = 0x01000004;
    public static final int ASYNC_EVENT_UPDATE_STILL_REMAINING  = 0x01000005;
    public static final int ASYNC_EVENT_PHOTO_TIMElAPSE_CAP_NUM = 0xf5;
    public static final int ASYNC_EVENT_PLAYBACK_EOS        = 0x05;
    public static final int ASYNC_EVENT_HDMI_EVENT          = 0x00;
    public static final int ASYNC_EVENT_SDCARD_EVENT        = 0x01;
    public static final int ASYNC_EVENT_PHOTO_TIMELAPSE_STARTED = 0x01000009;
    public static final int ASYNC_EVENT_UPDATE_PHOTO_TIMELAPSE_DURATION = 0x01000006;
    public static final int ASYNC_EVENT_PHOTO_TIMElAPSE_STOPED =   0x0100000A;
    public static final int ASYNC_EVENT_UPDATE_AF_RESULT = 0xC;
    public static final int ASYNC_EVENT_UPDATE_LENS_ATTACHED = 0x9;
    public static final int ASYNC_EVENT_UPDATE_LENS_ZOOM = 0xa;
    public static final int ASYNC_EVENT_UPDATE_LENS_MF_SWITCH = 0xb;

    
    /**
     * Counts consecutive failed openSession replies and resets to 0 on a success. Once it passes
     * SESSION_MAX_TRY_COUNT, on the fourth failure in a row, the reply also clears
     * mSessionTimerOn.
     */
    private int mSessionTryCount = 0;

    private final int SESSION_MAX_TRY_COUNT = 3;
    /**
     * Consecutive heartbeat failures. It is atomic because heartbeat replies update it from the
     * queue's callback, while successive timer runs keep issuing new requests.
     */
    private AtomicInteger mHeartBeatTryCount = new AtomicInteger(0);
    

    // static members.
    private static CameraController sSharedInstance;

    /**
     * Created in the constructor, so it is bound to the Looper of the thread that first builds the
     * singleton. The heartbeat Runnable, every dispatched event and the monitor-stopped callback
     * all run on that thread.
     */
    private Handler mHandler;
    
    /**
     * Becomes true after a successful openSession reply. It is cleared by closeSession, by a 409
     * reply, or once mSessionTryCount exceeds its limit.
     */
    private boolean mSessionTimerOn = false;
    
    /**
     * Each run sends one heartbeat and schedules the next one SESSION_TIMER later. Clearing
     * mSessionTimerOn breaks the chain at the next run even if removeCallbacks was never called.
     */
    private Runnable mSessionTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if(mSessionTimerOn) {
            	heartBeatSession();
                mHandler.postDelayed(mSessionTimerRunnable, SESSION_TIMER);
            }
        }
    };
    
    public boolean getSessionTimerOn() {
    	return mSessionTimerOn;
    }

    /**
     * The type of the data argument depends on the method. It can be the camera's response code, a
     * String, a CameraConfig, a list, a CameraInfo, a Rect[], or an Integer 0 or -1 for session
     * calls; on transport or HTTP failure it is the raw reply bytes.
     */
    public interface CameraRequestListener {
        public void OnRequestFinish(int error, int statusCode, Object data);
    }

    /**
     * Every method except localEventMonitorStoped is called from dispatch_async_event on the
     * Handler thread. localEventMonitorStoped is posted once when the monitor thread finishes,
     * whether it was stopped or lost its connection.
     */
    public interface CameraEventListener {
        public void asyncHdmiEvent();

        public void asyncCardMounted();

        public void asyncCardEjected();

        public void asyncUpdateRecordDuration(int sec);

        public void asyncUpdatePlaybackDuration(int sec);

        /**
         * success/fail, 0x0->fail, 0x1-> success
         * @param isFocus
         * @param status
         */
        public void asyncUpdateAfResult(boolean isFocus, long status);

        public void asyncUpdateBatteryLevel(int level);

        public void asyncUsbCable();

        public void asyncModeChanged(int mode);

        public void asyncRecordStarted(int sec);

        public void asyncRecordStoped(int sec);

        public void asyncUpdateRecordRemaining(int sec);

        public void asyncUpdateStillRemaining(int capture);

        public void asyncConfigChanged(int id);

        public void asyncNewFileCreated();

        public void localEventMonitorStoped();

        public void localSessionXXXXX();

        public void asyncPcUsbConnected();

        public void asyncStillStreamingReady();
        
        /**
         * for magnify.
         */
        public void asyncEnterMagnify();
        
        public void asyncExitMagnify();

        public void asyncTimelapseStarted();

        public void asyncTimelapseStoped();

        public void asyncUpdatePhotoTimelapseDuration(int capture);

    }

    /**
     * The listener is stored by setHeartBeatEventListener. Heartbeat failures themselves are
     * reported through EventBus in heartBeatSession.
     */
    public interface CameraErrorListener {
        public void onErrorDialog(int cmd, int status);
    }

    /**
     * Both branches store the argument as given, so passing null simply turns off event delivery.
     */
    public void setmEventListener(CameraEventListener listener) {
        if(listener == null) {
            mEventListener = null;
        } else {
            mEventListener = listener;
        }
    }

    public void setHeartBeatEventListener(CameraErrorListener listener) {
        if(listener == null) {
            mErrorListener = null;
        } else {
            mErrorListener = listener;
        }
    }

    /**
     * The queue is created before the Handler. new Handler() with no argument takes the current
     * thread's Looper and throws on a thread without one, so the first getSharedCameraController
     * call must come from a Looper thread such as the main thread.
     */
    private CameraController() {
        initHttpRequestQueue();
        mHandler = new Handler();
    }

    /**
     * Fast path: the static field is read without a lock. Only when it is still null does the call
     * go through the synchronized creator, which checks again before building the instance.
     */
    public static CameraController getSharedCameraController() {
        return sSharedInstance != null ? sSharedInstance
                : lockAndGetSharedCameraController();
    }

    /**
     * Static synchronized, so it locks on the class. The second null check stops two threads that
     * both missed the fast path from creating two instances.
     */
    private synchronized static CameraController lockAndGetSharedCameraController() {
        if (sSharedInstance == null) {
            sSharedInstance = new CameraController();
        }
        return sSharedInstance;
    }

    /**
     * Each cancel method passes through to the matching HttpRequestQueue call and does nothing
     * when the queue has not been created.
     */
    public void cancelAllRequest() {
        if(mHttpRequestQueue != null) {
            mHttpRequestQueue.cancelAll(); 
        }
    }
    
    public void cancelAllRequestWithoutCloseSession() {
        if (mHttpRequestQueue != null) {
            mHttpRequestQueue.cancelAllWithoutCancelHttpRunnable();
        }
    }

    public void cancelSpecialRequest() {
        if (mHttpRequestQueue != null) {
            mHttpRequestQueue.cancelSpecialRequest();
        }
    }

    /**
     * Creates the shared queue on demand, so callers can get it without the CameraController
     * singleton having been built.
     */
    public static HttpRequestQueue getHttpRequestQueue() {
        initHttpRequestQueue();
        return mHttpRequestQueue;

    }

    /**
     * Creates the queue once and points it at EAGLE_SERVER_ADDR and EAGLE_PORT. Later calls find
     * the field already set and leave it as it is.
     */
    private static void initHttpRequestQueue() {
        if (mHttpRequestQueue == null) {
            mHttpRequestQueue = new HttpRequestQueue();
            mHttpRequestQueue.initWithIp(EAGLE_SERVER_ADDR, EAGLE_PORT);
        }
    }

    /**
     * When the heartbeat is already running, this reports success at once (error 0, status 200,
     * data 0) without sending anything. Otherwise the reply decides the outcome: success starts
     * the timer and reports data 0, and any failure reports data -1 after updating the retry
     * count.
     */
    public void openSession(final CameraRequestListener listener) {

        if (mSessionTimerOn) {
            if (listener != null) {
                listener.OnRequestFinish(0, 200, 0);
            }
        } else {

            mHttpRequestQueue.request(URL_CTRL_SESSION, HTTP_HEART_BEAT_TIMEOUT,
                    new HttpRequestQueue.RequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int statusCode, byte[] data) {
                            if (error == 0 && statusCode == 200) {
                                mSessionTryCount = 0;
                                // Two openSession calls sent before either reply would otherwise
                                // both post the Runnable, and two chains would run at twice the
                                // heartbeat rate.
                                if (!mSessionTimerOn) {
                                    mHandler.postDelayed(mSessionTimerRunnable, SESSION_TIMER);
                                }
                                mSessionTimerOn = true;
                                if (listener != null) {
                                    listener.OnRequestFinish(error, statusCode, 0);
                                }
                            } else {
                                // A 409 status clears the flag at once, whatever the try count is.
                                if (statusCode == 409) {
                                    mSessionTimerOn = false;
                                }
                                mSessionTryCount++;
                                // Example: after three failures mSessionTryCount is 3 and the flag
                                // is left alone. The fourth failure makes it 4, which is above 3,
                                // so the flag is cleared.
                                if (mSessionTryCount > SESSION_MAX_TRY_COUNT) {
                                    mSessionTimerOn = false;
                                }
                                if (listener != null) {
                                    listener.OnRequestFinish(error, statusCode, -1);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * /ctrl/session?action=heart_x_beat
     */
    public void heartBeatSession() {

        // Gives "/ctrl/session?action=" followed by SESSION_HEARTBEAT. The reply body is ignored;
        // only the error and status code count.
        String url = URL_CTRL_SESSION + "?action=" + SESSION_HEARTBEAT;
        
        mHttpRequestQueue.request(url, HTTP_HEART_BEAT_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        // One successful heartbeat resets the failure streak.
                        if(error == 0 && statusCode == 200) {
							Logger.i(TAG, "---------: " + mHeartBeatTryCount.get());
                            mHeartBeatTryCount.set(0);
                        } else {
                            mHeartBeatTryCount.incrementAndGet();
							Logger.i(TAG, "---------: " + mHeartBeatTryCount.get());
                            // The first failure in a row is only logged. The second and every
                            // later consecutive failure each post a new CameraExceptionEvent with
                            // argument 6 on the default EventBus, until a success resets the
                            // count.
                            if(mHeartBeatTryCount.get() >= 2) {
                                EventBus.getDefault().post(new CameraExceptionEvent(6));
                            }
                        }
                    }
                });
    }

    /**
     * /ctrl/session?action=quit
     * 
     * @param listener
     */
    public void closeSession(final CameraRequestListener listener) {
        // When no session is marked open, nothing is sent and the listener is never called.
        Logger.i("HttpWorkerRunnable", "======closeSession========");
        if (mSessionTimerOn && mHandler != null) {
            Logger.i("HttpWorkerRunnable", "======close========");
            mHandler.removeCallbacks(mSessionTimerRunnable);
        }

        if (mSessionTimerOn) {
            // The flag is cleared before the quit request is queued, so a heartbeat Runnable that
            // is already running will not repost itself.
            mSessionTimerOn = false;
            String url = URL_CTRL_SESSION + "?action=quit";
            mHttpRequestQueue.request(url, HTTP_HEART_BEAT_TIMEOUT,
                    new HttpRequestQueue.RequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int statusCode, byte[] data) {
                            if (listener != null) {
                                if (error == 0 && statusCode == 200) {
                                    listener.OnRequestFinish(error, statusCode, 0);
                                } else {
                                    listener.OnRequestFinish(error, statusCode, -1);
                                }
                            }
                            // Cleared again once the quit reply arrives, whatever its outcome, so
                            // the session counts as closed even when quit failed.
                            mSessionTimerOn = false;
                        }
                    });

        }
    }

    /**
     * /ctrl/upgrade?action=run
     * 
     * @param listener
     */
    public void reqUpgrade(CameraRequestListener listener) {

        // The reply is reduced to the camera's response code through commonRequestForCode.
        String uploadUrl = URL_CTRL_UPGRADE + "?action=run";
        commonRequestForCode(uploadUrl, listener);
    }

    /**
     * Uses the short heartbeat timeout. On a 200 reply with a body, the result is a CameraInfo;
     * otherwise the raw data goes to the listener, including null data on a 200.
     */
    public void getInfo(final CameraRequestListener listener) {

        mHttpRequestQueue.request(URL_INFO, HTTP_HEART_BEAT_TIMEOUT,
                new HttpRequestQueue.RequestListener() {

                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (listener != null) {
                            if (error == 0 && statusCode == 200 && data != null) {

                                CameraInfo camera = new CameraInfo();
                                StringBuilder strB = new StringBuilder();
                                // Each byte is cast straight to a char, so only single-byte ASCII
                                // text passes through unchanged.
                                for (int i = 0; i < data.length; i++) {  
                                    strB.append((char)data[i]);
                                }

                                String strData = strB.toString();
                                // Fields are filled in order, and a missing key makes getString
                                // throw. That exception is caught and the partly filled CameraInfo
                                // is still delivered. Example: a reply without "ble" leaves model,
                                // softwareVersion and hardwareVersion set, and bleVersion and the
                                // MAC unset.
                                try {
                                    JSONTokener jsonParser = new JSONTokener(strData);
                                    JSONObject info = (JSONObject)jsonParser.nextValue();
                                    camera.model = info.getString("model");
                                    camera.softwareVersion = info.getString("sw");
                                    camera.hardwareVersion = info.getString("hw");
                                    camera.bleVersion = info.getString("ble");
                                    camera.setMac(info.getString("mac"));
									// Checked as a substring of the raw text, so a reply without
									// "bt_mac" skips this lookup instead of throwing.
									if(strData.contains("bt_mac")){
										camera.btMac = info.getString("bt_mac");
									}
                                }
                                catch (JSONException ex) {
                                    ex.printStackTrace();
                                }catch(Exception e){
									e.printStackTrace();
                                }

                                listener.OnRequestFinish(error, statusCode, camera);
                            }else{
                                listener.OnRequestFinish(error, statusCode, data);
                            }
                        }
                    }
                });
    }

    public void getDatetime(final CameraRequestListener listener) {}

    /**
     * Convenience wrappers that read or write the "lens_zoom" key through setConfig and getConfig.
     */
    public void setLensZoomConfig(String value, CameraRequestListener l) {
    	setConfig("lens_zoom", value, l);
    }

    public void getLensZoomConfig(CameraRequestListener l) {
    	getConfig("lens_zoom", l);
    }

    /**
     * /ctrl/get?k=
     */
    public void getConfig(final String key, final CameraRequestListener listener) {
        String url = URL_CTRL_GET + "?k=" + key;
        mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            CameraRespond cameraRsp = CameraRespond.parseCameraRespond(data,
                                    CameraRespond.ENCODER_TYP_UTF_8);
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                CameraConfig config = CameraConfig.parseJsonConfig(cameraRsp.jObject);
                                // Range config for sharpness is turned into a choice list
                                if(config != null && config.mKey != null && config.mType == CameraConfig.kCameraConfigTypeRange && config.mKey.equals("sharpness")){
                                    // Turns the "sharpness" range into string choices from min in
                                    // steps of step, plus max when the steps land on it exactly.
                                    // Example: min 0, max 10, step 5 adds "0" and "5", i ends at
                                    // 10, and "10" is added. With step 3 the choices are "0", "3",
                                    // "6", "9" and i ends at 12, so 10 is not added.
                                    int i = config.mMin;
                                    for(; i < config.mMax; i += config.mStep){
                                        if(config.mChoices == null){
                                            config.mChoices = new ArrayList<String>();
                                        }
                                        config.mChoices.add("" + i);
                                    }
                                    if(i == config.mMax){
                                         config.mChoices.add("" + config.mMax);
                                    }
                                    // The config is retyped as a choice, so callers see a list
                                    // instead of a range.
                                    config.mType = CameraConfig.kCameraConfigTypeChoice;
                                }
                                else if(config != null && config.mKey != null && config.mType == CameraConfig.kCameraConfigTypeRange && config.mKey.equals("sharpness")){
                                    int i = config.mMin;
                                    for(; i < config.mMax; i += config.mStep){
                                        if(config.mChoices == null){
                                            config.mChoices = new ArrayList<String>();
                                        }
                                        config.mChoices.add("" + i);
                                    }
                                    if(i == config.mMax){
                                         config.mChoices.add("" + config.mMax);
                                    }
                                    config.mType = CameraConfig.kCameraConfigTypeChoice;
                                }
                                Log.d(TAG, "config>>" + config.toString());
                                listener.OnRequestFinish(error, statusCode, config);
                            } else {
                                listener.OnRequestFinish(error, statusCode, null);
                            }
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

    /**
     * /ctrl/set?key=value
     */
    public void setConfig(String key, String value, CameraRequestListener listener) {
        // The key and value are inserted exactly as given, without encoding, so they must already
        // be fit for a query string. For example, key "sharpness" and value "5" give
        // "/ctrl/set?sharpness=5".
        StringBuilder strB = new StringBuilder();
        strB.append(URL_CTRL_SET).append("?").append(key).append("=").append(value);

        String url = strB.toString();
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/card?action=present
     * 
     * @param listener
     */
    public void isCardPresent(CameraRequestListener listener) {
        // Like the card and settings commands below, only the camera's response code is reported
        // back.
        String url = URL_CTRL_CARD + "?action=present";
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/card?action=format
     * 
     * @param listener
     */
    public void formatCard(CameraRequestListener listener) {
        String url = URL_CTRL_CARD + "?action=format";
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/set?action=clear
     * 
     * @param listener
     */
    public void clearSettings(final CameraRequestListener listener) {
        String url = URL_CTRL_SET + "?action=clear";
        commonRequestForCode(url, listener);
    }

    /**
     * @param point touch position, sent as (x << 16) + y
     * @param listener
     */
    public void magnifyPosition(Point point, final CameraRequestListener listener) {

        // Packs both coordinates into one number as x times 65536 plus y. Example: x 100 and y 50
        // give 6553600 + 50 = 6553650.
        String posString = String.valueOf((point.x << 16) + point.y);
        String url = URL_CTRL_MAGNIFY + "?action=enable&pos=" + posString;
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/mag?action=disable
     */
    public void exitMagnify(final CameraRequestListener listener) {
        // Leaves magnify mode; the result is the camera's response code.
        String url = URL_CTRL_MAGNIFY + "?action=disable";
        commonRequestForCode(url, listener);
    }

    /**
     * query if in mag status
     * 
     * @param listener
     */
    public void queryMagnify(final CameraRequestListener listener) {
        // The answer is reduced to the response code, like the other magnify calls.
        String url = URL_CTRL_MAGNIFY + "?action=query";
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/af?pos=tile_idx
     * 
     * @param pos tile_idx
     * @param listener
     */
    public void doAFAtTile(int pos, CameraRequestListener listener) {

        // The tile index is sent as a decimal string; the result is the response code.
        String url = URL_CTRL_AF + "?pos=" + String.valueOf(pos);
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/pt?action=left&speed=
     *
     * @param speedString
     * @param listener
     */
    public void panLeftAtSpeed(String speedString, CameraRequestListener listener) {

        // The pan and tilt calls differ only in the action word; each passes the speed string
        // through unchanged and reports the response code.
        String url = URL_CTRL_PT + "?action=left&speed=" + speedString;
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/pt?action=right&speed=
     *
     * @param speedString
     * @param listener
     */
    public void panRightAtSpeed(String speedString, CameraRequestListener listener) {

        String url = URL_CTRL_PT + "?action=right&speed=" + speedString;
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/pt?action=up&speed=
     *
     * @param speedString
     * @param listener
     */
    public void tilUpAtSpeed(String speedString, CameraRequestListener listener) {

        String url = URL_CTRL_PT + "?action=up&speed=" + speedString;
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/pt?action=down&speed=
     *
     * @param speedString
     * @param listener
     */
    public void tilDownAtSpeed(String speedString, CameraRequestListener listener) {

        String url = URL_CTRL_PT + "?action=down&speed=" + speedString;
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/pt?action=stop&speed=
     *
     * @param speedString
     * @param listener
     */
    public void stopPanTilAtSpeed(String speedString, CameraRequestListener listener) {

        String url = URL_CTRL_PT + "?action=stop&speed=" + speedString;
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/mode?action=query
     * 
     * @param listener
     */
    public void getMode(CameraRequestListener listener) {

        // The mode calls go through switchMode, so the result is the reply's "msg" string, or null
        // when the camera code is not RSP_OK.
        String url = URL_CTRL_MODE + "?action=query";
        switchMode(url, listener);
    }

    /**
     * /ctrl/mode?action=to_rec
     *
     * @param listener
     */
    public void toRecMode(CameraRequestListener listener) {

        String url = URL_CTRL_MODE + "?action=to_rec";
        switchMode(url, listener);
    }

    /**
     * /ctrl/mode?action=to_cap
     *
     * @param listener
     */
    public void toCaptureMode(CameraRequestListener listener) {

        String url = URL_CTRL_MODE + "?action=to_cap";
        switchMode(url, listener);
    }

    /**
     * /ctrl/mode?action=to_pb
     *
     * @param listener
     */
    public void toPlayBackMode(CameraRequestListener listener) {

        String url = URL_CTRL_MODE + "?action=to_pb";
        switchMode(url, listener);
    }

    /**
     * A thin alias for commonRequestForMsg with the default command timeout.
     */
    private void switchMode(String url, CameraRequestListener listener) {
        commonRequestForMsg(url, listener);
    }

    /**
     * /ctrl/rec?action=start
     * 
     * @param listener
     */
    public void startRecord(CameraRequestListener listener) {

        // Uses the default command timeout; the result is the "msg" string.
        String url = URL_CTRL_RECORDING + "?action=start";
        commonRequestForMsg(url, listener);
    }

    public void stopRecord(CameraRequestListener listener) {

        String url = URL_CTRL_RECORDING + "?action=stop";
        // Allows three times the command timeout (3 × 5000 = 15000) before the request gives up.
        commonRequestForMsg(url, HTTP_COMMAND_TIMEOUT * 3, listener);
    }

    public void getRecordRemaining(CameraRequestListener listener) {
        String url = URL_CTRL_RECORDING + "?action=remain";
        commonRequestForMsg(url, listener);
    }

    /**
     * /ctrl/still?action=cap
     * 
     * @param listener
     */
    public void capture(CameraRequestListener listener) {

        // Uses HTTP_CAPTURE_TIMEOUT; the overload below takes the timeout from the caller.
        String url = URL_CTRL_CAPTURE + "?action=cap";
        commonRequestForMsg(url, HTTP_CAPTURE_TIMEOUT, listener);
    }

    public void capture(int timeout, CameraRequestListener listener) {

        String url = URL_CTRL_CAPTURE + "?action=cap";
        commonRequestForMsg(url, timeout, listener);
    }

    /**
     * Reports the "msg" string of the reply, like getRecordRemaining.
     */
    public void getStillRemaining(CameraRequestListener listener) {
        String url = URL_CTRL_CAPTURE + "?action=remain";
        commonRequestForMsg(url, listener);
    }

    /**
     * /ctrl/still?action=single single mode capture
     * 
     * @param listener
     */
    public void captureSingle(CameraRequestListener listener) {

        // Uses the default command timeout; the result is the "msg" string.
        String url = URL_CTRL_CAPTURE + "?action=single";
        commonRequestForMsg(url, listener);
    }

    /**
     * /ctrl/still?action=cancel_burst
     * 
     * @param listener
     */
    public void stopBurstCapture(CameraRequestListener listener) {

        // Uses the long burst timeout and reports only the response code.
        String url = URL_CTRL_CAPTURE + "?action=cancel_burst";
        commonRequestForCode(url, HTTP_CAPTURE_BURST_TIMEOUT, listener);
    }

    /**
     * /DCIM/
     *
     * @param listener
     */
    public void listDcim(CameraRequestListener listener) {
        // A null folder leaves the path as "/DCIM/", so the root folder list is requested.
        handleListFolder(null, 0, listener);
    }

    /**
     * /DCIM/[FOLDER]/?v=1 or /DCIM/[FOLDER]/?p=1 or /DCIM/[FOLDER]/
     */
    public void listFolder(String folder, int type, CameraRequestListener listener) {
        handleListFolder(folder, type, listener);
    }

    /**
     * Example: folder "100MEDIA" with the video type gives "/DCIM/100MEDIA/?v=1", the photo type
     * gives "?p=1", and any other type gives just "/DCIM/100MEDIA/". On RSP_OK the "files" array
     * is delivered as an ArrayList of strings.
     */
    private void handleListFolder(String folder, int type,
            final CameraRequestListener listener) {

        StringBuilder strB = new StringBuilder();
        strB.append(URL_DCIM);
        if (folder != null) {
            if (type == CameraConfig.kCameraFileTypeVideo) {
                strB.append(folder).append("/?v=1");
            } else if (type == CameraConfig.kCameraFileTypePhoto) {
                strB.append(folder).append("/?p=1");
            } else {
                strB.append(folder).append("/");
            }
        }

        String url = strB.toString();
        mHttpRequestQueue.request(url, HTTP_LIST_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {

                            CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                ArrayList<String> files = cameraRsp
                                        .getStringArrayList("files");
                                listener.OnRequestFinish(error, statusCode, files);
                            } else {
                                listener.OnRequestFinish(error, statusCode, null);
                            }
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

    /**
     * /DCIM/ ?act=rm
     */
    public void removeMediaItem(final CameraMediaItem item, final CameraRequestListener listener) {

        StringBuilder strB = new StringBuilder();
        strB.append(URL_DCIM).append(item.mFolder).append("/")
                .append(item.mFileName).append("?act=rm");

        String url = strB.toString();
        commonRequestForCode(url, listener);
    }
    /**
     * @param pFilePath exmple:"/DCIM/100MEDIA/XXXX.JPG"
     * @param pListener
     */
    public void removeMediaItem(String pFilePath, CameraRequestListener pListener) {
        // Takes the whole path, as in the example above, and appends "?act=rm" to it.
        StringBuilder strB = new StringBuilder();
        strB.append(pFilePath).append("?act=rm");
        String url = strB.toString();
        commonRequestForCode(url, pListener);
    }

    /**
     * /DCIM/ ?act=info
     */
    public void getMediaItemInfo(final CameraMediaItem item, final CameraRequestListener listener) {

        // Same path form as removeMediaItem but with "?act=info". On RSP_OK the reply becomes a
        // CameraMediaInfo, otherwise null, or the raw bytes on transport failure.
        StringBuilder strB = new StringBuilder();
        strB.append(URL_DCIM).append(item.mFolder).append("/")
                .append(item.mFileName).append("?act=info");

        String url = strB.toString();
        mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
                new HttpRequestQueue.RequestListener() {

                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                CameraMediaInfo info = cameraRsp.getCameraMediaInfo();
                                listener.OnRequestFinish(error, statusCode, info);
                            } else {
                                listener.OnRequestFinish(error, statusCode, null);
                            }
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

    /**
     * /ctrl/face
     * 
     * @param listener
     */
    public void getFaces(final CameraRequestListener listener) {

        // Uses the short heartbeat timeout. On RSP_OK the face rectangles come from the reply as a
        // Rect array.
        mHttpRequestQueue.request(URL_CTRL_FACE, HTTP_HEART_BEAT_TIMEOUT,
                new HttpRequestQueue.RequestListener() {

                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                Rect[] faces = cameraRsp.getFaceRect();
                                listener.OnRequestFinish(error, statusCode, faces);
                            } else {
                                listener.OnRequestFinish(error, statusCode, null);
                            }
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

    /**
     * /ctrl/pb?action=start&file=[FILE]&opt=[OPT]&speed=[SPEED]&offset=[OFFSET]
     */
    public void startPlaybackFile(String folderFilePath, String playbackMode, String speedMode,
            int option, CameraRequestListener listener) {

        // All four values are inserted unencoded, and the int parameter named option fills the
        // "offset" field, not "opt"; playbackMode fills "opt".
        String url = URL_CTRL_PLAYBACK + "?action=start&file=" + folderFilePath + "&opt="
                + playbackMode + "&speed=" + speedMode + "&offset=" + option;
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/pb?action=stop
     * 
     * @param opt optional stop option, may be null
     */
    public void stopPlayback(String opt, final CameraRequestListener listener) {

        // The "&opt=" part is added only when opt is non-null.
        String url = null;
        if (opt != null) {
            url = URL_CTRL_PLAYBACK + "?action=stop&opt=" + opt;
        } else {
            url = URL_CTRL_PLAYBACK + "?action=stop";
        }
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/pb?action=pause
     * 
     * @param listener
     */
    public void pausePlayback(final CameraRequestListener listener) {

        String url = URL_CTRL_PLAYBACK + "?action=pause";
        commonRequestForCode(url, listener);
    }

    /**
     * /ctrl/pb?action=resume
     *
     * @param listener
     */
    public void resumePlayback(String opt, final CameraRequestListener listener) {

        // Sends "?action=resume"; the result is the response code.
        String url = URL_CTRL_PLAYBACK + "?action=resume";
        commonRequestForCode(url, listener);
    }

    /**
     * Common request: sends the url and reports only the response code.
     */
    private void commonRequestForCode(String url, final CameraRequestListener listener) {

        mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (listener != null) {
                            if (error == 0 && statusCode == 200) {
                                CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                                listener.OnRequestFinish(error, statusCode, cameraRsp.code);
                            } else {
                                listener.OnRequestFinish(error, statusCode, data);
                            }
                        }
                    }
                });
    }

    /**
     * Same reply handling, but with the caller's timeout; stopBurstCapture uses it with
     * HTTP_CAPTURE_BURST_TIMEOUT.
     */
    private void commonRequestForCode(String url, int timeout, CameraRequestListener listener) {

        mHttpRequestQueue.request(url, timeout, new HttpRequestQueue.RequestListener() {

            @Override
            public void OnRequestFinish(int error, int statusCode, byte[] data) {
                if (listener != null) {
                    if (error == 0 && statusCode == 200) {
                        CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                        listener.OnRequestFinish(error, statusCode, cameraRsp.code);
                    } else {
                        listener.OnRequestFinish(error, statusCode, data);
                    }
                }
            }
        });
    }

    /**
     * Common request: sends the url and reports the "msg" field of the response.
     */
    private void commonRequestForMsg(String url, final CameraRequestListener listener) {

        mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                            String msg = null;
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                msg = cameraRsp.getString("msg");
                            }
                            listener.OnRequestFinish(error, statusCode, msg);
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

    /**
     * Common request with timeout: sends the url and reports the "msg" field of the response.
     */
    private void commonRequestForMsg(String url, int timeoutSecond,
            final CameraRequestListener listener) {

        mHttpRequestQueue.request(url, timeoutSecond, new HttpRequestQueue.RequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, byte[] data) {
                if (error == 0 && statusCode == 200) {
                    CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                    String msg = null;
                    if (cameraRsp.code == CameraRespond.RSP_OK) {
                        msg = cameraRsp.getString("msg");
                    }
                    listener.OnRequestFinish(error, statusCode, msg);
                } else {
                    listener.OnRequestFinish(error, statusCode, data);
                }
            }
        });
    }
    
    /**
     * /ctrl/shutdown
     * 
     * @param listener
     */
    public void shutdown(final CameraRequestListener listener) {

        // Sends the bare path with no query; the result is the response code.
        commonRequestForCode(URL_CTRL_SHUTDOWN, listener);
    }

    /**
     * Any running monitor is told to stop before a new one starts, so the field never points at an
     * old thread. Each call builds a fresh EventMonitor with its own pipe and runs it on a new
     * thread named "event_monitor".
     */
    public void startEventMonitor() {
        stopEventMonitor();
        
        mEventMonitor = new EventMonitor();
        Thread t = new Thread(mEventMonitor);
        t.setName("event_monitor");
        t.start();
    }

    /**
     * Closing the pipe sink makes the monitor's pipe source readable, which wakes its selector and
     * ends its loop. The thread then finishes on its own; this call does not wait for it.
     */
    public void stopEventMonitor() {
        if (mEventMonitor != null) {
            mEventMonitor.stop();
            mEventMonitor = null;
        }
    }
    

    /**
     * Runs on its own thread. It holds a socket to the camera's event endpoint and uses a Pipe as
     * a stop signal, so a selector blocked on both can be woken by stop().
     */
    class EventMonitor implements Runnable {
        /**
         * Upper bound on one frame, length int included, so a frame can carry at most 124 payload
         * bytes.
         */
        private static final int MAX_LEN = 128;

        Pipe.SinkChannel mPipeSink;

        Pipe.SourceChannel mPipeSource;
        
        SocketChannel mSocketChannel;
        
        private ByteBuffer mBuff;

        /**
         * Number of unparsed bytes at the front of mBuff, left over from earlier reads and waiting
         * for the rest of their frame.
         */
        private int mLen;

        /**
         * If Pipe.open fails, both pipe fields stay null; run then fails on mPipeSource, and that
         * exception is caught there, so the thread ends without reading events.
         */
        public EventMonitor() {
            try {
                Pipe pipe = Pipe.open();
                mPipeSink = pipe.sink();
                mPipeSource = pipe.source();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            // The reassembly buffer holds a partial frame left over (under MAX_LEN bytes) plus a
            // whole read (2 * MAX_LEN), with room for a length int read past them. One frame can
            // hold at most MAX_LEN - 4 payload bytes.
            mBuff = ByteBuffer.allocate(MAX_LEN * 4);
            mBuff.order(ByteOrder.BIG_ENDIAN);
            mLen = 0;
        }

        public void stop() {
            if (mPipeSink != null) {
                try {
                    mPipeSink.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Frame format: a big-endian 4-byte length L, then L bytes that start with the "what" int.
         * Example: L = 12 carries what, data0 and data1, and needs mLen >= 16 before it is
         * decoded; once dispatched, mLen drops by 16. A frame split across reads stays in mBuff
         * until the next call brings the rest.
         */
        public void parse(byte[] data, int start, int len) {
            try {
                // mLen is the number of carried-over bytes, so new data lands right after them. If
                // mLen + len exceeds the buffer the put throws, the exception is only logged, and
                // the old bytes are parsed without the new ones.
                mBuff.position(mLen);
                mBuff.put(data, 0, len);
                mLen += len;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "dump>>mLen:"+mLen+" len"+len);
            }

            // Decoding always starts at index 0, because the else branch below moves any leftover
            // frame to the front.
            mBuff.rewind();

            /*
             * L0 + W0 + D0 + D1 + ... + DN + L1 + W1 + D0 + D1 + ... + DN
             * ...... + Lk + Wn + D0 + D1 + ... + DN
             */
         
            while(mLen > 0) {
                // Read before mLen is checked; when fewer than 4 bytes remain, the value is
                // ignored by the tests below and the bytes are kept.
                int newLen = mBuff.getInt();

                // Only lengths 0 to 124 are accepted. Any other value, for example 200 or a
                // negative number, drops every buffered byte and ends this pass.
                if (mLen >= 4 && (newLen < 0 || newLen > MAX_LEN - 4)) {
                    Log.d(TAG, "drop malformed event, len:" + newLen);
                    mLen = 0;
                    break;
                }

                // A complete frame is available only when the length word and all L bytes that
                // follow it are buffered.
                if (newLen >= 0 && mLen >= newLen + 4) {
                    // Frames shorter than 4 bytes carry no "what" and are consumed without a
                    // dispatch.
                    if (newLen >= 4) {
                        int what = mBuff.getInt();

                        // -1 marks a field that the frame did not carry.
                        int data0 = -1;
                        int data1 = -1;
                        
                        if (CameraController.ASYNC_EVENT_UPDATE_AF_RESULT != what) {
                            // Example: L = 8 yields data0 and leaves data1 at -1; L = 4 leaves
                            // both at -1.
                            if (newLen >= 8) {
                                data0 = mBuff.getInt();
                            }
                            
                            if (newLen >= 12) {
                                data1 = mBuff.getInt();
                            }
                            
                            // skip remain data.
                            int count = (newLen - 12) / 4;
                            while (count > 0) {
                                mBuff.getInt();
                                count--;
                            }

                            Log.d(TAG, "what:" + what
                                    + " data0:" + data0 + " data1:" + data1);

                            dispatch_async_event(what, data0, data1, null);
                        }
                        else {
                            // Limits the copy to the bytes actually in the buffer, so a short
                            // frame cannot underflow mBuff.get.
                            int rawLen = Math.min(newLen - 4, mBuff.remaining());
                            // The AF payload is everything after "what", passed on whole with
                            // data0 and data1 left at -1.
                            byte[] rawData = new byte[rawLen];
                            mBuff.get(rawData, 0, rawLen);
                            dispatch_async_event(what, data0, data1, rawData);
                        }
                    }

                    // Drops the frame and its length word from the count, so the next loop pass
                    // reads the following frame.
                    mLen -= newLen + 4;
                } else {
                    // pos is where the incomplete frame starts, 4 bytes before the position
                    // because its length word was already read. Example: after a 16-byte frame, 6
                    // leftover bytes at 16 to 21 move to 0 to 5 and mLen stays 6. At pos 0 they
                    // are already in place.
                    int pos = mBuff.position() - 4;
                    if (pos > 0) {
                        mBuff.rewind();
                        int i = 0;
                        while (i < mLen) {
                            // The copy runs forward with the target before the source, so each
                            // byte is read before it can be overwritten.
                            mBuff.put(mBuff.get(i + pos));
                            i++;
                        }
                    }
                    break;
                }
            }
            
            Log.d(TAG, "all msg done. mLen:"+mLen);
        }

        /**
         * Connects in blocking mode, sends the request, then switches both the socket and the pipe
         * source to non-blocking so one selector can wait on them. Any ending, whether stop, end
         * of stream or exception, falls through to closing the channels and telling the listener.
         */
        @Override
        public void run() {
            boolean running = true;
            Selector selector = null;
            try {
                Logger.i(TAG, "run begin, sam.doe");
                // A bare request line followed by a blank line, with no headers; the camera then
                // streams event frames on the same connection.
                String head = "GET /ctrl/event HTTP/1.1\r\n\r\n";
                // The read buffer is twice MAX_LEN; parse() has room for a whole read next to the
                // partial frame it keeps.
                ByteBuffer buff = ByteBuffer.allocate(MAX_LEN * 2);
                
                selector = Selector.open();
                mSocketChannel = SocketChannel.open();

                Logger.i(TAG, "mSocketChannel.isConnected() : " + mSocketChannel.isConnected());
                if(mSocketChannel.isConnected()) {
                	mSocketChannel.close();
                }
                // Blocking connect, so the call returns only once connected or throws into the
                // catch blocks below.
                mSocketChannel.connect(new InetSocketAddress(EAGLE_SERVER_ADDR, EAGLE_PORT));
                mSocketChannel.write(ByteBuffer.wrap(head.getBytes()));

                mSocketChannel.configureBlocking(false);
                mPipeSource.configureBlocking(false);
                
                while (running) {
                    // register returns the existing key when the channel is already registered
                    // with this selector, so repeating it on each pass adds no keys.
                    mPipeSource.register(selector, SelectionKey.OP_READ);
                    mSocketChannel.register(selector, SelectionKey.OP_READ);

                    // Blocks until the socket has data or the pipe sink is closed. A return of 0
                    // ends the loop.
                    int n = selector.select();
                    
                    if (n > 0) {
                        Set<SelectionKey> seletionKey = selector.selectedKeys();
                        Iterator<SelectionKey> it = seletionKey.iterator();

                        // Only the last key handed out is removed from the selected set
                        while (true) {
                            if (!it.hasNext()) {
                                it.remove();
                                break;
                            }
                            SelectionKey key = it.next();
                            // Each socket read takes up to 256 bytes. A read of -1 (end of stream)
                            // or 0 ends the loop after this pass.
                            if (key.channel().equals(mSocketChannel)) {
                                if (key.isReadable()) {
                                    buff.clear();
                                    int len = mSocketChannel.read(buff);
                                    if (len > 0) {
                                        Log.d(TAG, "read event, len:" + len);
                                        parse(buff.array(), 0, len);
                                    } else {
                                        running = false;
                                    }
                                }
                                // Moves to the next selected key instead of testing the socket key
                                // against the pipe.
                                continue;
                            }
                            // The pipe becomes readable only once stop() has closed the sink, so
                            // this branch is the stop request.
                            if (key.channel().equals(mPipeSource) && key.isReadable()) {
                                running = false;
                                it.remove();
                                break;
                            }
                        }
                    } else {
                        running = false;
                    }
                }
            } catch(AssertionError e) {
            	Logger.i(TAG, "AssertionError : use it now, after edit it, sam.doe");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
            	// Always closes the socket, the selector and the pipe source: this monitor is not
            	// run again.
            	try {
					mSocketChannel.close();
					mSocketChannel = null;
					selector.close();
					if (mPipeSource != null) {
						mPipeSource.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
            
            // Both checks are needed: the first avoids a pointless post, and the second handles a
            // listener removed before the Runnable runs.
            if(mEventListener != null) {
	            mHandler.post(new Runnable() {
	        		
	        		@Override
	        		public void run() {
	        			if (mEventListener != null) {
	        				mEventListener.localEventMonitorStoped();
	        			}
	        		}
	        	});
            }

			Logger.i(TAG, "run end, sam.doe");
        }
    }

    /**
     * data0 and data1 carry the ints of ordinary events; rawData is non-null only for
     * ASYNC_EVENT_UPDATE_AF_RESULT.
     */
    private void dispatch_async_event(final int what, final int data0, final int data1,
            final byte[] rawData) {

        if (mEventListener != null) {
            // mEventListener is read again when the Runnable runs. If it was set to null between
            // the post and the run, the event is dropped.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventListener == null) {
                        return;
                    }
                    // Some codes are only logged and reach no listener method: RECORD_EOS,
                    // CAPTURE_DONE, ZOOM_DONE, PLAYBACK_EOS and HDMI_EVENT. Unknown codes fall to
                    // the default branch and are logged with their value.
                    switch (what) {
                        case ASYNC_EVENT_RECORD_STARTED:
                            Log.d(TAG, "ASYNC_EVENT_RECORD_STARTED");
                            mEventListener.asyncRecordStarted(data0);
                            break;
                        case ASYNC_EVENT_CONFIG_CHANGED:
                            Log.d(TAG, "ASYNC_EVENT_CONFIG_CHANGED");
                            mEventListener.asyncConfigChanged(data0);
                            break;
                        case ASYNC_EVENT_MODE_CHANGED:
                            Log.d(TAG, "ASYNC_EVENT_MODE_CHANGED");
                            mEventListener.asyncModeChanged(data0);
                            break;
                        case ASYNC_EVENT_RECORD_STOPED:
                            Log.d(TAG, "ASYNC_EVENT_RECORD_STOPED");
                            Logger.i("shipin", "ASYNC_EVENT_RECORD_STOPED data0 : " + data0 + " , data1 : " + data1);
                            mEventListener.asyncRecordStoped(data0);
                            break;
                        case ASYNC_EVENT_RECORD_EOS:
                            Log.d(TAG, "ASYNC_EVENT_RECORD_EOS");
                            Logger.i("shipin", "ASYNC_EVENT_RECORD_EOS data0 : " + data0 + " , data1 : " + data1);
                            break;
                        case ASYNC_EVENT_UPDATE_RECORD_REMAINING:
                            Log.d(TAG, "ASYNC_EVENT_UPDATE_RECORD_REMAINING");
                            mEventListener.asyncUpdateRecordRemaining(data0);
                            break;
                        case ASYNC_EVENT_UPDATE_STILL_REMAINING:
                            Log.d(TAG, "ASYNC_EVENT_UPDATE_STILL_REMAINING");
                            mEventListener.asyncUpdateStillRemaining(data0);
                            break;
                        case ASYNC_EVENT_CAPTURE_DONE:
                            Log.d(TAG, "ASYNC_EVENT_CAPTURE_DONE");  
                            break;
                        case ASYNC_EVENT_ZOOM_DONE:
                            Log.d(TAG, "ASYNC_EVENT_ZOOM_DONE");
                            break;
                        case ASYNC_EVENT_PLAYBACK_EOS:
                            Log.d(TAG, "ASYNC_EVENT_PLAYBACK_EOS");
                            break;
                        case ASYNC_EVENT_UPDATE_RECORD_INFO:
                            Log.d(TAG, "ASYNC_EVENT_UPDATE_RECORD_INFO");
                            mEventListener.asyncUpdateRecordDuration(data0);
                            break;
                        case ASYNC_EVENT_UPDATE_PLAYBACK_INFO:
                            Log.d(TAG, "ASYNC_EVENT_UPDATE_PLAYBACK_INFO");
                            mEventListener.asyncUpdatePlaybackDuration(data0);
                            break;
                        case ASYNC_EVENT_USB_CABLE:
                            Log.d(TAG, "ASYNC_EVENT_USB_CABLE");
                            mEventListener.asyncUsbCable();
                            break;
                        case ASYNC_EVENT_HDMI_EVENT:
                            Log.d(TAG, "ASYNC_EVENT_HDMI_EVENT");
                            break;
                        case ASYNC_EVENT_SDCARD_EVENT: /*
                             * data0 card slot, data1 action
                             */
                            Log.d(TAG, "ASYNC_EVENT_SDCARD_EVENT");
                            // Only cardState 2 is acted on: action 0x100 calls asyncCardMounted
                            // and action 2 calls asyncCardEjected. Any other pair is logged and
                            // ignored.
                            int cardState = data0;
                            int action = data1;
                            if (cardState == 2) {
                                if (action == 0x100) {
                                    mEventListener.asyncCardMounted();
                                } else if (action == 2) {
                                    mEventListener.asyncCardEjected();
                                }
                            }
                            break;
                        case ASYNC_EVENT_UPDATE_AF_RESULT:
                            // Receive Auto Focus Result
                            Log.d(TAG, "ASYNC_EVENT_UPDATE_AF_RESULT");
                            // Needs at least 12 raw bytes; shorter payloads are dropped without a
                            // callback.
                            if (rawData != null && rawData.length >= 12) {
                                boolean isFocus = rawData[3] == 1 ? true : false;

                                // Byte 6 fills bits 32 to 39, byte 7 bits 24 to 31, and bytes 0, 1
                                // and 2 bits 16 down to 0. Example: byte 6 = 0x01, byte 2 = 0x05
                                // and the rest 0 give 0x100000005.
                                long tiles = ((long) (rawData[6] & 0xff) << 32) + ((long) (rawData[7] & 0xff) << 24)
                                        + ((rawData[0] & 0xff) << 16) + ((rawData[1] & 0xff) << 8)
                                        + ((rawData[2]) & 0xff);
                                mEventListener.asyncUpdateAfResult(isFocus, tiles);
                            }
                            break;
                        case ASYNC_EVENT_UPDATE_BATTERY_LEVEL:
                            Log.d(TAG, "ASYNC_EVENT_UPDATE_BATTERY_LEVEL");
                            mEventListener.asyncUpdateBatteryLevel(data0);
                            break;
                        case ASYNC_EVENT_STILL_STREAMING_READY:
                        	Log.d(TAG, "ASYNC_EVENT_STILL_STREAMING_READY");
                            mEventListener.asyncStillStreamingReady();
                            break;
                        case ASYNC_EVENT_PC_USB_CONNECTED:
                        	Log.d(TAG, "ASYNC_EVENT_PC_USB_CONNECTED");
                            mEventListener.asyncPcUsbConnected();
                            break;
                        case ASYNC_EVENT_ENTER_MAGNIFY:
                        	Log.d(TAG, "ASYNC_EVENT_ENTER_MAGNIFY");
                            mEventListener.asyncEnterMagnify();
                            break;
                        case ASYNC_EVENT_EXIT_MAGNIFY:
                        	Log.d(TAG, "ASYNC_EVENT_EXIT_MAGNIFY");
                            mEventListener.asyncExitMagnify();
                            break;
                        case ASYNC_EVENT_PHOTO_TIMELAPSE_STARTED:
                        	Log.d(TAG, "ASYNC_EVENT_PHOTO_TIMELAPSE_STARTED");
                            mEventListener.asyncTimelapseStarted();
                            break;
                        case ASYNC_EVENT_UPDATE_PHOTO_TIMELAPSE_DURATION:
                            Log.d(TAG, "ASYNC_EVENT_UPDATE_PHOTO_TIMELAPSE_DURATION");
                            mEventListener.asyncUpdatePhotoTimelapseDuration(data0);
                            break;
                        case ASYNC_EVENT_PHOTO_TIMElAPSE_STOPED:
                            Log.d(TAG, "ASYNC_EVENT_PHOTO_TIMElAPSE_STOPED");
                            mEventListener.asyncTimelapseStoped();
                            break;
                        case ASYNC_EVENT_PHOTO_TIMElAPSE_CAP_NUM:
                            // No event data is passed on; the listener is only told that a file
                            // was created.
                            mEventListener.asyncNewFileCreated();
                            break;

                        default:
                            Log.d(TAG, "default ASYNC_ what:" + what);
                            break;
                    }
                }
            });
        }
    }

    /**
     * 16 strings of 32 characters, 512 in all, two characters per byte value; a value v starts at
     * index v * 2.
     */
    private static final char[] BYTE2HEX = ("000102030405060708090A0B0C0D0E0F"
            + "101112131415161718191A1B1C1D1E1F" + "202122232425262728292A2B2C2D2E2F"
            + "303132333435363738393A3B3C3D3E3F" + "404142434445464748494A4B4C4D4E4F"
            + "505152535455565758595A5B5C5D5E5F" + "606162636465666768696A6B6C6D6E6F"
            + "707172737475767778797A7B7C7D7E7F" + "808182838485868788898A8B8C8D8E8F"
            + "909192939495969798999A9B9C9D9E9F" + "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF"
            + "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF" + "C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF"
            + "D0D1D2D3D4D5D6D7D8D9DADBDCDDDEDF" + "E0E1E2E3E4E5E6E7E8E9EAEBECEDEEEF"
            + "F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF").toCharArray();

    /**
     * len must not exceed b.length, and the result has 2 * len characters. Example: a byte holding
     * 171 gives t = 342, so the characters at 342 and 343 are taken.
     */
    public static String getHexString(byte[] b, int len) {
        char[] hex = new char[len << 1];
        int i = 0;
        int n = 0;
        int t = 0;
        while (n < len) {
            t = (b[n++] & 0xFF) << 1;
            hex[i++] = BYTE2HEX[t++];
            hex[i++] = BYTE2HEX[t];
        }
        return new String(hex);
    }
    public static String getHexString(byte[] b) {
        // A null array gives null instead of an empty string.
        return b == null ? null : getHexString(b, b.length);
    }
    
    public void listVideoOrPic(String folder, int type, CameraRequestListener listener) {
        handleListFolderVideoOrPic(folder, type, listener);
    }

    /**
     * Unlike handleListFolder, a type that matches none of the five constants adds nothing to the
     * path, so the request goes to "/DCIM/" alone even when a folder is given.
     */
    private void handleListFolderVideoOrPic(final String folderName, int type,
            final CameraRequestListener listener) {
        StringBuilder strB = new StringBuilder();
        strB.append(URL_DCIM);
        if (folderName != null) {
            if (type == CameraConfig.kCameraFileTypeVideo) {
                strB.append(folderName).append("/?v=1");
            } else if (type == CameraConfig.kCameraFileTypePhoto) {
                strB.append(folderName).append("/?p=1");
            } else if (type == CameraConfig.kCameraFileTypeIncludeMd5) {
                strB.append(folderName).append("/?md5=1");
            } else if (type == CameraConfig.kCameraFileTypeIncludeAllWithTime) {
                strB.append(folderName).append("/?ct=1");
            } else if (type == CameraConfig.kCameraFileTypeIncludeAll) {
                strB.append(folderName).append("/");
            }
        }

        String url = strB.toString();
        mHttpRequestQueue.request(url, HTTP_LIST_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                ArrayList<MediaInfo> mediaInfos = cameraRsp
                                        .getMediaArrayListBySplitFileName("files");
                                // Each entry gets a path "/DCIM/<folder>/<name>" so later calls
                                // such as fetchMediaMd5 or fetchMediaInfo can use it directly.
                                if (mediaInfos.size() > 0) {
                                    for (MediaInfo info : mediaInfos) {
                                        final String mediaUrl = URL_DCIM + folderName + "/"
                                                + info.getMediaFileName();
                                        info.setMediaUrl(mediaUrl);
                                    }
                                }
                                // Sorted in place by MediaInfo's natural order before delivery.
                                Collections.sort(mediaInfos);
                                listener.OnRequestFinish(error, statusCode, mediaInfos);
                            } else {
                                listener.OnRequestFinish(error, statusCode, null);
                            }
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

    public void fetchLastFileThumb(final CameraRequestListener listener) {
        // Reads the "value" field, not "msg", of the reply for key last_file_name; it is null when
        // the camera code is not RSP_OK.
        final String url = URL_CTRL_GET + "?k=last_file_name";
        mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                            String msg = null;
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                msg = cameraRsp.getString("value");
                            }
                            listener.OnRequestFinish(error, statusCode, msg);
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }
    
    public void fetchMediaMd5(final String mediaUrl, final CameraRequestListener listener) {
        // mediaUrl is a path such as those set in handleListFolderVideoOrPic, and "?act=md5" is
        // appended to it.
        String url = mediaUrl + "?act=md5";
        mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                            String msg = null;
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                msg = cameraRsp.getString("msg");
                            }
							
                            listener.OnRequestFinish(error, statusCode, msg);
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

    public void syncDeviceDateTime(String date, String time,
            final CameraRequestListener listener) {
        // date and time go into the query unencoded; the result is the camera's response code.
        String url = URL_DATE_TIME + "?date=" + date + "&time=" + time;
        mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            if (error == 0 && statusCode == 200) {
                                CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                                listener.OnRequestFinish(error, statusCode, cameraRsp.code);
                            } else {
                                listener.OnRequestFinish(error, statusCode, data);
                            }
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

    public void fetchMediaInfo(String mediaUrl, final CameraRequestListener listener) {
        // The path-based form of getMediaItemInfo, with the same CameraMediaInfo or null result.
        String url = mediaUrl + "?act=info";
        mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                CameraMediaInfo info = cameraRsp.getCameraMediaInfo();
                                listener.OnRequestFinish(error, statusCode, info);
                            } else {
                                listener.OnRequestFinish(error, statusCode, null);
                            }
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

    public void fetchMediaExifInfo(String mediaUrl, final CameraRequestListener listener) {
        // Sends "?act=rot" and reports the "msg" field on RSP_OK, null on another camera code, or
        // the raw bytes on transport failure.
        String url = mediaUrl + "?act=rot";
        mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                String msg = null;
                                if (cameraRsp.code == CameraRespond.RSP_OK) {
                                    msg = cameraRsp.getString("msg");
                                }
                                listener.OnRequestFinish(error, statusCode, msg);
                            } else {
                                listener.OnRequestFinish(error, statusCode, null);
                            }
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

    public void fetchSettingMovResolutionOrMl(String key, final CameraRequestListener listener) {
        // Like getConfig but skips CameraConfig parsing and returns the raw "value" string, or
        // null.
        String url = URL_CTRL_GET + "?k=" + key;
        mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                            String msg = null;
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                msg = cameraRsp.getString("value");
                            }
                            listener.OnRequestFinish(error, statusCode, msg);
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

    public void setSettingMovResolutionOrMl(String key, String value,
            final CameraRequestListener listener) {
        // Unlike setConfig, which returns the response code, this reports the "msg" field of the
        // reply.
        String url = URL_CTRL_SET + "?" + key + "=" + value;
        mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                            String msg = null;
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                msg = cameraRsp.getString("msg");
                            }
                            listener.OnRequestFinish(error, statusCode, msg);
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

    public void getTimelapseCapCount(final CameraRequestListener listener) {
        mHttpRequestQueue.request(URL_CTRL_TIMELAPSE_COUNT, HTTP_COMMAND_TIMEOUT,
                new HttpRequestQueue.RequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, byte[] data) {
                        if (error == 0 && statusCode == 200) {
                            CameraRespond cameraRsp = CameraRespond.parseCameraResponse(data);
                            // Starts at 0 and stays 0 when the camera code is not RSP_OK, so a
                            // zero result does not by itself show that the count was read.
                            int msg = 0;
                            if (cameraRsp.code == CameraRespond.RSP_OK) {
                                msg = cameraRsp.getInt("msg");
                            }
                            listener.OnRequestFinish(error, statusCode, msg);
                        } else {
                            listener.OnRequestFinish(error, statusCode, data);
                        }
                    }
                });
    }

}
