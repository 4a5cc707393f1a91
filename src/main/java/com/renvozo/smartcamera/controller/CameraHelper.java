/*
 * Reads camera modes in two forms and formats time counters for display. Textual modes are matched
 * by substring ("rec", "cap", "pb", "ing"), while integer modes are tested against CameraConfig's
 * family bits. toStdCameraMode and toCameraModeName convert between the two forms. The integer
 * mode constants repeat CameraConfig's values, so codes from either class compare equal.
 */
package com.renvozo.smartcamera.controller;

import android.text.TextUtils;

import java.util.Locale;

/**
 * camera相关helper
 *
 */
public class CameraHelper {

    public static final int kCameraModeUnknown = 0;

    public static final int kCameraModeRecIdle = (1 << 4) | (0);
    public static final int kCameraModeRecording = (1 << 4) | (1);

    public static final int kCameraModePlaybackIdle = (1 << 5) | (0);
    public static final int kCameraModePlaybacking = (1 << 5) | (1);
    public static final int kCameraModePlaybackPaused = (1 << 5) | (2);

    public static final int kCameraModeCaptureIdle = (1 << 6) | (0);
    public static final int kCameraModeCaptureTimelapseIdle = (1 << 6) | (1);
    public static final int kCameraModeCaptureTimelapsing = (1 << 6) | (2);

    public static final int kCameraModeBusy = (1 << 7);

    /**
     * These are substring tests, so mode must be non-null; a name containing several fragments
     * answers true to each matching test.
     */
    public static boolean isPlaybackMode(String mode) {
        return mode.contains(CameraConfig.kCameraModePlayback);
    }

    public static boolean isCaptureMode(String mode) {
        return mode.contains(CameraConfig.kCameraModeCapture_);
    }

    public static boolean isRecordMode(String mode) {
        return mode.contains(CameraConfig.kCameraModeRecord);
    }

    /**
     * True for any name containing "ing", so "pb_ing" and "cap_tl_ing" count as well as "rec_ing".
     */
    public static boolean isRecording(String mode) {
        return mode.contains("ing");
    }


