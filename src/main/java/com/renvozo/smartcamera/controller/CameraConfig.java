/*
 * Gathers the codes exchanged with the camera (mode codes, mode name fragments, setting keys,
 * setting ids, setting kinds, command results and file-type flags) and models one camera setting.
 * parseJsonConfig turns a JSON setting object into an instance that holds either a choice list or
 * an integer range. The "ev" and "mwb" settings are then rewritten into choice lists of display
 * labels. The static helpers translate between device integers and UI numbers. They do this either
 * linearly, through the map arrays and the config's min and max, or by nearest match in the two
 * paired EV tables.
 */
package com.renvozo.smartcamera.controller;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera配置参数
 */
public class CameraConfig {
    /**
     * Holds one device-side integer and one UI float, the same pairing as one index of the EV
     * tables below.
     */
    static class EvItem {
        int actual;
        float ui;
    }

    /**
     * Mode codes put the family in one high bit (bit 4 record, bit 5 playback, bit 6 capture) and
     * the sub-state in the low bits, so the masks further down can test the family alone; 0 sets
     * no family bit.
     */
    public static final int kCameraModeUnknown = 0;

    public static final int kCameraModeRecIdle = (1 << 4) | (0);
    public static final int kCameraModeRecording = (1 << 4) | (1);

    public static final int kCameraModePlaybackIdle = (1 << 5) | (0);
    public static final int kCameraModePlaybacking = (1 << 5) | (1);
    public static final int kCameraModePlaybackPaused = (1 << 5) | (2);

    public static final int kCameraModeCaptureIdle = (1 << 6) | (0);
    public static final int kCameraModeCaptureTimelapseIdle = (1 << 6) | (1);
    public static final int kCameraModeCaptureTimelapsing = (1 << 6) | (2);
    public static final int kCameraModeCaptureBurst = (1 << 6) | (3);

    /**
     * Bit 7 is outside every family bit, so a bare busy code is neither record, playback nor
     * capture under the mask tests.
     */
    public static final int kCameraModeBusy = (1 << 7);

    /**
     * Fragments searched for inside textual mode names such as "rec_ing" or "cap_tl_idle";
     * CameraHelper.toStdCameraMode tests them in the order record, capture, playback.
     */
    public static final String kCameraModeRecord = "rec";
    public static final String kCameraModePlayback = "pb";
    public static final String kCameraModeCapture_ = "cap";

    public static final String[] CONFIG_METER_MODE = {"Center", "Average", "Spot"};
    public static final String[] CONFIG_MOVFMT_MODE = {"4KP30", "1080P30", "1080P60", "720P240", "WVGAP30"};

    public static final String vCameraModeCaptureSingle = "single"; // cap
    public static final String vCameraModeCaptureTimelapse = "time_lapse"; // cap
    public static final String vCameraModeCaptureContinuous = "continuous"; // cap

    public static final String kCameraPbSpeed1x = "1x";
    public static final String kCameraPbSpeed2x = "2x";
    public static final String kCameraPbSpeed4x = "4x";
    public static final String kCameraPbSpeed8x = "8x";
    public static final String kCameraPbSpeed16x = "16x";
    public static final String kCameraPbSpeed32x = "32x";
    public static final String kCameraPbSpeed64x = "64x";

    public static final String kCameraPbDirectionForward = "fw";
    public static final String kCameraPbDirectionBackward = "bw";

    public static final String kCameraPbStopOptLastFrame = "pic";
    public static final String kCameraPbStopOptBackground = "bg";

    public static final int kCommandSuccess = 0;
    public static final int kCommandFailed = 1;
    public static final int kCommandBusy = 2;
    public static final int kCommandTimedOut = 3;

    public static final int kCameraFileTypeVideo = (1);
    public static final int kCameraFileTypePhoto = (1 << 1);
    /**
     * Evaluates to 2 | 1 | 2 = 3, the same bits as video and photo together.
     */
    public static final int kCameraFileTypeIncludeMd5 = (1 << 1) | kCameraFileTypeVideo | kCameraFileTypePhoto;
    public static final int kCameraFileTypeIncludeAll = (1 << 2);
    /**
     * Evaluates to 4 | 1 = 5.
     */
    public static final int kCameraFileTypeIncludeAllWithTime = kCameraFileTypeIncludeAll | (1);

