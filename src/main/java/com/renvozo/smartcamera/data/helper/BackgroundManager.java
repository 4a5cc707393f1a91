/*
 * Drops the camera Wi-Fi hotspot link while the app stays out of the foreground and reconnects it
 * when the app returns, using a Handler queue with two message codes. sendReconnectOtherMessage
 * schedules a disconnect 5 seconds ahead, and sendReconnectCameraMessage cancels that pending
 * disconnect and posts an immediate reconnect. The handler checks foreground status again when
 * each message runs, so a message that no longer fits the app's state does nothing. initContext
 * and initWifiConnectionUtil must be called before any message is handled, because the handler
 * uses both.
 */
package com.renvozo.smartcamera.data.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renvozo.smartcamera.utils.WifiConnectionUtil;

import java.util.List;

public class BackgroundManager {

    //用来标识 wifi 连接需要执行的操作
    private final int  DISCONNECT_CAMERA_WIFI = 0;
    private final int CONNECT_CAMERA_WIFI =1;


    //处于后台时，延迟断开相机Wi-Fi的时间（毫秒）
    private final long DISCONNECT_CAMERA_WIFI_DELAY_TIME = 5000;

    /**
     * The field is volatile so that the double-checked lock in getInstance never shows another
     * thread a partly built instance.
     */
    private volatile static BackgroundManager instance;

    private Context mContext = null;

    private WifiConnectionUtil mWifiConnectionUtil =null;

    protected BackgroundManager() {

    }


    public void initContext(Context pContext) {
        this.mContext = pContext;
    }

    public void initWifiConnectionUtil(WifiConnectionUtil pWifiConnectionUtil) {
        this.mWifiConnectionUtil = pWifiConnectionUtil;
    }

    public static BackgroundManager getInstance() {
        if (instance == null) {
            synchronized (BackgroundManager.class) {
                if (instance == null) {
                    instance = new BackgroundManager();
                }
            }
        }
        return instance;
    }

    /**
     * 判断当前应用进程是否处于后台运行。
     */
    private boolean isBackground() {
        // Finds this app's own process by its package name. It returns true when that process's
        // importance is anything but IMPORTANCE_FOREGROUND, and false when the process is in the
        // foreground or is not listed.
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(mContext.getPackageName())) {
                Log.i("app_utils", "此appimportace ="
                        + appProcess.importance
                        + ",context.getClass().getName()="
                        + mContext.getClass().getName());
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i("app_utils", "处于后台"
                            + appProcess.processName);
                    return true;
                } else {
                    Log.i("app_utils", "处于前台"
                            + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 处理断开/连接相机wifi热点的消息：后台时断开，前台时重连
     */
    private Handler mBackgroundHandler = new Handler(){
        // The no-argument Handler binds to the Looper of the thread that first builds this
        // singleton, so both actions run on that thread.
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case DISCONNECT_CAMERA_WIFI:
                    if(isBackground()){
                        mWifiConnectionUtil.disconnectWifi();
                    }
                    break;
                case CONNECT_CAMERA_WIFI:
                    if(!isBackground()){
                        mWifiConnectionUtil.reconnectPreCameraWifi();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 延迟发送 断开连接相机wifi热点 消息
     */
    public void sendReconnectOtherMessage(){
        // Schedules a disconnect only when none is pending, so repeated calls do not push the
        // deadline back. A call at 0 s and another at 3 s still give a disconnect at 5 s.
        if(!mBackgroundHandler.hasMessages(DISCONNECT_CAMERA_WIFI)){
            mBackgroundHandler.sendEmptyMessageDelayed(DISCONNECT_CAMERA_WIFI , DISCONNECT_CAMERA_WIFI_DELAY_TIME);
        }
    }

    /**
     * 发送 连接相机wifi热点 消息
     */
    public void sendReconnectCameraMessage(){
        // Removing the pending disconnect first means that an app returning within the 5 seconds
        // keeps its camera link.
        if(mBackgroundHandler.hasMessages(DISCONNECT_CAMERA_WIFI)){
            mBackgroundHandler.removeMessages(DISCONNECT_CAMERA_WIFI);
        }
        if(!mBackgroundHandler.hasMessages(CONNECT_CAMERA_WIFI)){
            mBackgroundHandler.sendEmptyMessage(CONNECT_CAMERA_WIFI);
        }
    }
}
