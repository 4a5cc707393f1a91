/*
 * Keeps a record of media files downloaded from a camera in a content-provider table, and mirrors
 * the loaded rows in an in-memory map keyed by media key. The single shared instance is created
 * from a Context by the first getInstance(Context) call; until then the no-argument getInstance
 * returns null. insertMediaInfo writes rows, while queryMediaInfos and isDownloaded read rows into
 * the map through putMediaInfo. removeKey drops a key from both the map and the table, and
 * queryMediaInfos uses it to prune entries whose saved file is no longer in the download folder
 * for its type.
 */
package com.renvozo.smartcamera.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.utils.Constant;
import com.renvozo.smartcamera.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DownloadManager {
    private final String TAG = "DownloadManager";
    private static DownloadManager mInstance = null;
    private Context mContext;
    /**
     * Cache of records by media key; queryMediaInfos clears and refills it, isDownloaded adds to
     * it without clearing, and getMediaInfos returns this same map object.
     */
    private HashMap<String, MediaInfo> mInfos = null;
    /**
     * Changed only through setEverQueryDB and by queryMediaInfos, which resets it to false and
     * never sets it to true itself.
     */
    private boolean isEverQuery = false;

    private DownloadManager(Context pContext) {
        this.mContext = pContext;
        mInfos = new HashMap<>();
    }

    /**
     * Only the first call's Context is kept; later calls return the existing instance whatever
     * Context they pass.
     */
    public static DownloadManager getInstance(Context pContext) {
        if (mInstance == null) {
            mInstance = new DownloadManager(pContext);
        }
        return mInstance;
    }

    public static DownloadManager getInstance() {
        return mInstance;
    }

    public void insertMediaInfo(MediaInfo mediaInfo, int mediaType, String fileNameSaved) {
        ContentValues values = new ContentValues();

        // .MOV files are stored under an .MP4 name
        if (!TextUtils.isEmpty(fileNameSaved) && fileNameSaved.toUpperCase().endsWith(".MOV")) {
                // Drops the last four characters and appends ".MP4", so "CLIP01.mov" becomes
                // "CLIP01.MP4"; the match ignores case but the new extension is always upper case.
                fileNameSaved = fileNameSaved.substring(0, fileNameSaved.length() - 4) + ".MP4";
        }

        // The caller's MediaInfo is updated as well, so after the call it holds the renamed saved
        // name.
        mediaInfo.setMediaFileNameSaved(fileNameSaved);
        values.put(DownloadMediaImpl.COLUMN_SAVEFILENAME, mediaInfo.getMediaFileNameSaved());
        values.put(DownloadMediaImpl.COLUMN_FILENAME, mediaInfo.getMediaFileName());
        values.put(DownloadMediaImpl.COLUMN_FILEMD5, mediaInfo.getMediaFileMd5());
        values.put(DownloadMediaImpl.COLUMN_FILEDATE, mediaInfo.getMediaCreateDateValue());
        values.put(DownloadMediaImpl.COLUMN_CAMERAMAC, mediaInfo.getCameraMac());
        // The type comes from the mediaType argument, not from the MediaInfo.
        values.put(DownloadMediaImpl.COLUMN_FILETYPE, mediaType);
        values.put(DownloadMediaImpl.COLUMN_FILEKEY, mediaInfo.getMediaKey());
        // The returned row Uri is only logged; the in-memory map is not updated here.
        Uri insertUri = mContext.getContentResolver().insert(DownloadMediaImpl.CONTENT_URI,
                values);
        Log.v(TAG, " insertMediaInfo :" + insertUri);
    }

    public void deleteMediaKey(String mediaKey) {
        ContentResolver contentResolver = mContext.getContentResolver();
        // Removes every row with this key from the table only; removeKey is the method that also
        // clears the map entry.
        int deleteCount = contentResolver.delete(DownloadMediaImpl.CONTENT_URI,
                DownloadMediaImpl.COLUMN_FILEKEY + "=?", new String[]{
                        mediaKey
                });
        Log.v(TAG, " delete mediaKey:" + mediaKey + ";delete count:" + deleteCount);
    }

    public HashMap<String, MediaInfo> queryMediaInfos(String where, String[] selectionArgs) {
        // The cache is emptied first, so the returned map holds only rows matched by this query.
        mInfos.clear();
        isEverQuery = false;
        Cursor cursor = null;
        Logger.i("pmpmpm", "msg --- " + selectionArgs);
        Logger.i("pmpmpm", "msg ----------- " + selectionArgs[0]);
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            // Rows come back ordered by file date ascending; where and selectionArgs are passed to
            // the provider unchanged.
            cursor = contentResolver.query(DownloadMediaImpl.CONTENT_URI, null, where,
                    selectionArgs, DownloadMediaImpl.COLUMN_FILEDATE + " ASC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String fileName = cursor.getString(cursor.getColumnIndex(DownloadMediaImpl
                            .COLUMN_FILENAME));
                    String fileMd5 = cursor.getString(cursor.getColumnIndex(DownloadMediaImpl
                            .COLUMN_FILEMD5));
                    Long fileDate = cursor.getLong(cursor.getColumnIndex(DownloadMediaImpl
                            .COLUMN_FILEDATE));
                    String saveFileName = cursor.getString(cursor.getColumnIndex(DownloadMediaImpl
                            .COLUMN_SAVEFILENAME));
                    String cameraMac = cursor.getString(cursor.getColumnIndex(DownloadMediaImpl
                            .COLUMN_CAMERAMAC));
                    String mediaKey = cursor.getString(cursor.getColumnIndex(DownloadMediaImpl
                            .COLUMN_FILEKEY));
                    MediaInfo mediaInfo = new MediaInfo(fileName, fileDate, fileMd5,
                            saveFileName, cameraMac, null);
                    mediaInfo.setMediaKey(mediaKey);
                    // A key that appears in several rows keeps only the last row read.
                    putMediaInfo(mediaInfo);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Any failure is printed, and the method goes on with whatever rows were added before
            // it.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Second pass: each cached entry is checked against the file it should have on disk.
        Iterator iter = mInfos.entrySet().iterator();
        ArrayList<String> missingKeys = new ArrayList<>();
        while (iter.hasNext()) {
            HashMap.Entry entry = (HashMap.Entry) iter.next();
            MediaInfo value = (MediaInfo) entry.getValue();

            String path = "";

            // The folder depends on media type, e.g. a photo saved as "A.JPG" is looked up at
            // PHOTO_DOWNLOAD_DIR/A.JPG; any type other than photo or delay video uses the video
            // folder.
            if (value.getMediaType() == MediaInfo.TYPE_PHOTO) {
                path = Constant.PHOTO_DOWNLOAD_DIR + File.separator + value.getMediaFileNameSaved();
            } else if (value.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY) {
                path = Constant.DELAY_VIDEO_DOWNLOAD_DIR + File.separator + value.getMediaFileNameSaved();
            } else {
                path = Constant.VIDEO_DOWNLOAD_DIR + File.separator + value.getMediaFileNameSaved();
            }

            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (!file.exists()) {
                    missingKeys.add(value.getMediaKey());
                }
            }
        }

        // Removal waits until iteration ends because removeKey changes mInfos, which would break
        // the iterator mid-loop; each removal also deletes that key's table rows.
        for (int i = 0; i < missingKeys.size(); i++) {
            removeKey(missingKeys.get(i));
        }

        // This is the shared field, not a copy, so later calls that change the cache also change
        // what the caller holds.
        return mInfos;
    }

    /**
     * Returns the last row read for the key, or null when nothing matches or the query fails;
     * every matched row is also added to the cache.
     */
    public MediaInfo isDownloaded(String pMediaKey) {
        MediaInfo mediaInfo = null;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            String selections = DownloadMediaImpl.COLUMN_FILEKEY + " = ?";
            cursor = contentResolver.query(DownloadMediaImpl.CONTENT_URI, null, selections, new
                    String[]{
                            pMediaKey
                    }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String fileName = cursor.getString(cursor.getColumnIndex(DownloadMediaImpl
                            .COLUMN_FILENAME));
                    String fileMd5 = cursor.getString(cursor.getColumnIndex(DownloadMediaImpl
                            .COLUMN_FILEMD5));
                    Long fileDate = cursor.getLong(cursor.getColumnIndex(DownloadMediaImpl
                            .COLUMN_FILEDATE));
                    String saveFileName = cursor.getString(cursor.getColumnIndex(DownloadMediaImpl
                            .COLUMN_SAVEFILENAME));
                    String cameraMac = cursor.getString(cursor.getColumnIndex(DownloadMediaImpl
                            .COLUMN_CAMERAMAC));
                    String mediaKey = cursor.getString(cursor.getColumnIndex(DownloadMediaImpl
                            .COLUMN_FILEKEY));
                    mediaInfo = new MediaInfo(fileName, fileDate, fileMd5, saveFileName, cameraMac,
                            null);
                    mediaInfo.setMediaKey(mediaKey);
                    putMediaInfo(mediaInfo);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return mediaInfo;
    }


    /**
     * Replaces any earlier entry with the same key.
     */
    public void putMediaInfo(MediaInfo pMediaInfo) {
        synchronized (this) {
            mInfos.put(pMediaInfo.getMediaKey(), pMediaInfo);
        }
    }

    public HashMap<String, MediaInfo> getMediaInfos() {
        return mInfos;
    }

    public MediaInfo getMediaInfo(String pKey) {
        if (mInfos != null && mInfos.containsKey(pKey)) {
            return mInfos.get(pKey);
        }
        return null;
    }

    /**
     * The map entry and the table rows are removed under the same lock as putMediaInfo.
     */
    public void removeKey(String pKey) {
        synchronized (this) {
            if (mInfos != null) {
                mInfos.remove(pKey);
            }
            deleteMediaKey(pKey);
        }
    }

    public boolean isEverQueryDB() {
        return isEverQuery;
    }

    public void setEverQueryDB(boolean isQuery) {
        isEverQuery = isQuery;
    }

    /**
     * Deletes matching rows from the table only; cache entries with that MD5 stay in mInfos.
     */
    public void deleteRecordByMd5(String fileMd5) {
        ContentResolver contentResolver = mContext.getContentResolver();
        int deleteCount = contentResolver.delete(DownloadMediaImpl.CONTENT_URI,
                DownloadMediaImpl.COLUMN_FILEMD5 + " = ?", new String[]{fileMd5});
        Log.v(TAG, "deleteRecordByMd5():" + fileMd5 + ";delete count:" + deleteCount);
    }
}
