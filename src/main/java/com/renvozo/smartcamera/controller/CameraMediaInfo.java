/*
 * Describes one playback media item and turns its size and duration into display labels; a fake
 * item yields null labels.
 */
package com.renvozo.smartcamera.controller;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.Locale;

/**
 *
 * 回放 相机详情
 */
public class CameraMediaInfo implements Serializable {
    public boolean fake = false; /* mock item */
    public int w;
    public int h;

    public int vts; //视频时间戳
    public int dur;

    public Boolean compatibleWithAndroid() {
        return true;
    }


    public String resolutionText() {
        if (fake)
            return null;

        // Height is tested before width, so 1920x1080 gives "1080P" and only other heights reach
        // the width checks; sizes that match no check give an empty string.
        if (h == 1080) {
            return "1080P";
        } else if (h == 720) {
            return "720P";
        } else if (w == 4096) {
            return "4096P";
        } else if (w == 3840) {
            return "4K";
        } else if (w == 848){
            return "WVGA";
        }

        return "";
    }

    @SuppressLint("DefaultLocale")
    public String durationText() {
        if (fake)
            return null;

        // Treats dur as seconds with no hour field, e.g. 125 gives "02:05" and 3600 gives "60:00".
        int mm = dur / 60;
        int ss = dur % 60;
        return String.format(Locale.US, "%02d:%02d", mm, ss);
    }
}
