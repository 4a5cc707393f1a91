/*
 * Holds the connected camera's identity in static fields, so all instances and callers share one
 * set of values and the last constructor call wins.
 */
package com.renvozo.smartcamera.controller;

import android.text.TextUtils;

/**
 * 相机型号/版本/蓝牙版本信息
 *
 */
public class CameraInfo {

    public static int deviceType;
    public static String model;
    public static String softwareVersion;
    public static String bleVersion;
    public static String hardwareVersion;
    public static String btMac;

    public static String mac;

    public static final int DEVICE_MEIGO = 0;
    public static final int DEVICE_MALACCA = 1;

    public CameraInfo() {

    }

    /**
     * Writes the shared statics and resets btMac to null and mac to an empty string.
     */
    public CameraInfo(String model, String softwareVersion, String hardwareVersion, String bleVersion) {

        CameraInfo.model = model;
        CameraInfo.softwareVersion = softwareVersion;
        CameraInfo.hardwareVersion = hardwareVersion;
        CameraInfo.bleVersion = bleVersion;
        CameraInfo.btMac = null;
        CameraInfo.mac = "";
    }

    public String getFirmwareBinaryKey() {
        return model;
    }

    @Override
    public String toString() {
        // Reads the static fields, so every instance prints the same text.
        StringBuilder sb = new StringBuilder();
        sb.append("model:").append(model)
                .append(" sw:").append(softwareVersion)
                .append(" hw:").append(hardwareVersion)
                .append(" ble:").append(bleVersion)
                .append(" mac:").append(btMac);
        return sb.toString();
    }



    public static void setMac(String cameramac) {
        // Keeps the old mac when the argument is null, empty or unchanged.
        if(!TextUtils.isEmpty(cameramac) && !cameramac.equals(CameraInfo.mac)) {
            CameraInfo.mac = cameramac;
        }
    }

    public static String getCameraMac(){
        return mac;
    }

}
