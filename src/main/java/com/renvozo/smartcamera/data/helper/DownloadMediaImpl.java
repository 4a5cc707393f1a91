/*
 * Column names, table name and content URIs for the download records that DownloadManager reads
 * and writes through a ContentResolver.
 */
package com.renvozo.smartcamera.data.helper;

import android.net.Uri;

public class DownloadMediaImpl {
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SAVEFILENAME = "file_name_saved";
    public static final String COLUMN_CAMERAMAC = "camera_mac";
    public static final String COLUMN_FILENAME = "file_name";
    public static final String COLUMN_FILEMD5 = "file_md5";
    public static final String COLUMN_FILEDATE = "file_date";
    public static final String COLUMN_FILETYPE = "file_type";
    public static final String COLUMN_FILEKEY = "file_key";
    public static final String DB_TABLE = "downloads";
    public static final String SCHEME = "content://";
    public static final String AUTHORITY = "com.renvozo.smartcamera";
    private static final String PATH_NOTES = "/camera_download";
    private static final String PATH_NOTE_ID = "/camera_download/";
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_NOTES);
    /**
     * The same path with a trailing slash, meant as a base for appending a row id.
     */
    public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_NOTE_ID);
}
