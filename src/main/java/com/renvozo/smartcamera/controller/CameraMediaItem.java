/*
 * Describes one media file on the camera by folder and file name, classifying it as image, video,
 * raw or unknown from its extension and deriving MIME strings, a lookup key and a /DCIM download
 * path from those names. The two-name constructor sets only the type, while the flag constructor
 * sets the flag and the type together; checkIsVideo brings the flag in line with the name
 * afterwards.
 */
package com.renvozo.smartcamera.controller;

import android.annotation.SuppressLint;

import java.util.Locale;

public class CameraMediaItem {

    /**
     * Type codes returned by getType; the flag constructor only ever yields IMAGE or VIDEO.
     */
    public static final int MEDIA_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_RAW = 4;

    public String mFileName;
    public String mFolder;
    /**
     * Not set by any constructor here, so it stays null until assigned from outside.
     */
    public CameraMediaInfo mInfo;
    public boolean isVideo;
    private int mType;

    public CameraMediaItem() {

    }

    public CameraMediaItem(String folderName, String fileName, boolean isVideo) {
        this.mFolder = folderName;
        this.mFileName = fileName;
        this.isVideo = isVideo;
        if (isVideo) {
            mType = MEDIA_TYPE_VIDEO;
        } else {
            mType = MEDIA_TYPE_IMAGE;
        }
    }

    public CameraMediaItem(String folder, String fileName) {
        this.mFileName = fileName;
        this.mFolder = folder;

        // Uppercasing with Locale.US keeps the suffix checks case-insensitive and independent of
        // the device locale, so "clip.mov" matches ".MOV". This constructor leaves isVideo false
        // even for a video name.
        String upperFileName = mFileName.toUpperCase(Locale.US);
        if (upperFileName.endsWith(".JPG")) {
            mType = MEDIA_TYPE_IMAGE;
        } else if (upperFileName.endsWith(".MP4") ||
                upperFileName.endsWith(".MOV") ||
                upperFileName.endsWith(".AVI") ||
                upperFileName.endsWith(".TS")) {
            mType = MEDIA_TYPE_VIDEO;
        } else if (upperFileName.endsWith(".NEF") ||
                upperFileName.endsWith(".CR2") ||
                upperFileName.endsWith(".DNG") ||
                upperFileName.endsWith(".ARW") ||
                upperFileName.endsWith(".SRW") ||
                upperFileName.endsWith(".PEF") ||
                upperFileName.endsWith(".CR") ||
                upperFileName.endsWith(".NEF")) {
            mType = MEDIA_TYPE_RAW;
        } else {
            mType = MEDIA_TYPE_UNKNOWN;
        }
    }

    /**
     * Only .JPG and the four video suffixes change the flag; any other name, such as a raw file,
     * keeps its current value.
     */
    public void checkIsVideo() {
        String upperFileName = mFileName.toUpperCase(Locale.US);
        if (upperFileName.endsWith(".JPG")) {
            isVideo = false;
        } else if (upperFileName.endsWith(".MP4") ||
                upperFileName.endsWith(".MOV") ||
                upperFileName.endsWith(".AVI") ||
                upperFileName.endsWith(".TS")) {
            isVideo = true;
        }
    }

    public int getType() {
        return mType;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFolderName() {
        return mFolder;
    }

    /**
     * Folder and file name are joined with no separator, e.g. "100MEDIA" and "A.JPG" give
     * "100MEDIAA.JPG".
     */
    public String getKey() {
        return mFolder + mFileName;
    }

    /**
     * .MOV is reported as video/mp4, and every suffix not listed, including .TS and the raw
     * suffixes, falls back to image/jpg.
     */
    public String getMime() {
        return mFileName.toUpperCase(Locale.US).endsWith(".JPG") ? "image/jpg" :
                mFileName.toUpperCase(Locale.US).endsWith(".MOV") ? "video/mp4" :
                        mFileName.toUpperCase(Locale.US).endsWith(".MP4") ? "video/mp4" :
                                mFileName.toUpperCase(Locale.US).endsWith(".AVI") ? "video/x-msvideo"
                                        : "image/jpg";
    }

    /**
     * Two items are equal when both folder and file name match; the type and the video flag are
     * not compared.
     */
    public boolean equals(Object o) {
        CameraMediaItem item = (CameraMediaItem) o;
        return mFolder.equals(item.mFolder) && mFileName.equals(item.mFileName);
    }

    public static String getShareMime(String file) {
        return file.toUpperCase(Locale.US).endsWith(".JPG") ? "image/*" :
                file.toUpperCase(Locale.US).endsWith(".MOV") ? "video/*" :
                        file.toUpperCase(Locale.US).endsWith(".MP4") ? "video/*"
                                : "image/*";
    }

    /**
     * Like getShareMime, but gives the concrete video/mp4 for .MOV and .MP4.
     */
    public static String getMimeForAndroidMediaScanner(String file) {
        return file.toUpperCase(Locale.US).endsWith(".JPG") ? "image/*" :
                file.toUpperCase(Locale.US).endsWith(".MOV") ? "video/mp4" :
                        file.toUpperCase(Locale.US).endsWith(".MP4") ? "video/mp4"
                                : "image/*";
    }

    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format(Locale.US, "item: %s/%s type:%d", this.mFolder, this.mFileName, mType);
    }

    /**
     * Example: folder "100MEDIA" and file "IMG_0001.JPG" give "/DCIM/100MEDIA/IMG_0001.JPG".
     */
    public String getDownloadPath() {
        StringBuilder strB = new StringBuilder();
        strB.append("/DCIM/").append(mFolder).append("/").append(mFileName);
        return strB.toString();
    }
}