    /**
     * Each integer test checks one family bit, so 0 and the bare busy code 0x80 are false for all
     * three.
     */
    public static boolean isPlaybackMode(int mode) {
        if ((mode & CameraConfig.CAMERA_MODE_PLAYBACK_MASK) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isRecordMode(int mode) {
        if ((mode & CameraConfig.CAMERA_MODE_REC_MASK) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCaptureMode(int mode) {
        if ((mode & CameraConfig.CAMERA_MODE_STILL_MASK) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlisted codes, kCameraModeBusy among them, fall through to the default name.
     */
    public static String toCameraModeName(int mode) {
        String s;
        switch (mode) {
            case kCameraModeUnknown:
                s = "unkonwn";
                break;

            case kCameraModePlaybackIdle:
                s = "pb";
                break;

            case kCameraModeRecIdle:
                s = "rec";
                break;

            case kCameraModeRecording:
                s = "rec_ing";
                break;

            case kCameraModePlaybacking:
                s = "pb_ing";
                break;

            case kCameraModePlaybackPaused:
                s = "pb_paused";
                break;

            case kCameraModeCaptureIdle:
                s = "cap";
                break;

            case kCameraModeCaptureTimelapseIdle:
                s = "cap_tl_idle";
                break;

            case kCameraModeCaptureTimelapsing:
                s = "cap_tl_ing";
                break;

            case CameraConfig.kCameraModeCaptureBurst:
                s = "cap_burst";
                break;

            default:
                s = "unkonwn";
                break;
        }

        return s;
    }

    /**
     * Record is checked before capture and playback, so the first family found in that order
     * decides; null and names with no fragment give 0. Capture names without a known sub-state,
     * such as "cap", fall back to capture idle, so the name toCameraModeName gives
     * kCameraModeCaptureIdle maps back to the same code.
     */
    public static int toStdCameraMode(String mode) {
        int s = 0;
        if (mode == null) {
            return 0;
        }

        if (mode.contains(CameraConfig.kCameraModeRecord)) {
            /* rec_ing */
            if (mode.contains("ing")) {
                s = kCameraModeRecording;
            } else {
                s = kCameraModeRecIdle;
            }
        } else if (mode.contains(CameraConfig.kCameraModeCapture_)) {
            if (mode.contains("cap_tl_ing")) {
                s = kCameraModeCaptureTimelapsing;
            } else if (mode.contains("cap_tl_idle")) {
                s = kCameraModeCaptureTimelapseIdle;
            } else if (mode.contains("cap_idle")) {
                s = kCameraModeCaptureIdle;
            } else if (mode.contains("cap_burst")) {
                s = CameraConfig.kCameraModeCaptureBurst;
            } else {
                s = kCameraModeCaptureIdle;
            }
        } else if (mode.contains(CameraConfig.kCameraModePlayback)) {
            /* pb_ing*/
            if (mode.contains("ing")) {
                s = kCameraModePlaybacking;
            } else if (mode.contains("pb_paused")) {
                s = kCameraModePlaybackPaused;
            } else {
                s = kCameraModePlaybackIdle;
            }
        }

        return s;
    }

    /**
     * Null input, or text that Integer.valueOf rejects (surrounding spaces included), keeps
     * "00:00:00".
     */
    public static String formatRecordingTiming(String second) {
        String timing = "00:00:00";
        if (second == null) {
            return timing;
        }

        try {
            int sec = Integer.valueOf(second);
            timing = formatRecordingTiming(sec);
        } catch (Exception e) {
            /* not a number, keep the default */
        }
        return timing;
    }

    /**
     * Hours are not wrapped at 24, e.g. 3725 gives 01:02:05 and 90000 gives 25:00:00.
     */
    public static String formatRecordingTiming(int sec) {
        int hh = sec / (60 * 60);
        int mm = (sec % (60 * 60)) / 60;
        int ss = (sec % (60 * 60)) % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hh, mm, ss);
    }

    /**
     * 定时拍时间(秒)格式化为 mm:ss
     *
     * @param sec 秒数
     */
    public static String formatTimelapseTiming(int sec) {
        // Minutes are unbounded, e.g. 125 gives 02:05 and 3600 gives 60:00.
        int mm = (sec) / 60;
        int ss = sec % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", mm, ss);
    }


    /**
     * Splits minutes into hours and minutes, e.g. 135 gives 02h15m.
     */
    public static String formatRecordingRemain(int minutes) {
        int hh = minutes / 60;
        int mm = minutes % 60;
        return String.format(Locale.getDefault(), "%02dh%02dm", hh, mm);
    }

    /**
     * Null input or non-numeric text keeps "00h00m".
     */
    public static String formatRecordingRemain(String minute) {
        String timing = "00h00m";
        if (minute == null) {
            return timing;
        }

        try {
            int minutes = Integer.valueOf(minute);
            timing = formatRecordingRemain(minutes);
        } catch (Exception e) {
            /* not a number, keep the default */
        }
        return timing;
    }

    /**
     * Parses "mm:ss" into seconds, e.g. "02:05" gives 125. pTime must contain a colon, otherwise
     * substring(0, -1) throws; everything after the first colon is read as seconds.
     */
    public static int getSecondsOfTime(String pTime) {
        int secondNum = 0;
        String min = pTime.substring(0, pTime.indexOf(":"));
        String seconds = pTime.substring(pTime.indexOf(":") + 1, pTime.length());

        // A leading zero triggers removal of every 0 in that part, so "05" becomes "5" and "00"
        // becomes empty, which the isEmpty checks below skip.
        if (min.indexOf("0") == 0) {
            min = min.replace("0", "");
        }
        if (seconds.indexOf("0") == 0) {
            seconds = seconds.replace("0", "");
        }

        if (!TextUtils.isEmpty(min)) {
            secondNum += Integer.parseInt(min) * 60;
        }
        if (!TextUtils.isEmpty(seconds)) {
            secondNum += Integer.parseInt(seconds);
        }

        return secondNum;
    }

}
