/*
 * Loads the app's own videos and photos from MediaStore on a background AsyncTask, sorts them,
 * gives each a date-section index, and then copies the entries whose files still exist into a list
 * owned by the caller before notifying a listener. queryLocalDataAndRefresh cancels any running
 * task and starts a new QueryDataTask. Its doInBackground calls queryLocalMediaData, which runs a
 * video query, then an image query, and passes the combined list to sortAndInitGridSections.
 * onPostExecute runs on the UI thread: it filters out missing files, replaces the caller's list
 * contents under that list's lock, and calls onFreshData. The background sort and getSectionCount
 * share mGridSections and mSectionIndex under the helper's monitor, while isLoading is set by
 * onPreExecute and cleared by cancelTask or setLoading.
 */
package com.renvozo.smartcamera.data.helper;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.renvozo.smartcamera.controller.CameraMediaInfo;
import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LocalMediaHelper {
    // Init
    private static LocalMediaHelper mInstance = null;
    /**
     * True from the task's onPreExecute until cancelTask or setLoading(false) clears it; UI code
     * reads it through isLoading().
     */
    private boolean isLoading = false;

    /**
     * Maps each section date string to its index, for example "X" to 0 and "Y" to 1; it is rebuilt
     * on every sort, and its size is what getSectionCount reports.
     */
    private HashMap<String, Integer> mGridSections = null;
    /**
     * The next section index; each load starts again at 0.
     */
    private int mSectionIndex = 0;

    /**
     * The task currently loading, or null when none is running; each queryLocalDataAndRefresh call
     * replaces it.
     */
    private QueryDataTask mQueryDataTask = null;

    /**
     * Called from onPostExecute on the UI thread, after the caller's list has been refreshed.
     */
    public interface LocalGalleryDataListener {
        public void onFreshData();
    }

    private LocalMediaHelper() {
        mGridSections = new HashMap<String, Integer>();
    }

    public static LocalMediaHelper getInstance() {
        if (mInstance == null) {
            mInstance = new LocalMediaHelper();
        }

        return mInstance;
    }

    /**
     * Returns before any data is loaded; pArrayList is filled later by the task, and pListener
     * fires after that. Because this calls AsyncTask.execute, it must be called from the main
     * thread.
     */
    public void queryLocalDataAndRefresh(Context pContext,
            ArrayList<MediaInfo> pArrayList, LocalGalleryDataListener pListener) {

        Logger.i("test_loading", "queryLocalDataAndRefresh begin");
        if (mQueryDataTask != null) {
            Logger.i("test_loading", "mQueryDataTask cancelTask");
            // Cancelling the older task first means only the newest query ends up writing into the
            // caller's list.
            cancelTask();
        }

        mQueryDataTask = new QueryDataTask(pContext, pArrayList, pListener);
        mQueryDataTask.execute();

        Logger.i("test_loading", "queryLocalDataAndRefresh end");

    }

    /**
     * cancel(true) may interrupt the background query while it runs. Calling this with no task
     * running does nothing.
     */
    public void cancelTask() {
        if (mQueryDataTask != null) {
            mQueryDataTask.cancel(true);
            mQueryDataTask = null;
            isLoading = false;
        }
    }

    private final String[] RECORDING_FOLDER_PATH_ARRAY = new String[] {
            "SmartCamera/Edited", "SmartCamera/Photos", "SmartCamera/Videos"
    };

    private ArrayList<MediaInfo> queryLocalMediaData(Context pContext) {
        // Each filter is a substring match on the file path column. For example,
        // "/sdcard/SmartCamera/Videos/a.mp4" matches the video filter, and this query also takes
        // DelayVideos; the image query below takes Edited and Photos.
        String where;
        ArrayList<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();
        where = " _data like '%/SmartCamera/Videos/%'"
                + " or _data like '%/SmartCamera/DelayVideos/%'";

        // Video
        Cursor mediaFileCursor = pContext.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.MediaColumns.DATA,
                        MediaStore.Video.VideoColumns.DURATION,
                        MediaStore.Video.VideoColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.Video.VideoColumns.WIDTH,
                        MediaStore.Video.VideoColumns.HEIGHT,
                        MediaStore.Video.VideoColumns._ID
                }, where,
                null, null);

        try {
            // A null cursor or an empty result skips the loop, and the finally block still closes
            // whatever cursor exists.
            if (mediaFileCursor != null && mediaFileCursor.getCount() != 0) {
                // The loop reads the current row and then calls moveToNext, so it needs this
                // initial moveToFirst to run exactly getCount times.
                mediaFileCursor.moveToFirst();

                int size = mediaFileCursor.getCount();
                int dataColumnIndex = mediaFileCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int durationColumnIndex = mediaFileCursor
                        .getColumnIndex(MediaStore.Video.Media.DURATION);
                // Images.Media.DISPLAY_NAME is the shared MediaColumns name, so it finds the
                // display-name column projected for videos.
                int displayNameColumnIndex = mediaFileCursor
                        .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int dateModifiedIndex = mediaFileCursor.
                        getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                int mediaWidthIndex = mediaFileCursor
                        .getColumnIndex(MediaStore.Video.Media.WIDTH);
                int mediaHeightIndex = mediaFileCursor
                        .getColumnIndex(MediaStore.Video.Media.HEIGHT);
                int mediaIdIndex = mediaFileCursor
                        .getColumnIndex(MediaStore.Video.Media._ID);

                for (int i = 0; i < size; i++) {
                    String displayName = mediaFileCursor.getString(displayNameColumnIndex);
                    // MediaStore stores DATE_MODIFIED in seconds since the epoch, and that value
                    // is what becomes the entry's date.
                    long createDate = mediaFileCursor.getLong(dateModifiedIndex);
                    String mediaLocalPath = mediaFileCursor.getString(dataColumnIndex);
                    // Only videos get a media id; image entries are never given one.
                    int mediaId = mediaFileCursor.getInt(mediaIdIndex);
                    MediaInfo info = new MediaInfo(displayName, createDate,
                            displayName, displayName, null, mediaLocalPath);

                    int duration = mediaFileCursor.getInt(durationColumnIndex);
                    int mediaWidth = mediaFileCursor.getInt(mediaWidthIndex);
                    int mediaHeight = mediaFileCursor.getInt(mediaHeightIndex);

                    CameraMediaInfo cameraMediaInfo = new CameraMediaInfo();
                    // Integer division truncates, so a 2999 ms clip is recorded as 2 seconds.
                    cameraMediaInfo.dur = duration / 1000; // 毫秒转成秒
                    cameraMediaInfo.w = mediaWidth;
                    cameraMediaInfo.h = mediaHeight;

                    info.setMediaVideoInfo(cameraMediaInfo);
                    info.setMediaId(mediaId);
                    mediaInfos.add(info);

                    mediaFileCursor.moveToNext();
                }
            }
        } catch (IllegalStateException e) {
            // A cursor failure stops that query's loop, but entries already added stay in the
            // result.
            e.printStackTrace();
        } finally {
            if (mediaFileCursor != null) {
                // Closing happens in finally, so the cursor is released even when reading throws.
                mediaFileCursor.close();
                mediaFileCursor = null;
            }
        }

        // Iamge
        where = " (_data like '%/SmartCamera/Edited/%'"
                + " or _data like '%/SmartCamera/Photos/%')";

        // Same pattern as the video query, but there are no duration or size columns; photos carry
        // null video info and no media id.
        Cursor mediaImageFileCursor = pContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.MediaColumns.DATA,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.MediaColumns._ID
                }, where,
                null, null);

        try {
            if (mediaImageFileCursor != null && mediaImageFileCursor.getCount() != 0) {
                mediaImageFileCursor.moveToFirst();

                int size = mediaImageFileCursor.getCount();
                int dataColumnIndex = mediaImageFileCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int displayNameColumnIndex = mediaImageFileCursor
                        .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int dateModifiedIndex = mediaImageFileCursor.
                        getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                int mediaIdIndex = mediaImageFileCursor
                        .getColumnIndex(MediaStore.Images.Media._ID);

                for (int i = 0; i < size; i++) {
                    String displayName = mediaImageFileCursor.getString(displayNameColumnIndex);
                    long createDate = mediaImageFileCursor.getLong(dateModifiedIndex);
                    String mediaLocalPath = mediaImageFileCursor.getString(dataColumnIndex);

                    MediaInfo info = new MediaInfo(displayName, createDate,
                            displayName, displayName, null, mediaLocalPath);
                    info.setMediaVideoInfo(null);
                    mediaInfos.add(info);

                    mediaImageFileCursor.moveToNext();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (mediaImageFileCursor != null) {
                mediaImageFileCursor.close();
                mediaImageFileCursor = null;
            }
        }

        // The list is sorted and sectioned here on the background thread, so onPostExecute
        // receives it already ordered.
        sortAndInitGridSections(mediaInfos);
        return mediaInfos;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * 排序并在这里初始化sections下标-
     *
     * @param pArrayList
     */
    private synchronized void sortAndInitGridSections(ArrayList<MediaInfo> pArrayList) {
        // After sorting, sections are numbered in order of first appearance. For example, date
        // strings "X", "X", "Y" get sections 0, 0, 1, and the map then holds 2 entries.
        CommonUtils.mediaInfoSort(pArrayList);
        // Called from the background thread, while getSectionCount may read the same map from the
        // UI thread: both hold the helper's lock.
        mGridSections.clear();
        mSectionIndex = 0;

        // Init gridSections
        for (MediaInfo mi : pArrayList) {
            String sectionString = mi.getMediaSectionDateString();
            if (mGridSections.containsKey(sectionString)) {
                int sectionIndex = mGridSections.get(sectionString);
                mi.setMediaSection(sectionIndex);
            } else {
                mGridSections.put(sectionString, mSectionIndex);
                mi.setMediaSection(mSectionIndex);
                mSectionIndex++;
            }
        }
    }

    /**
     * An inner, non-static class, so it can set the helper's isLoading and call
     * queryLocalMediaData.
     */
    class QueryDataTask extends AsyncTask<Void, Object, ArrayList<MediaInfo>> {

        ArrayList<MediaInfo> mLocalArrayList;
        Context mContext;
        LocalGalleryDataListener mListener;

        QueryDataTask(Context pContext, ArrayList<MediaInfo> pArrayList,
                LocalGalleryDataListener pListener) {
            mLocalArrayList = pArrayList;
            mContext = pContext;
            mListener = pListener;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts, so isLoading() reports true for
            // the whole query.
            isLoading = true;

        };

        @Override
        protected ArrayList<MediaInfo> doInBackground(Void... params) {
            // If the task was cancelled before starting, it skips both MediaStore queries and
            // returns null.
            return !isCancelled() ? queryLocalMediaData(mContext) : null;
        }

        protected void onPostExecute(ArrayList<MediaInfo> pResult) {
            super.onPostExecute(pResult);

            // Entries that survive keep the sorted order and the section indices assigned in the
            // background.
            if (!isCancelled() && pResult != null) {
                // Drop entries whose files no longer exist
                ArrayList<MediaInfo> tempLocalArrayList = new ArrayList<MediaInfo>();
                for (int i = 0; i < pResult.size(); i++) {
                    MediaInfo item = pResult.get(i);
                    String mediaLocalPath = item.getMediaLocalPath();

                    File f = new File(mediaLocalPath);
                    if (!f.exists()) {
                        // Asks the media scanner to forget the missing file, so later queries stop
                        // returning it.
                        CommonUtils.notifyMediaScanDeleteFile(mContext, mediaLocalPath);
                    } else {
                        tempLocalArrayList.add(item);
                    }
                }

                // Sync here
                if (!isCancelled()) {
                    // Locks the caller's list so that code synchronizing on the same list never
                    // sees it half-replaced. Clearing and then adding in place keeps the caller's
                    // reference valid.
                    synchronized (mLocalArrayList) {
                        mLocalArrayList.clear();
                        mLocalArrayList.addAll(tempLocalArrayList);
                    }
                }
            }

            // Reached even when pResult is null, so the listener must not be null.
            mListener.onFreshData();
        }
    }

    /**
     * Returns the number of distinct section strings from the last load, or 0 before any load; it
     * shares the helper's lock with sortAndInitGridSections.
     */
    public synchronized int getSectionCount() {
        return mGridSections.size();
    }

    public void setLoading(boolean pLoading) {
        isLoading = pLoading;
    }

}
