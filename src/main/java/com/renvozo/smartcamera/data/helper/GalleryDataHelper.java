/*
 * Keeps one shared copy of the camera's media list and of the phone-side list, loads the camera
 * list through a CameraController, and answers position and date-group queries for gallery
 * screens. requestGalleryData throttles refreshes, checks for a card, lists the DCIM folders and
 * sends one listing request per folder. Each answer is gathered into mBufferFiles, and the last
 * one to arrive sorts the buffer, assigns date sections, folds delay-video groups and swaps the
 * result into mAllFiles. Progress goes to the single registered IGalleryDataListener, and list
 * changes go to every GalleryDataChangeListener.
 */
package com.renvozo.smartcamera.data.helper;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.smartcamera.BaseActivity;
import com.renvozo.smartcamera.GalleryActivity;
import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.controller.CameraController.CameraRequestListener;
import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.data.MediaRelationInfo;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GalleryDataHelper {
    /**
     * Direction codes for getMediaRelationInfo: GET_NEXT moves the window to the previous video
     * position (a lower index), and GET_PRE moves it to the next one (a higher index).
     */
    public static final int GET_NEXT = 0;
    public static final int GET_PRE = 1;
    
    /**
     * The lookup methods pick mAllFiles for SOURCE_FROM_CAMERA; any other value selects
     * mAllLocalFiles.
     */
    public static final int SOURCE_FROM_CAMERA = 0;
    public static final int SOURCE_FROM_PHONE = 1;
    private static GalleryDataHelper mInstance = null;
    /**
     * Static, so one display listener serves the instance however often it is rebound to a new
     * activity; registering replaces the previous listener.
     */
    private static IGalleryDataListener mGalleryDataListener;

    /**
     * Next section number to hand out. init resets it to 0, so each load numbers its sections from
     * 0.
     */
    private Integer mSectionIndex = 0;

    /**
     * Maps each section date string to its section number, so its size is the number of distinct
     * dates seen in the last sort.
     */
    private HashMap<String, Integer> mGridSections = null;

    /**
     * Set only after a fully successful load, so a failed round does not delay the next request;
     * requests within mMinFreshTimeInterval ms of it only redraw the adapter.
     */
    private long mPreFreshTime = 0;
    private int mMinFreshTimeInterval = 3000;
    /**
     * Read through isLoading() under the instance lock.
     */
    private boolean isLoading = false;
    private final String TAG = "GalleryDataHelper";

    /**
     * The published camera list that adapters read; it is only replaced as a whole in
     * copyNewArray.
     */
    private ArrayList<MediaInfo> mAllFiles;
    /**
     * Supplied from outside through setLocalList and null until then.
     */
    private ArrayList<MediaInfo> mAllLocalFiles;

    /**
     * Staging list filled by the folder answers of the current round and copied into mAllFiles
     * only once every answer has arrived.
     */
    private ArrayList<MediaInfo> mBufferFiles;

    private Context mContext;

    /**
     * Number of folder listing answers still expected; init replaces it with a fresh counter
     * before each fetch.
     */
    private AtomicInteger mPendingFolderCount;
    private BaseActivity mActivity;
    private CameraController mCameraController;

    private List<GalleryDataChangeListener> mDataChangeListeners = new ArrayList<GalleryDataChangeListener>();

    /**
     * Only the first call builds the instance. Later calls move it to their activity and its
     * controller, and the no-argument overload returns null until then.
     */
    public static GalleryDataHelper getInstance(BaseActivity context) {
        if (null == mInstance) {
            mInstance = new GalleryDataHelper(context);
        } else {
            mInstance.mActivity = context;
            mInstance.mCameraController = context.getController();
        }
        return mInstance;
    }
    
    public static GalleryDataHelper getInstance() {
        return mInstance;
    }

    public ArrayList<MediaInfo> getGalleryData() {
        return mAllFiles;
    }

    public ArrayList<MediaInfo> getLocalGalleryData() {
        return mAllLocalFiles;
    }

    public void setLocalList(ArrayList<MediaInfo> pList) {
        mAllLocalFiles = pList;
    }

    public List<MediaInfo> getMediaDataList(int pIntentFrom) {
        return (pIntentFrom == GalleryDataHelper.SOURCE_FROM_CAMERA)? mAllFiles: mAllLocalFiles;
    }

    /**
     * onRequestBegin is always sent first. onRequestEnd is sent only from the folder-listing
     * callback, so the throttled path and the card-check failures never send it.
     */
    public void requestGalleryData() {

        if (mGalleryDataListener != null) {
            mGalleryDataListener.onRequestBegin();
        }
        // The first call passes, because mPreFreshTime starts at 0 and the difference is the whole
        // epoch time in ms.
        long intervalTime = System.currentTimeMillis() - mPreFreshTime;

        // If the clock went backwards, the current time itself is used, which forces a load.
        // Example: last refresh 10,000 and now 5,000 gives -5,000, replaced by 5,000, which is
        // above 3000.
        if (intervalTime < 0) {
            intervalTime = System.currentTimeMillis();
        }
        if (intervalTime > mMinFreshTimeInterval) {
            Logger.i("sync_loading", "requestGalleryData");
            synchronized (this) {
                isLoading = true;
            }
            if (!isCanceled()) {
                mCameraController.isCardPresent(new CameraRequestListener() {

                    @Override
                    public void OnRequestFinish(int error, int statusCode,
                            Object data) {
                        if (!isCanceled()) {
                            if (error == 0 && statusCode == 200
                                    && data != null) {
                                // The controller returns an Integer code. A code of 0 takes the
                                // card-present path: counters are reset and the folder listing
                                // starts. Any other code reports onNotSdcard and ends loading.
                                int code = (Integer) data;
                                if (code == 0) {
                                    if (!isCanceled()) {
                                        Logger.i("sync_loading",
                                                "isCardPresent true");
                                        init();
                                        fetchAndRefreshAdapter();
                                    }
                                } else {
                                    Logger.i("sync_loading",
                                            "isCardPresent false");
                                    if (mGalleryDataListener != null) {
                                        mGalleryDataListener.onNotSdcard();
                                    }
                                    synchronized (GalleryDataHelper.this) {
                                        isLoading = false;
                                    }
                                }
                            } else {
                                // A transport error, a non-200 status or null data all end here as
                                // a load failure.
                                if (mGalleryDataListener != null) {
                                    mGalleryDataListener.onFaildLoadData();
                                }
                                synchronized (GalleryDataHelper.this) {
                                    isLoading = false;
                                }
                            }
                        }
                    }
                });
            }
        } else {
            if (mGalleryDataListener != null) {
                mGalleryDataListener.onRefreshAdapter();
            }
        }
    }

    /**
     * Returns true while GalleryActivity reports a deletion, and also clears the loading flag, so
     * every step that checks it stops the round and isLoading() then reports false.
     */
    private boolean isCanceled() {
        if (GalleryActivity.isDeleting()) {
            isLoading = false;
            return true;
        }
        return false;
    }

    public boolean isLoading() {
        synchronized (this) {
            return isLoading;
        }
    }

    /**
     * Keeps the application context taken from the activity. mAllLocalFiles is left null until
     * setLocalList is called.
     */
    private GalleryDataHelper(BaseActivity pActivity) {
        mAllFiles = new ArrayList<MediaInfo>();
        mGridSections = new HashMap<String, Integer>();
        mBufferFiles = new ArrayList<MediaInfo>();
        mActivity = pActivity;
        mContext = mActivity.getApplicationContext();
        mCameraController = mActivity.getController();
    }

    /**
     * Called before each fetch and by clearAllDatas; it drops any count left from an unfinished
     * earlier round.
     */
    private void init() {
        mPendingFolderCount = new AtomicInteger(0);
        mSectionIndex = 0;
    }

    /**
     * Empties the buffer, asks the controller for the DCIM folder names, then sends listVideoOrPic
     * for each folder. Every folder request uses the shared mGetAllGalleryDataRequest listener.
     */
    private void fetchAndRefreshAdapter() {
        mBufferFiles.clear();

        mCameraController.listDcim(new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    Logger.i("sync_loading", "fetchAndRefreshAdapter");
                    ArrayList<String> files = (ArrayList<String>) data;
                    int size = files.size();
                    if (size > 0) {
                        // Cleared once per round, so only a folder failing in this round can fail
                        // it.
                        mHasFailed.set(false);
                        // Every folder is counted before the first request is sent, so a fast
                        // answer cannot bring the counter to zero while later folders are still
                        // unsent.
                        mPendingFolderCount.addAndGet(size);
                        for (int index = 0; index < size; index++) {
                            String folderName = files.get(index);
                            Logger.i(TAG, "CURRENT ITEM size : " + size + ", item index : " + index);
                            mCameraController.listVideoOrPic(folderName, 4, mGetAllGalleryDataRequest);
                        }
                    } else {
                        // With no folders, loading ends and a toast is shown. The adapter is
                        // redrawn from the unchanged mAllFiles.
                        synchronized (GalleryDataHelper.this) {
                            isLoading = false;
                        }
                        if (mGalleryDataListener != null) {
                            CommonUtils.showToast(mActivity,
                                    R.string.act_gallery_none_file);
                            if (mGalleryDataListener != null) {
                                mGalleryDataListener.onRefreshAdapter();
                            }
                        }
                    }
                } else {
                    if (mGalleryDataListener != null) {
                        mGalleryDataListener.onFaildLoadData();
                    }
                    synchronized (GalleryDataHelper.this) {
                        isLoading = false;
                    }
                }
                // Sent once the folder list is handled and before any per-folder answer arrives,
                // so it marks the end of the listing step, not of the whole load.
                if (mGalleryDataListener != null) {
                    mGalleryDataListener.onRequestEnd();
                }
            }

        });
    }

    /**
     * Returns 0 before the first successful sort and after clearAllDatas.
     */
    public int getSectionCount() {
        return mGridSections.size();
    }

    /**
     * Set by any failing folder answer and read only when the last answer arrives, so one failed
     * folder fails the whole round.
     */
    private AtomicBoolean mHasFailed = new AtomicBoolean(false);
    /**
     * Each answer, success or failure, counts down once through updateDataSetResult. An answer
     * arriving during a deletion is dropped without counting down.
     */
    private CameraRequestListener mGetAllGalleryDataRequest = new CameraRequestListener() {
        @Override
        public void OnRequestFinish(int error, int statusCode, Object data) {
            Logger.i("sync_loading", "isCanceled : " + isCanceled());
            if (!isCanceled()) {
                Logger.i("sync_loading", "mGetAllGalleryDataRequest begin");
                if (error == 0 && statusCode == 200 && data != null) {
                    ArrayList<MediaInfo> mediaInfos = (ArrayList<MediaInfo>) data;
                    Logger.i("sync_loading", "CURRENT size : "+ mBufferFiles.size() + ", add size : " + mediaInfos.size());
                    mBufferFiles.addAll(mediaInfos);
                } else {
                    Logger.i("sync_loading", "mGetAllGalleryDataRequest request fail");
                    mHasFailed.set(true);
                }
                Logger.i("sync_loading", "mGetAllGalleryDataRequest end");
                updateDataSetResult();
            }
        }
    };

    /**
     * Only the answer that brings the counter to zero publishes. Example: 3 folders set the
     * counter to 3; the answers bring it to 2, 1 and 0, and only the third sorts, copies and
     * notifies. On failure the published list is left untouched.
     */
    private void updateDataSetResult() {
        Logger.i("sync_loading", "updateDataSetResult : mPendingFolderCount : " + mPendingFolderCount.get() + "==========mGalleryDataListener : " + mGalleryDataListener);
        if(isCanceled()) {
            return;
        }

        // only the last pending folder request publishes the result
        if (mPendingFolderCount.decrementAndGet() == 0) {
            if (mHasFailed.get()) {
                if (mGalleryDataListener != null) {
                    mGalleryDataListener.onFaildLoadData();
                }
            } else {
                Logger.i("sync_loading", "updateDataSetResult");
                // The time is taken before sorting and copying, and only on success, so it
                // throttles requests made within 3000 ms after this point.
                mPreFreshTime = System.currentTimeMillis();
                sortAndInitGridSections();
                copyNewArray();
                if (mGalleryDataListener != null) {
                    mGalleryDataListener.onRefreshAdapter();
                }
                notifyChange(false);
            }
            synchronized (this) {
                isLoading = false;
            }
        }
    }

    /**
     * Sorts the buffer with CommonUtils.mediaInfoSort, then walks it in order and numbers sections
     * by first appearance of each date string. Example: dates A, A, B give sections 0, 0, 1 after
     * init. Delay videos that isEqualsToDelayGroup matches to the current group head are added to
     * the head's delay list and left out of the output.
     */
    private void sortAndInitGridSections() {
        CommonUtils.mediaInfoSort(mBufferFiles);

        mGridSections.clear();
        MediaInfo lastDelayInfo = null;
        ArrayList<MediaInfo> filteredFiles = new ArrayList<MediaInfo>();
        for (MediaInfo info : mBufferFiles) {
            Logger.i("testDealyVideo", "info.getMediaType() : " + info.getMediaType() + " , info : " + info.getMediaUrl());

            if (info.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY) {
                // The first delay video becomes the group head and records itself as the first
                // entry of its own list.
                if (lastDelayInfo == null) {
                    lastDelayInfo = info;
                    lastDelayInfo.addToDelayList(info.getMediaUrl(), info.getMediaFileName());
                } else {
                    if (lastDelayInfo.isEqualsToDelayGroup(info)) {
                        lastDelayInfo.addToDelayList(info.getMediaUrl(), info.getMediaFileName());
                        // Folded members skip section assignment and never reach filteredFiles.
                        // Example: D1 and D2 in one group, then photo P, keeps D1 with list [D1,
                        // D2], then P.
                        continue;
                    } else {
                        // A delay video outside the current group starts a new head. The head
                        // survives non-delay items between them, so grouping is not limited to
                        // adjacent entries.
                        lastDelayInfo = info;
                        lastDelayInfo.addToDelayList(info.getMediaUrl(), info.getMediaFileName());
                    }
                }
            }

            Logger.i("testDealyVideo", "========="+info.getMediaKey()+" , " + info.getMediaUrl());

            String sectionString = info.getMediaSectionDateString();
            if (mGridSections.containsKey(sectionString)) {
                int index = mGridSections.get(sectionString);
                info.setMediaSection(index);
            } else {
                mGridSections.put(sectionString, mSectionIndex);
                info.setMediaSection(mSectionIndex);
                mSectionIndex++;
            }

            filteredFiles.add(info);
        }

        // The buffer is replaced in place by the kept items, so copyNewArray sees only heads and
        // ordinary items.
        mBufferFiles.clear();
        mBufferFiles.addAll(filteredFiles);
    }

    public void registerDisplayListener(IGalleryDataListener pListener) {
        mGalleryDataListener = pListener;
    }

    public void unregisterDisplayListener() {
        mGalleryDataListener = null;
    }

    /**
     * Callbacks: onRequestBegin at each request; onRefreshAdapter after success, an empty listing
     * or a throttled request; onFaildLoadData on any failed step; onNotSdcard on a nonzero card
     * code.
     */
    public interface IGalleryDataListener {

        public void onRequestBegin();

        public void onRequestEnd();

        public void onSuccessLoadData();

        public void onFaildLoadData();

        public void onRefreshAdapter();

        public void onNotSdcard();

    }

    /**
     * Runs under the mAllFiles lock, which requestTitle, requestData and removeItem also take.
     * When the published list is empty the buffer is copied straight in. Otherwise a two-index
     * walk hands each old item with a matching key to the new item's copyMediaInfo.
     */
    private void copyNewArray() {
        synchronized (mAllFiles) {
            Logger.i("sync_loading", "copyNewArray begin");
            if (mAllFiles.size() == 0) {
                mAllFiles.addAll(mBufferFiles);
                Logger.i("sync_loading", "copyNewArray begin road 1");
            } else {
                int matchCount = 0;
                int bufferCount = 0;
                int dataCount = 0;
                {
                    bufferCount = mBufferFiles.size();
                    dataCount = mAllFiles.size();

                    Logger.i("sync_loading", "copyNewArray begin road 2 + "+ bufferCount +"," +dataCount);
                    if (bufferCount > 0) {
                        int dataIndex = 0;
                        int bufferIndex = 0;

                        while (dataIndex < dataCount && bufferIndex < bufferCount) {
                            MediaInfo oldInfo = mAllFiles.get(dataIndex);
                            MediaInfo newInfo = mBufferFiles.get(bufferIndex);
                            String mediaKey = oldInfo.getMediaKey();
                            String newMediaKey = newInfo.getMediaKey();

                            if (!TextUtils.isEmpty(mediaKey) && mediaKey.equals(newMediaKey)) {
                                matchCount++;
                                newInfo.copyMediaInfo(oldInfo);
                                dataIndex++;
                                bufferIndex++;
                            } else {
                                // 两个文件之间也要根据创建时间来判断，然后来跳转
                                if (oldInfo.getMediaCreateDateValue() < newInfo.getMediaCreateDateValue()) {
                                    dataIndex++;
                                } else {
                                    bufferIndex++;
                                }
                            }
                        }
                        Logger.i("sync_loading", "update count matchCount: " + matchCount);
                        if (mBufferFiles != null) {
                            Logger.d("sync_loading", "update count mBufferFiles: " + mBufferFiles.size());
                        }
                        if (mAllFiles != null) {
                            Logger.d("sync_loading", "update count mAllFiles: " + mAllFiles.size());
                        }

                    }
                    // The buffer replaces the published list whether or not any keys matched;
                    // matchCount is only logged.
                    mAllFiles.clear();
                    mAllFiles.addAll(mBufferFiles);
                }

            }
            // Listeners are called while the list lock is still held.
            notifyChange(false);
        }
    }

    /**
     * Returns null for a missing list or an out-of-range position, and takes no lock.
     */
    public MediaInfo getPosMediaInfo(int pPos, int pFrom) {
        MediaInfo info = null;

        ArrayList<MediaInfo> allFiles = (pFrom == SOURCE_FROM_CAMERA)? mAllFiles: mAllLocalFiles;
        if (allFiles != null && pPos >= 0 && pPos < allFiles.size()) {
            info = allFiles.get(pPos);
        }

        return info;
    }

    /**
     * Walks outward from pPos while neighbours share pInfo's section string (ignoring case),
     * counting them on each side. Each side records its nearest video, because the position is set
     * only while it is still -1. Example: sections [A, A, B, B, B] at pos 3 give pre 1, after 1
     * and count 3.
     */
    public MediaRelationInfo requestTitle(MediaInfo pInfo, int pPos, int pFrom) {
        ArrayList<MediaInfo> allFiles = (pFrom == SOURCE_FROM_CAMERA)? mAllFiles: mAllLocalFiles;
        MediaRelationInfo info = null;
        if (pInfo != null) {
            int preCount = 0;
            int afterCount = 0;
            int count = 1;
            info = new MediaRelationInfo();
            String key = pInfo.getMediaSectionDateString();
            if (allFiles != null) {
                synchronized (allFiles) {
                    int listCount = allFiles.size();
                    // The backward walk runs only when its start index pPos - 1 lies inside the
                    // list. The forward loop does nothing when pPos + 1 reaches the end.
                    if (pPos - 1 < listCount) {
                        for (int index = pPos - 1; index >= 0; index--) {
                            MediaInfo tempInfo = allFiles.get(index);
                            if (key.equalsIgnoreCase(tempInfo
                                    .getMediaSectionDateString())) {
                                preCount++;
                                if ((info.mPreVideoPos == -1) && (tempInfo.getMediaType() == MediaInfo.TYPE_VIDEO)) {
                                    info.mPreVideoPos = index;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    for (int index = pPos + 1; index < listCount; index++) {
                        MediaInfo tempInfo = allFiles.get(index);
                        if (key.equalsIgnoreCase(tempInfo
                                .getMediaSectionDateString())) {
                            afterCount++;
                            if ((info.mNextVideoPos == -1) && (tempInfo.getMediaType() == MediaInfo.TYPE_VIDEO)) {
                                info.mNextVideoPos = index;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            count = count + preCount + afterCount;
            info.mAfterCount = afterCount;
            info.mPreCount = preCount;
            info.mPosition = pPos;
            info.mCategoryCount = count;
        }

        return info;
    }

    /**
     * Reads under the list lock. The position goes straight to get, so an out-of-range value
     * throws IndexOutOfBoundsException; a null list gives null.
     */
    public MediaInfo requestData(MediaInfo pInfo, int pPos, int pFrom) {
        MediaInfo info = null;
        ArrayList<MediaInfo> allFiles = (pFrom == SOURCE_FROM_CAMERA)? mAllFiles: mAllLocalFiles;
        if (allFiles != null) {
            synchronized (allFiles) {
                info = allFiles.get(pPos);
            }
        }
       
        return info;
    }

    /**
     * Moves the same object's position to the nearest video on one side and shifts the counts by
     * the distance, so mCategoryCount stays valid. Example: position 5, pre 3, after 2,
     * mPreVideoPos 3 and GET_NEXT give distance 2, pre 1, after 4 and position 3.
     */
    public MediaRelationInfo getMediaRelationInfo(MediaRelationInfo pInfo, int pDirection, int pFrom) {
        // 1 : get after
        MediaRelationInfo info = pInfo;
        
        boolean needRefresh = false;
        if (info != null) {
            int currentPos = info.mPosition;
            if (pDirection == GalleryDataHelper.GET_NEXT) {
                if (info.mPreCount != 0) {
                    if (info.mPreVideoPos != -1) {
                        int distance = currentPos - info.mPreVideoPos;
                        info.mPreCount -= distance;
                        info.mAfterCount += distance;
                        info.mPosition = info.mPreVideoPos;
                        needRefresh = true;
                    }
                }
            } else if (pDirection == GalleryDataHelper.GET_PRE) {
                if (info.mAfterCount != 0) {
                    if (info.mNextVideoPos != -1) {
                        int distance = info.mNextVideoPos - currentPos;
                        info.mAfterCount -= distance;
                        info.mPreCount += distance;
                        info.mPosition = info.mNextVideoPos;
                        needRefresh = true;
                    }
                }
            }
            // The nearest-video fields are recomputed only when the position moved; otherwise the
            // object comes back unchanged.
            if (needRefresh) {
                updateMediaRelationInfo(info, pFrom);
            }
        }

        return info;
    }

    /**
     * Rescans within [position - pre, position + after] for the nearest video on each side.
     * Example: position 3, pre 1 and after 4 scan indexes 2 to 7.
     */
    private void updateMediaRelationInfo(MediaRelationInfo info, int pFrom) {
        ArrayList<MediaInfo> allFiles = (pFrom == SOURCE_FROM_CAMERA)? mAllFiles: mAllLocalFiles;
        if (info != null) {
            int index;
            int current = info.mPosition;
            int minPos = info.mPosition - info.mPreCount;
            int maxPos = info.mPosition + info.mAfterCount;

            // update pre
            for (index = current - 1; index >= minPos; index--) {
                MediaInfo tempInfo = allFiles.get(index);
                if (tempInfo.getMediaType() == MediaInfo.TYPE_VIDEO) {
                    info.mPreVideoPos = index;
                    break;
                }
            }
            // The loop index falls below minPos only when no video was found, because a break
            // leaves it at the match.
            if (index < minPos) {
                info.mPreVideoPos = -1;
            }

            // update next
            for (index = current + 1; index <= maxPos; index++) {
                MediaInfo tempInfo = allFiles.get(index);
                if (tempInfo.getMediaType() == MediaInfo.TYPE_VIDEO) {
                    info.mNextVideoPos = index;
                    break;
                }
            }
            // Likewise, the index passes maxPos only when no later video was found.
            if (index > maxPos) {
                info.mNextVideoPos = -1;
            }
        }
    }

    /**
     * Clears the camera list, the buffer and the sections, then resets the counters. The local
     * list is untouched and no change listener is called.
     */
    public void clearAllDatas() {
        if (mAllFiles != null) {
            mAllFiles.clear();
        }
        if (mBufferFiles != null) {
            mBufferFiles.clear();
        }
        if (mGridSections != null) {
            mGridSections.clear();
        }
        init();
    }

    /**
     * A position of -1 is ignored. Any other position out of range removes nothing but still
     * notifies the listeners with false.
     */
    public void removeItem(int pos) {
        if (pos != -1) {
            synchronized (mAllFiles) {
                if (mAllFiles.size() > pos) {
                    mAllFiles.remove(pos);
                }
                notifyChange(false);
            }
        }
    }

    /**
     * Same rules for the phone list, and it expects setLocalList to have supplied a list to lock
     * on.
     */
    public void removeItemAtLocalList(int pos) {
        if (pos != -1) {
            synchronized (mAllLocalFiles) {
                if (mAllLocalFiles.size() > pos) {
                    mAllLocalFiles.remove(pos);
                }
                notifyChange(true);
            }
        }
    }

    public interface GalleryDataChangeListener {
        public void onDataChange(boolean pIsLocal);
    }

    /**
     * Calls each listener on the caller's thread in the order added; pIsLocal tells which list
     * changed.
     */
    public void notifyChange(boolean pIsLocal) {
        for (GalleryDataChangeListener listener : mDataChangeListeners) {
            listener.onDataChange(pIsLocal);
        }
    }

    /**
     * Copies only the downloaded flag and the saved file name onto the camera-list item at pos,
     * and notifies no listener.
     */
    public void updateMediaInfoData(MediaInfo info, int pos){
        if( mAllFiles!=null && info!=null && mAllFiles.size()>pos )
        {
            mAllFiles.get(pos).setDownloaded(info.isDownloaded());
            mAllFiles.get(pos).setMediaFileNameSaved(info.getMediaFileNameSaved());
        }
    }

    /**
     * ArrayList allows duplicates, so a listener added twice is called twice; removing it drops
     * only one entry.
     */
    public void addDataChangeListener(GalleryDataChangeListener pChangeListeners) {
        mDataChangeListeners.add(pChangeListeners);
    }

    public void removeDataChangeListener(GalleryDataChangeListener pChangeListeners) {
        mDataChangeListeners.remove(pChangeListeners);
    }

}