    /**
     * Values of the JSON "type" field; parseJsonConfig reads "opts" for choice, "max"/"min"/"step"
     * for range, and nothing extra for any other type.
     */
    public static final int kCameraConfigTypeChoice = 1;
    public static final int kCameraConfigTypeRange = 2;
    public static final int kCameraconfigTypeString = 3;
    /**
     * 0x29 is 41, one above the last setting id below (CAMERA_CONFIG_PC_CONNECTED = 40).
     */
    public static final int CAMERA_CONFIG_NONE = 0x29;

    /**
     * Values of the JSON "key" field; parseJsonConfig compares the key against kConfigKeyEv and
     * kConfigKeyMWb to rewrite those two settings.
     */
    public static final String kConfigKeyMovFormat = "movfmt";
    public static final String kConfigKeyPhotoSize = "photosize";
    public static final String kConfigKeyWb = "wb"; // white balance
    public static final String kConfigKeyIso = "iso";
    public static final String kConfigKeySharpness = "sharpness";
    public static final String kConfigKeyContrast = "contrast";
    public static final String kConfigKeySaturation = "saturation";
    public static final String kConfigKeyBrightness = "brightness";

    public static final String kConfigKeyMetering = "meter_mode";
    public static final String kConfigKeyEv = "ev";
    public static final String kConfigKeyDriveMode = "drive_mode";
    public static final String kConfigKeyBurstSpd = "burst_spd";
    public static final String kConfigKeyPhotoBurst = "burst";

    public static final String kConfigKeyDelayInterval = "photo_tl_interval";
    public static final String kConfigKeyDelayCapNum = "photo_tl_num";
    public static final String kConfigKeyPhotoTimelapse = "photo_tl";

    public static final String kConfigKeyPhotoQuality = "photo_q";
    public static final String kConfigKeyNoiseReduction = "??";
    public static final String kConfigKeyAutoPowerOff = "??";

    public static final String kConfigKeyBattery = "battery";
    public static final String kConfigKeyFlicker = "flicker";
    public static final String kConfigKeyApKey = "ap_key";
    public static final String kConfigKeyLed = "led";
    public static final String kConfigKeyBeep = "beep";
    public static final String kConfigKeySSID = "ssid";
    public static final String kConfigKeyShutterAngle = "shutter_angle";
    public static final String kConfigKeyIris = "iris"; /* 手动光圈 */
    public static final String kConfigKeyFocusMethod = "focus"; /* AF/MF */

    public static final String kConfigKeyAfMode = "af_mode";
    public static final String kConfigKeyAfArea = "af_area";
    public static final String kConfigKeyLensZoom = "lens_zoom";
    public static final String kConfigKeyMfDrive = "mf_drive";

    public static final String kConfigKeyCAF = "caf";
    public static final String kConfigKeyLcd = "lcd";
    public static final String kConfigKeyRotation = "rotation";

    public static final String kConfigKeyMWb = "mwb"; // 手动白平衡

    public static final String kConfigKeyMaxExposureTime = "max_exp";

    public static final String kConfigKeySQR_MOV_ON_ROT = "sqr_mov_on_rot";

    public static final String kConfigWhiteBalanceAuto = "Auto";
    public static final String kConfigWhiteBalanceManual = "Manual";

    public static final String kConfigFocusMethodMF = "MF";
    public static final String kConfigFocusMethodAF = "AF";

    public static final String kConfigAfModeNormal = "Normal";
    public static final String kConfigAfModeFace = "Face";
    public static final String kConfigAfModeSelection = "Selection";

    public static final String kConfigLensZoomIn = "in";
    public static final String kConfigLensZoomOut = "out";
    public static final String kConfigLensZoomStop = "stop";

    /**
     * Numeric setting ids, consecutive from 0 to 40.
     */
    public static final int CAMERA_CONFIG_MOVIE_FORMAT = 0;
    public static final int CAMERA_CONFIG_PHOTO_SIZE = 1;

    public static final int CAMERA_CONFIG_WB = 2;
    public static final int CAMERA_CONFIG_ISO = 3;
    public static final int CAMERA_CONFIG_SHARPNESS = 4;
    public static final int CAMERA_CONFIG_CONTRAST = 5;
    public static final int CAMERA_CONFIG_AE_METER_MODE = 6;
    public static final int CAMERA_CONFIG_SCENCE = 7;

