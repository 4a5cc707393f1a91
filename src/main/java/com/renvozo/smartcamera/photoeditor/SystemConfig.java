/*
 * Defines image size limits and storage paths under external storage, and creates the cache and
 * save folders when the class initializes.
 */
package com.renvozo.smartcamera.photoeditor;

import android.os.Environment;

import java.io.File;

public class SystemConfig {
    /** 照片编辑缩放图片的最大长边 */
    public static final int MAX_SHOW_SIZE = 800;
    public static final int MAX_IMAGE_SIZE = 1500;
    /** SDCARD根 */
    public static final String SD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MtDemo";
    /** 结果保存目录 */
    public static final String SAVE_ROOT = SD_ROOT + "/result";
    /** 缓存目录 */
    public static final String CACHE_ROOT = SD_ROOT + "/temp";

    static {
        // Runs on first read of a path field; the int constants are inlined, so reading them skips
        // this. mkdirs also creates SD_ROOT.
        File cacheDir = new File(CACHE_ROOT);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File saveDir = new File(SAVE_ROOT);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
    }
}
