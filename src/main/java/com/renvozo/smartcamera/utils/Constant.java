package com.renvozo.smartcamera.utils;

import android.os.Environment;

/**
 * The folders the app keeps its files in, under a SmartCamera folder on external storage.
 */
public class Constant {

    /**
     * Read once, when the class is first loaded; every folder below is built from this path.
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/SmartCamera";

    public static final String PHOTO_DOWNLOAD_DIR = ROOT_DIR + "/Photos";

    public static final String VIDEO_DOWNLOAD_DIR = ROOT_DIR + "/Videos";

    public static final String DELAY_VIDEO_DOWNLOAD_DIR = ROOT_DIR + "/DelayVideos";

    public static final String THUMB_DOWNLOAD_DIR = ROOT_DIR + "/.thumbnails";

    public static final String APK_FW_DOWNLOAD_DIR = ROOT_DIR + "/Download";

    /**
     * Firmware always goes to this one fixed file name inside the Download folder.
     */
    public static final String FW_UPGRADE_ABSOLUTE_PATH = APK_FW_DOWNLOAD_DIR + "/firmware.bin";
}