    /* 特效 */
    public static final int CAMERA_CONFIG_DIGITAL_EFFECT = 8;
    public static final int CAMERA_CONFIG_FLICKER_REDUCTION = 9;
    /* 频率 */

    public static final int CAMERA_CONFIG_VIDEO_SYSTEM = 10;
    public static final int CAMERA_CONFIG_WIFI_ONOFF = 11;
    /* WiFi 设置 */

    public static final int CAMERA_CONFIG_EV_BIAS = 12;
    public static final int CAMERA_CONFIG_BATTERY = 13;
    public static final int CAMERA_CONFIG_SATURATION = 14;
    public static final int CAMERA_CONFIG_BRIGHTNESS = 15;

    public static final int CAMERA_CONFIG_NOISE_REDUCTION = 16;
    public static final int CAMERA_CONFIG_PHOTO_QUALITY = 17;

    public static final int CAMERA_CONFIG_LCD_ONOFF = 18;
    public static final int CAMERA_CONFIG_ROTATION = 19;
    public static final int CAMERA_CONFIG_VERSION = 20;

    public static final int CAMERA_CONFIG_IRIS = 21;
    public static final int CAMERA_CONFIG_FOCUS_METHOD = 22;
    public static final int CAMERA_CONFIG_AF_AREA = 23;
    public static final int CAMERA_CONFIG_MAGNIFY_POSITION = 24;
    public static final int CAMERA_CONFIG_NEW_FW = 25;
    public static final int CAMERA_CONFIG_HW_VERSION = 26;
    public static final int CAMERA_CONFIG_DO_AF = 27;
    public static final int CAMERA_CONFIG_CAF_ONOFF = 28;
    public static final int CAMERA_CONFIG_LENS_ATTACHED = 29;
    public static final int CAMERA_CONFIG_LED_ENABLE = 30;
    public static final int CAMERA_CONFIG_BEEPER_ENABLE = 31;
    public static final int CAMERA_CONFIG_AF_MODE = 32;
    public static final int CAMERA_CONFIG_MF_DRIVE = 33;

    /* 型号name */
    public static final int CAMERA_CONFIG_MODEL_NAME = 34;
    public static final int CAMERA_CONFIG_LCD_BACKLIGHT_LEVEL = 35;

    public static final int CAMERA_CONFIG_PHOTO_BURST = 36;    /* 图片连拍 */
    public static final int CAMERA_CONFIG_RTC_TIME = 37;   /* 同步相机时间 */
    public static final int CAMERA_CONFIG_BT_MAC = 38;   /* BT mac地址 */
    public static final int CAMERA_CONFIG_MAX_SHUTTER_TIME = 39;

    public static final int CAMERA_CONFIG_PC_CONNECTED = 40;

    /**
     * MODE_MASK 0xF0 keeps bits 4 to 7, busy included, e.g. kCameraModeRecording 0x11 & 0xF0 =
     * 0x10; each family mask tests a single bit.
     */
    public static final int CAMERA_MODE_MODE_MASK = 0xF0;
    public static final int CAMERA_MODE_REC_MASK = 1 << 4;

    public static final int CAMERA_MODE_PLAYBACK_MASK = 1 << 5;

    public static final int CAMERA_MODE_STILL_MASK = 1 << 6;
    /**
     * Fields of one parsed setting; mCurrentValue stays a string for every type, and for the
     * rewritten ev and mwb settings it holds the display label rather than the device number when
     * a match is found.
     */
    public String mKey;
    public int mType;
    public boolean mIsReadOnly;
    public String mCurrentValue;

    /**
     * Set from mCurrentValue only when the JSON type is range; otherwise it stays 0, and the ev
     * rewrite still compares against it.
     */
    public int mIntValue; /* only for kCameraConfigTypeRange */
    public int mMax; /* only for kCameraConfigTypeRange */
    public int mMin; /* only for kCameraConfigTypeRange */
    public int mStep; /* only for kCameraConfigTypeRange */
    /**
     * parseJsonConfig always creates this list; a config made with new CameraConfig() leaves it
     * null, and toString then throws for the choice type.
     */
    public ArrayList<String> mChoices; /* only for kCameraConfigTypeChoice */

