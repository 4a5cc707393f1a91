/*
 * Tracks, in static flags, whether the shared camera session should survive the next activity
 * pause. keepSessionOn sets the keep flag; onActivityPause consumes it once, either keeping the
 * session and returning false or closing it through CameraController and returning true.
 * startActivity, finish and onBackKeyPress clear the flag first, so the following pause closes the
 * session, and onActivityResume clears it again.
 */
package com.renvozo.smartcamera.utils;

import android.content.Context;
import android.content.Intent;

import com.renvozo.smartcamera.controller.CameraController;

public class AppActiveUtils {
    private static final boolean DEBUG = true;
    private static final String TAG = "AppActiveUtils";
    //在activity的onPause的时候是否保持相机模块的session
    private static boolean sKeeyCameraSessionWhenPause = false;
    //onPause时关闭了相机session后置为true，onResume时复位
    private static boolean mAcquireSessionWhenActivityResume = false;

    /**
     *  使用这个接口进行Intent跳转，会在onPause的时候关闭相机模块
     */
    public static void startActivity(Context context, Intent intent) {
        keepSessionOff();
        if (null != context && null != intent) {
            context.startActivity(intent);
        }
        if (DEBUG) {
            Logger.d(TAG, "start Activity");
        }
    }

    /**
     *  以代码直接调用到finish的地方，需要手动设置关闭相机模块
     */
    public static void finish(String tag) {
        keepSessionOff();
        if (DEBUG) {
            Logger.d(TAG, "finish " + tag);
        }
    }

    /**
     * 不在onPause的时候关闭相机模块，如果activity结束，直接调用finish接口
     */
    public static void keepSessionOn() {
        sKeeyCameraSessionWhenPause = true;
    }

    public static void keepSessionOff() {
        sKeeyCameraSessionWhenPause = false;
    }

    public static void onBackKeyPress(String tag) {
        // 返回键后在onPause时关闭相机
        sKeeyCameraSessionWhenPause = false;
        if (DEBUG) {
            Logger.d(TAG, "onBackKeyPress " + tag);
        }
    }

    public static boolean onActivityPause(String tag) {
        Logger.i("HttpWorkerRunnable", "onActivityPause : sKeeyCameraSessionWhenPause : " + sKeeyCameraSessionWhenPause);
        // The keep request lasts for one pause only; it is reset here, so a second pause without
        // another keepSessionOn call closes the session.
        if (sKeeyCameraSessionWhenPause) {
            if (DEBUG) {
                Logger.d(TAG, "onPause keep session " + tag);
            }
            sKeeyCameraSessionWhenPause = false;
            return false;
        }
        Logger.d(TAG, "CLOSE SESSION");
        // Records that a close happened; onActivityResume only resets this flag and reopens
        // nothing.
        mAcquireSessionWhenActivityResume = true;
        if (DEBUG) {
            Logger.d(TAG, "onPause close session " + tag);
        }
        //开始进行session关闭
        CameraController.getSharedCameraController().closeSession(null);
        return true;
    }

    public static void onActivityResume(String tag) {
        // Resume drops any pending keep request so it cannot carry over into a later pause.
        sKeeyCameraSessionWhenPause = false;
        if (DEBUG) {
            Logger.d(TAG, "onResume " + tag);
        }

        if (mAcquireSessionWhenActivityResume) {
            mAcquireSessionWhenActivityResume = false;
        }
    }
}