    @Override
    public String toString() {
        // Prints choices comma-separated with no trailing comma, e.g. { key:ev type:1 ro:false
        // value:0.0 choice:[-3.0,...] }; range configs add max, min and step, and other types
        // print only the common fields.
        StringBuilder strB = new StringBuilder();
        strB.append("{");
        strB.append(" key:").append(this.mKey);
        strB.append(" type:").append(this.mType);
        strB.append(" ro:").append(this.mIsReadOnly);
        strB.append(" value:").append(this.mCurrentValue);
        switch (this.mType) {
            case kCameraConfigTypeChoice:
                strB.append(" choice:[");
                for (int i = 0; i < this.mChoices.size(); i++) {
                    if (i == this.mChoices.size() - 1) {
                        strB.append(this.mChoices.get(i));
                    } else {
                        strB.append(this.mChoices.get(i)).append(",");
                    }
                }
                strB.append("]");
                break;

            case kCameraConfigTypeRange:
                strB.append(" max:").append(this.mMax);
                strB.append(" min:").append(this.mMin);
                strB.append(" step:").append(this.mStep);
                break;

            default:
        }
        strB.append("}");
        return strB.toString();
    }

    /**
     * Reads key, type, ro and value, then the type-specific fields. Any exception is printed and
     * swallowed, so a config is always returned, filled only up to the field that failed; e.g. a
     * missing "value" leaves mCurrentValue null and the range fields at 0.
     */
    static CameraConfig parseJsonConfig(JSONObject jConfigObject) {
        CameraConfig config = new CameraConfig();
        config.mChoices = new ArrayList<>();
        try {
            config.mKey = jConfigObject.getString("key");
            config.mType = jConfigObject.getInt("type");

            int readonly = jConfigObject.getInt("ro");
            // Any positive ro counts as read-only; 0 or a negative value is writable.
            config.mIsReadOnly = (readonly > 0) ? true : false;

            config.mCurrentValue = jConfigObject.getString("value");

            switch (config.mType) {
                case kCameraConfigTypeChoice:
                    JSONArray opts = jConfigObject.getJSONArray("opts");
                    for (int i = 0; i < opts.length(); i++) {
                        config.mChoices.add(opts.getString(i));
                    }
                    break;

                case kCameraConfigTypeRange:
                    config.mMax = jConfigObject.getInt("max");
                    config.mMin = jConfigObject.getInt("min");
                    config.mStep = jConfigObject.getInt("step");
                    // A non-numeric value throws NumberFormatException here; it is caught below,
                    // which also skips the ev and mwb rewrites.
                    config.mIntValue = Integer.valueOf(config.mCurrentValue);
                    break;

                default:
            }

            // For ev, the setting becomes a choice list of all 19 UI labels, and the current value
            // becomes the label whose device entry equals mIntValue, e.g. 32 gives "1.0"; with no
            // exact match mCurrentValue keeps the raw device string.
            if (config.mKey.equals(kConfigKeyEv)) {
                config.mType = kCameraConfigTypeChoice;
                for (int i = 0; i < EvMapActualItem.length; i++) {
                    config.mChoices.add(String.format("%.1f", EvMapUiItem[i]));
                    if (config.mIntValue == EvMapActualItem[i]) {
                        config.mCurrentValue = String.format("%.1f", EvMapUiItem[i]);
                    }
                }
            }

            // For mwb, the range is expanded into Kelvin labels from mMin to mMax inclusive by
            // mStep, e.g. 3000, 3200, 100 gives 3000K, 3100K, 3200K, and the current value is
            // replaced by the matching label.
            if (config.mKey.equals(kConfigKeyMWb)) {
                config.mType = kCameraConfigTypeChoice;
                for (int i = config.mMin; i <= config.mMax; i += config.mStep) {
                    config.mChoices.add(String.format(Locale.getDefault(), "%dK", i));
                    if (config.mIntValue == i) {
                        config.mCurrentValue = String.format(Locale.getDefault(), "%dK", i);
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return config;
    }

    /* return: string according to current value. */
    public static String valueOf(CameraConfig config, int value) {
        int i = 0;
        float[] map = default_map;
        if (config.mKey.equalsIgnoreCase(kConfigKeyEv)) {
            map = ae_map;
        }

        // Dividing the int range by a float keeps the fraction; the step index on the next line is
        // then truncated toward zero.
        float i_order = (config.mMax - config.mMin) / ((map[0] - map[1]) / map[2]);
        i = (int) ((value - config.mMin) / i_order);

        if (config.mKey.equalsIgnoreCase(kConfigKeyEv)) {
            return String.format("%.1f", (map[1] + (i * map[2])));
        } else {
            return String.format("%d", (int) (map[1] + (i * map[2])));
        }
    }

    /**
     * Computes the same step index as valueOf but returns an int; for ev the float result is
     * truncated, so 1.0 becomes 1 and -0.7 becomes 0.
     */
    public static int intValueOf(CameraConfig config, int value) {
        float[] map = default_map;
        if (config.mKey.equalsIgnoreCase(kConfigKeyEv)) {
            map = ae_map;
        }

        float i_order = (config.mMax - config.mMin) / ((map[0] - map[1]) / map[2]);
        int i = (int) ((value - config.mMin) / i_order);
        if (config.mKey.equalsIgnoreCase(kConfigKeyEv)) {
            return (int) (map[1] + (i * map[2]));
        } else {
            return (int) (map[1] + (i * map[2]));
        }
    }

    /**
     * Inverse of valueOf: the UI value becomes a truncated step index, which is then scaled back
     * into device units starting from mMin; with the default map, min 0 and max 200, the value 50
     * gives 0 + 2 * 50 = 100.
     */
    public static int getUiValue(CameraConfig config, float value) {
        float[] map = default_map;
        if (config.mKey.equalsIgnoreCase(kConfigKeyEv)) {
            map = ae_map;
        }
        int i = (int) ((value - map[1]) / map[2]);

        return (int) (config.mMin + ((config.mMax - config.mMin) / ((map[0] - map[1]) / map[2])) * i);

    }

    /* map for AE compensation on camera */
    private static int[] EvMapActualItem = {
            -96, -86, -74, -64, -54, -42, -32, -22, -10, 0,
            10, 22, 32, 42, 54, 64, 74, 86, 96
    };

    /**
     * Index-aligned with EvMapActualItem: the same index gives a device value and its UI EV stop,
     * e.g. index 12 pairs 32 with 1.0.
     */
    private static float[] EvMapUiItem = {
            -3.0f, -2.7f, -2.3f, -2.0f, -1.7f, -1.3f, -1.0f, -0.7f, -0.3f, 0.0f,
            0.3f, 0.7f, 1.0f, 1.3f, 1.7f, 2.0f, 2.3f, 2.7f, 3.0f
    };
    /**
     * Each map is read as upper bound, lower bound and UI step by the linear conversions above.
     */
    static float[] ae_map = {3.0f, -3.0f, 0.1f, 1.0f};
    static float[] default_map = {100.0f, 0.0f, 1.0f, 1.0f};

    /**
     * Returns the device EV value at a table index as a string, e.g. 9 gives "0", or null for an
     * index outside 0 to 18.
     */
    public static String getActualEvByIndex(int idx) {
        if (idx < 0 || idx >= EvMapActualItem.length) {
            return null;
        }

        return String.valueOf(EvMapActualItem[idx]);
    }

    /**
     * Nearest-match lookup from device value to UI stop. The strict comparison keeps the first of
     * two equally close entries, so 27 (5 away from both 22 and 32) gives 0.7. Values past either
     * end clamp to -3.0 or 3.0.
     */
    static float convertEvIntToFloat(int actual) {
        int min_diff = 999999;
        float value = 0;

        for (int i = 0; i < EvMapActualItem.length; i++) {
            int diff;
            if (actual > EvMapActualItem[i]) {
                diff = actual - EvMapActualItem[i];
            } else {
                diff = EvMapActualItem[i] - actual;
            }

            if (diff < min_diff) {
                min_diff = diff;
                value = EvMapUiItem[i];
            }
        }

        return value;
    }

    /**
     * Reverse nearest-match lookup, e.g. 0.4 is closest to 0.3 and gives 10; exactly equal
     * distances keep the earlier entry.
     */
    static int convertEvFloatToEv(float value) {
        float min_diff = 99999;
        int actual = 0;

        for (int i = 0; i < EvMapUiItem.length; i++) {
            float diff;
            if (value > EvMapUiItem[i]) {
                diff = value - EvMapUiItem[i];
            } else {
                diff = EvMapUiItem[i] - value;
            }

            if (diff < min_diff) {
                min_diff = diff;
                actual = EvMapActualItem[i];
            }
        }

        return actual;
    }
}
