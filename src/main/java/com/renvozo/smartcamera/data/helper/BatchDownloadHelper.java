/*
 * Downloads a batch of camera media items one at a time, picked by their positions in the
 * gallery's camera-sourced list. addDataList stores the positions and startDownload begins with
 * the first. Each item then goes through requestMediaMd5, initMediaSourceData and downloadFile
 * into a photo or video HTTP download. Every outcome of that download ends in downloadNext, which
 * drops the finished entry and starts the next one. The steps share mCurrentMediaInfo, the check
 * list, whose first entry is the item being handled, and the running and cancel flags. Progress,
 * the current file name and completion reach a BatchDownloadNotify listener through notifyChange.
 */
package com.renvozo.smartcamera.data.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renvozo.smartcamera.BaseActivity;
import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.download.exception.HttpException;
import com.renvozo.smartcamera.download.http.HttpHandler;
import com.renvozo.smartcamera.download.http.ResponseInfo;
import com.renvozo.smartcamera.download.http.callback.RequestCallBack;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Constant;
import com.renvozo.smartcamera.utils.HttpUtils;
import com.renvozo.smartcamera.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles one item at a time: each step hands off to the next through callbacks instead of
 * looping, so the whole batch is a chain that ends when the check list empties or
 * mIsCancelDownload is set.
 */
public class BatchDownloadHelper
{
    private final String                TAG                            = "BatchDownloadHelper";
    /**
     * Used here only to fetch the MD5 of a media file from the camera.
     */
    private CameraController            mCameraController              = null;
    private BatchDownloadNotify         mNotifyListener;
    private MediaInfo                   mCurrentMediaInfo;                                                         // 当前要下载的媒体信息
    /**
     * Entries are decimal strings indexing mAllFiles, not indexes into this list; index 0 is
     * always the item in progress.
     */
    private List<String>                mCheckPosList                  = new ArrayList<String>();                  // 所有选中的文件
    /**
     * Read once in the constructor, so every position in the check list must refer to this same
     * list instance.
     */
    private List<MediaInfo>             mAllFiles;
    /**
     * Kept so cancelDownload and removeItem can stop the running photo transfer; replaced by each
     * new photo download.
     */
    private HttpHandler<File>           mDownloadSourceHttpHandler     = null;
    private HttpHandler<File>           mDownloadVideoHttpHandler      = null;
    private File                        mPhotoFile;                                                                // 照片保存路径
    private File                        mVideoFile;                                                                // 视频保存路径
    private String                      mDataUrl;                                                                  // 文件远程地址
    private GalleryDataHelper           mGalleryDataHelper             = null;
    /**
     * Guards the video failure and cancel paths against deleting a file that already finished;
     * onStart clears it for each new download.
     */
    private boolean                     mIsDownloadVideoSuccess        = false;
    private boolean                     mIsPhotoSrcDownloading         = false;                                    // 照片源文件是否已开始下载
    private boolean                     mIsVideoSrcDownloading         = false;                                    // 视频源文件是否已开始下载
    private boolean                     mIsDownloadSrcFileSuccess      = false;                                    // 源文件下载是否成功
    private Context                     mContext;
    /**
     * Volatile so a cancel written by the caller is seen by download and request callbacks without
     * extra locking.
     */
    private volatile boolean            mIsCancelDownload              = false;
    private String                      mPhotoPath;
    private String                      mVideoPath;
    /**
     * Batch size after addDataList filters out delayed videos; removeItem does not lower it, so
     * the total the listener shows stays fixed.
     */
    private int                         mOriginalSize                  = 0;
    /**
     * Items skipped because a matching file already exists locally; compared with mOriginalSize to
     * decide isAutoComplete.
     */
    private int                         mExistFileCount                = 0;
    /**
     * One-based number of the current item, sent to the listener as the index, e.g. 2 for the
     * second of five.
     */
    private int                         mCurrentIndex                  = 0;
    /**
     * Position of the current item in mAllFiles, passed to updateMediaInfoData so the gallery's
     * entry is updated in place.
     */
    private int                         mMediaPos;
    /**
     * URL of the latest MD5 request; the listener compares it with the current item's URL to spot
     * stale replies.
     */
    private String                      mMd5RequestUrl;

    /**
     * Keeps the application context instead of the activity; the activity is used only to reach
     * the GalleryDataHelper singleton.
     */
    public BatchDownloadHelper(BaseActivity pActivity)
    {
        mContext = pActivity.getApplicationContext();
        mGalleryDataHelper = GalleryDataHelper.getInstance(pActivity);
        mCameraController = CameraController.getSharedCameraController();
        mAllFiles = GalleryDataHelper.getInstance(pActivity).getMediaDataList(GalleryDataHelper.SOURCE_FROM_CAMERA);
    }

    /**
     * May stay unset; notifyChange sends nothing while the listener is null.
     */
    public void setNotifyListener(BatchDownloadNotify pListener)
    {
        mNotifyListener = pListener;
    }

    /**
     * Expects mCurrentMediaInfo to be set, as addDataList with a non-empty list or startDownload
     * does.
     */
    public void cancelDownload()
    {
        Logger.i(TAG, " cancelDownload()");
        // Set before cancelling, so the onCancelled callback this triggers finds the flag and
        // downloadNext starts nothing more.
        mIsCancelDownload = true;
        mCheckPosList.clear();
        // Only a download that onStart has marked running is cancelled; an item still waiting for
        // its MD5 is stopped instead by the flag check in the MD5 listener.
        if ((mCurrentMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO) && mIsPhotoSrcDownloading)
        {
            if (mDownloadSourceHttpHandler != null)
            {
                mDownloadSourceHttpHandler.cancel();
            }
        }
        else if ((mCurrentMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO) && mIsVideoSrcDownloading)
        {
            if (mDownloadVideoHttpHandler != null)
            {
                mDownloadVideoHttpHandler.cancel();
            }
        }
    }

    /**
     * Sends completion first, when the list is empty and the batch was not cancelled, and then the
     * progress and file name of the current item in the same call.
     */
    public void notifyChange()
    {
        if (mNotifyListener != null)
        {
            if ((mCheckPosList.size() == 0) && !mIsCancelDownload)
            {
                Log.v(TAG, " notify complete");
                // Example: three items selected and all three found on disk give 3 == 3, so true;
                // if even one had to be downloaded the result is false.
                boolean isAutoComplete = mOriginalSize == mExistFileCount;
                mNotifyListener.notifyComplete(isAutoComplete);
            }
            if (mCurrentMediaInfo != null)
            {
                // Sizes are MiB values and the percent is 0 to 100, all written by onLoading, with
                // the item number and batch size alongside.
                mNotifyListener.notifyLoadingDataChange(mCurrentMediaInfo.getDownloadSize(),
                        mCurrentMediaInfo.getTotalSize(), mCurrentMediaInfo.getDownloadPercent(), mCurrentIndex,
                        mOriginalSize);
                mNotifyListener.notifyCurrentFile(mCurrentMediaInfo.getMediaFileName());
            }
        }
    }

    /**
     * Replaces any earlier batch; a null list leaves it empty with mOriginalSize 0, and duplicate
     * positions are kept as separate entries.
     */
    public void addDataList(List<String> pDataList)
    {
        mCheckPosList.clear();
        if (pDataList != null)
        {
            int count = pDataList.size();
            int mediaPos;
            String position;
            for (int i = 0; i < count; i++)
            {
                position = pDataList.get(i);
                // Integer.parseInt throws NumberFormatException on a non-numeric entry, and
                // mAllFiles.get throws for a position outside the list.
                mediaPos = Integer.parseInt(position);
                mCurrentMediaInfo = mAllFiles.get(mediaPos);
                // Delayed videos are dropped, so they count in neither the list nor mOriginalSize;
                // e.g. "0","3","5" with item 3 delayed leaves "0","5" and size 2. As a side effect
                // mCurrentMediaInfo is left on the last item examined.
                if (mCurrentMediaInfo.getMediaType() != MediaInfo.TYPE_VIDEO_DELAY)
                {
                    mCheckPosList.add(position);
                }
            }
        }
        mOriginalSize = mCheckPosList.size();
    }

    /**
     * Returns the live list, so changes the caller makes act on the running batch.
     */
    public List<String> getCheckList()
    {
        return mCheckPosList;
    }

    /**
     * Needs a non-empty check list, since get(0) on an empty list throws
     * IndexOutOfBoundsException.
     */
    public void startDownload()
    {
        mCurrentIndex = 1;
        mIsCancelDownload = false;
        mExistFileCount = 0;
        // This first notify still carries whatever mCurrentMediaInfo was left by addDataList or an
        // earlier batch; the next notify, after the switch, shows the real first item.
        notifyChange();
        // The first entry stays in the list while it downloads; downloadNext removes it once the
        // item ends.
        int mediaPos = Integer.parseInt(mCheckPosList.get(0));
        mMediaPos = mediaPos;
        mCurrentMediaInfo = mAllFiles.get(mediaPos);
        notifyChange();
        requestMediaMd5(mCurrentMediaInfo);
    }

    /**
     * remove指定位置的元素，位置0为当前下载项，取消其下载，取消回调再下载下一个
     */
    public void removeItem(int pPos)
    {
        // pPos indexes the check list, not mAllFiles.
        Log.v(TAG, " remove item : " + pPos);
        // For the current item nothing is removed here: the cancel fires onCancelled, whose
        // downloadNext removes the first entry and starts the next. If no download is marked
        // running, for instance during the MD5 step, this call does nothing.
        if (pPos == 0)
        {
            if ((mCurrentMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO) && mIsPhotoSrcDownloading)
            {
                if (mDownloadSourceHttpHandler != null)
                {
                    mDownloadSourceHttpHandler.cancel();
                }
            }
            else if ((mCurrentMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO) && mIsVideoSrcDownloading)
            {
                if (mDownloadVideoHttpHandler != null)
                {
                    mDownloadVideoHttpHandler.cancel();
                }
            }
        }
        else
        {
            // With a List<String> and an int argument this is remove by index, not by value.
            mCheckPosList.remove(pPos);
            notifyChange();
        }
    }

    /**
     * 下载完成后，下载下一个媒体文件
     */
    private void downloadNext()
    {
        // After a cancel the list is left as cancelDownload cleared it and nothing further starts.
        if (!mIsCancelDownload)
        {
            if (mCheckPosList.size() > 0)
            {
                mCheckPosList.remove(0);
                // If this removal emptied the list, this notify reports completion.
                notifyChange();
                if (mCheckPosList.size() > 0)
                {
                    // Example: list "4","7" after item 4 ends becomes "7", mCurrentIndex goes from
                    // 1 to 2 and mMediaPos becomes 7.
                    mCurrentIndex++;
                    int mediaPos = Integer.parseInt(mCheckPosList.get(0));
                    mMediaPos = mediaPos;
                    Log.v(TAG, " downloadNext : " + mediaPos);
                    mCurrentMediaInfo = mAllFiles.get(mediaPos);
                    notifyChange();
                    requestMediaMd5(mCurrentMediaInfo);
                }
            }
        }
    }

    /**
     * info is expected to be mCurrentMediaInfo, because the reply check and initMediaSourceData
     * both work on mCurrentMediaInfo.
     */
    public void requestMediaMd5(final MediaInfo info)
    {
        if (!info.isMediaWasFetchMd5())
        {
            // Stores the same String reference that the reply check later compares with ==.
            mMd5RequestUrl = info.getMediaUrl();
            mCameraController.fetchMediaMd5(info.getMediaUrl(), new CameraController.CameraRequestListener()
            {
                // Each failed MD5 request is reissued while this counter is above zero, so one
                // item gets at most four attempts. After that the batch moves on to the next item.
                private int count = 3;

                public void OnRequestFinish(int error, int statusCode, Object data)
                {
                    // A non-zero error, a status other than 200 or null data all count as a
                    // failure and use up a retry.
                    if ((error == 0) && (statusCode == 200) && (data != null))
                    {
                        // The reference comparison drops a late MD5 reply once the batch has moved
                        // to another item, so the reply cannot stamp its hash on the wrong file or
                        // start a second download; a cancelled batch drops it too.
                        if (mMd5RequestUrl == mCurrentMediaInfo.getMediaUrl() && !mIsCancelDownload)
                        {
                            String md5 = (String) data;
                            info.setMediaFileMd5(md5);
                            info.setMediaWasFetchMd5(true);
                            initMediaSourceData();
                        }
                    }
                    else
                    {
                        if (count > 0)
                        {
                            // The same listener instance is passed again, so the retry counter
                            // carries over between attempts.
                            mCameraController.fetchMediaMd5(info.getMediaUrl(), this);
                            count--;
                        }
                        else
                        {
                            // The item is then skipped without counting as already present, so it
                            // lowers isAutoComplete like a download would.
                            downloadNext();
                        }
                    }
                }
            });
        }
        else
        {
            // An MD5 fetched earlier is reused, so a later batch with the same item makes no
            // camera request.
            initMediaSourceData();
        }
    }

    private void initMediaSourceData()
    {
        // 比较数据库的md5和服务器返回的md5,再查看下载目录下是否已有该文件.
        // 如果找不到,重新下载

        String fileSavedName;
        // Records are keyed by media key; no record means the item was never saved, and the code
        // goes on to download it.
        HashMap<String, MediaInfo> dbInfos = DownloadManager.getInstance(mContext).getMediaInfos();
        String key = mCurrentMediaInfo.getMediaKey();
        MediaInfo dbInfo = dbInfos.get(key);
        if (dbInfo != null)
        {

            String dbMd5 = dbInfo.getMediaFileMd5();
            // Only a matching MD5 marks the item downloaded and takes the stored file name; on a
            // mismatch the item keeps its own saved name.
            if ((dbMd5 != null) && dbMd5.equalsIgnoreCase(mCurrentMediaInfo.getMediaFileMd5()))
            {
                mCurrentMediaInfo.setDownloaded(true);
                mCurrentMediaInfo.setMediaFileNameSaved(dbInfo.getMediaFileNameSaved());
            }

            if (mCurrentMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO)
            {
                // The existence check runs whether or not the MD5s matched, using whichever saved
                // name the item now has.
                fileSavedName = mCurrentMediaInfo.getMediaFileNameSaved();
                if (CommonUtils.fileIsExits(Constant.PHOTO_DOWNLOAD_DIR, fileSavedName))
                {
                    Log.v(TAG, " initMediaSourceData TYPE_PHOTO file is exits ");
                    // Skipped items still go through downloadNext, so they advance the index and
                    // show in progress like any other.
                    mExistFileCount++;
                    downloadNext();
                    return;
                }
                else
                {
                    // 本地文件不存在，重置内存中的下载状态
                    mCurrentMediaInfo.setDownloaded(false);
                }
            }
            else
            {
                fileSavedName = mCurrentMediaInfo.getMediaFileNameSaved();
                if (CommonUtils.fileIsExits(Constant.VIDEO_DOWNLOAD_DIR, fileSavedName))
                {
                    Logger.w(TAG, " initMediaSourceData TYPE_VIDEO file is exits ");
                    mExistFileCount++;
                    downloadNext();
                    return;
                }
                else
                {
                    // 本地文件不存在，重置内存中的下载状态
                    mCurrentMediaInfo.setDownloaded(false);
                }
            }
        }

        fileSavedName = mCurrentMediaInfo.getMediaFileNameSaved();
        if (TextUtils.isEmpty(fileSavedName))
        {
            // With no saved name on the item, the stored record supplies one, so the local paths
            // below point at the earlier file.
            MediaInfo dbMediaInfo = DownloadManager.getInstance().getMediaInfo(mCurrentMediaInfo.getMediaKey());
            if (dbMediaInfo != null)
            {
                mCurrentMediaInfo.setMediaFileNameSaved(dbMediaInfo.getMediaFileNameSaved());
                if (mCurrentMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO)
                {
                    mPhotoPath = Constant.PHOTO_DOWNLOAD_DIR + File.separator + dbMediaInfo.getMediaFileNameSaved();
                    mPhotoFile = new File(mPhotoPath);
                }
                else if (mCurrentMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO)
                {
                    mVideoPath = Constant.VIDEO_DOWNLOAD_DIR + File.separator + dbMediaInfo.getMediaFileNameSaved();
                    mVideoFile = new File(mVideoPath);
                }
            }
        }
        else
        {
            if (mCurrentMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO)
            {
                mPhotoPath = Constant.PHOTO_DOWNLOAD_DIR + File.separator + fileSavedName;
                mPhotoFile = new File(mPhotoPath);
            }
            else if (mCurrentMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO)
            {
                mVideoPath = Constant.VIDEO_DOWNLOAD_DIR + File.separator + fileSavedName;
                mVideoFile = new File(mVideoPath);
            }
        }
        // Reached when there is no stored record, or the record's file is missing locally.
        downloadFile();
    }

    private void downloadFile()
    {
        // The request URL is the controller's host constant followed by the item's relative media
        // URL.
        mDataUrl = CameraController.MEIGO_HOST + mCurrentMediaInfo.getMediaUrl();
        Log.v(TAG, " downloadFile : " + mDataUrl);
        if (mCurrentMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO)
        {
            if (mCurrentMediaInfo.isMediaWasFetchMd5())
            {
                String fileDir = Constant.PHOTO_DOWNLOAD_DIR + File.separator;
                // 生成下载保存的名字
                String saveFileName = CommonUtils
                        .generateSaveFileName(fileDir, mCurrentMediaInfo.getMediaFileName(), -1);
                mPhotoPath = fileDir + saveFileName;
                downloadSrcFile(mDataUrl, mPhotoPath);
               
            }
            else
            {
                Logger.i(TAG, "No MD5");
            }
           
        }
        else
        {
            String fileDir = Constant.VIDEO_DOWNLOAD_DIR + File.separator;
            // 生成下载保存的名字
            String saveFileName = CommonUtils.generateSaveFileName(fileDir, mCurrentMediaInfo.getMediaFileName(), -1);
            mVideoPath = fileDir + saveFileName;
            // Set before starting so the video failure and cancel handlers can find the partial
            // file; onSuccess clears it again.
            mVideoFile = new File(mVideoPath);
            downloadVideoFile(mDataUrl, mVideoPath);
        }
    }

    // 下载源照片
    private void downloadSrcFile(String photoUrl, final String photoPath)
    {
        // The handler returned by download is kept so cancelDownload and removeItem can stop this
        // transfer.
        Logger.w(TAG, " photoUrl : " + photoUrl + " ; photoPath : " + photoPath);
        HttpUtils httpUtils = new HttpUtils();
        try
        {
            mDownloadSourceHttpHandler = httpUtils.download(photoUrl, photoPath, true, false,
                    new RequestCallBack<File>()
                    {
                        // Marks the item downloaded, updates the gallery entry at mMediaPos, and
                        // writes the record through DownloadManager both as an inserted record and
                        // in its cached map, so a later initMediaSourceData finds the MD5 and
                        // saved name.
                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo)
                        {
                            Log.v(TAG, " downloadSrcFile  onSuccess");
                            mIsPhotoSrcDownloading = false;
                            mPhotoFile = new File(photoPath);
                            // Set before the bookkeeping so a later failure or cancel for this
                            // path will not delete the finished photo.
                            mIsDownloadSrcFileSuccess = true;
                            Logger.w(TAG, " downloadSrcFile  onSuccess photoPath : " + photoPath);
                            CommonUtils.notifyMediaScanner(mContext, mPhotoFile);
                            // 更新数据列表里的数据
                            mCurrentMediaInfo.setDownloaded(true);
                            mCurrentMediaInfo.setMediaFileNameSaved(mPhotoFile.getName());
                            mGalleryDataHelper.updateMediaInfoData(mCurrentMediaInfo, mMediaPos);
                            DownloadManager.getInstance().insertMediaInfo(mCurrentMediaInfo, MediaInfo.TYPE_PHOTO,
                                    mPhotoFile.getName());
                            DownloadManager.getInstance().putMediaInfo(mCurrentMediaInfo);
                            mPhotoFile = null;
                            downloadNext();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg)
                        {
                            Log.v(TAG, " downloadSrcFile  onFailure");
                            mIsPhotoSrcDownloading = false;
                            // The partial photo at photoPath is removed; the failed item is then
                            // skipped and does not count as already present.
                            if (!mIsDownloadSrcFileSuccess)
                            {
                                mPhotoFile = new File(photoPath);
                                if (mPhotoFile.exists())
                                {
                                    mPhotoFile.delete();
                                }
                            }
                            downloadNext();
                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading)
                        {
                            super.onLoading(total, current, isUploading);
                            float bytesPerMiB = 1024 * 1024;
                            // current * 100 is computed as a long, so large files do not overflow;
                            // e.g. total 5242880 and current 1310720 give 25 percent, 5.0 MiB
                            // total and 1.25 MiB done.
                            int percentVal = (int) (current * 100 / total);
                            float totalSize = total * 1f / bytesPerMiB;
                            float downloadSize = current * 1f / bytesPerMiB;
                            mCurrentMediaInfo.setTotalSize(totalSize);
                            mCurrentMediaInfo.setDownloadSize(downloadSize);
                            mCurrentMediaInfo.setDownloadPercent(percentVal);
                            notifyChange();
                        }

                        @Override
                        public void onCancelled()
                        {
                            super.onCancelled();
                            mIsPhotoSrcDownloading = false;
                            Log.v(TAG, " downloadSrcFile  onCancelled");
                            // Same clean-up as onFailure; after a removeItem the batch moves on,
                            // after a cancelDownload it stops.
                            if (!mIsDownloadSrcFileSuccess)
                            {
                                mPhotoFile = new File(photoPath);
                                if (mPhotoFile.exists())
                                {
                                    mPhotoFile.delete();
                                }
                            }
                            // A removed current item goes on to the next; a cancelled batch stops
                            // here, as downloadNext checks.
                            downloadNext();
                        }

                        @Override
                        public void onStart()
                        {
                            super.onStart();
                            // The running flag is what lets cancelDownload and removeItem find
                            // this transfer, so it is set only once the download actually starts.
                            mIsPhotoSrcDownloading = true;
                            // Cleared per download so the success flag describes this photo only,
                            // not an earlier one.
                            mIsDownloadSrcFileSuccess = false;
                            mCurrentMediaInfo.setDownloadState(MediaInfo.DOWNLOAD_STATE_LOADING);
                            mCurrentMediaInfo.setDownloadPercent(0);
                            notifyChange();
                        }
                    });
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same callback pattern as downloadSrcFile, with the video handler, flags and
     * mVideoFile in place of the photo ones.
     */
    private void downloadVideoFile(String pVideoUrl, final String pVideoPath)
    {
        // 下载视频文件
        Log.v(TAG, " pVideoUrl : " + pVideoUrl + " ; pVideoPath : " + pVideoPath);
        HttpUtils httpUtils = new HttpUtils();
        try
        {
            mDownloadVideoHttpHandler = httpUtils.download(pVideoUrl, pVideoPath, true, false,
                    new RequestCallBack<File>()
                    {
                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo)
                        {
                            Log.v(TAG, " downloadSrcFile  onSuccess");
                            // Set first so the failure and cancel paths treat the file as finished
                            // from here on.
                            mIsDownloadVideoSuccess = true;
                            mIsVideoSrcDownloading = false;
                            mVideoFile = new File(pVideoPath);
                            CommonUtils.notifyMediaScanner(mContext, mVideoFile);
                            mCurrentMediaInfo.setDownloaded(true);
                            mCurrentMediaInfo.setMediaFileNameSaved(mVideoFile.getName());
                            mGalleryDataHelper.updateMediaInfoData(mCurrentMediaInfo, mMediaPos);
                            DownloadManager.getInstance().insertMediaInfo(mCurrentMediaInfo, MediaInfo.TYPE_VIDEO,
                                    mVideoFile.getName());
                            // The record goes through DownloadManager both as an inserted record
                            // and in its cached map, as for photos, so the next batch can skip
                            // this video.
                            DownloadManager.getInstance().putMediaInfo(mCurrentMediaInfo);
                            mVideoFile = null;
                            downloadNext();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg)
                        {
                            Log.v(TAG, " downloadSrcFile  onFailure");
                            mIsVideoSrcDownloading = false;
                            // The null check covers mVideoFile having been cleared by onSuccess.
                            if (!mIsDownloadVideoSuccess)
                            {
                                // mVideoFile is the partial file, set where this download started.
                                if ((mVideoFile != null) && mVideoFile.exists())
                                {
                                    mVideoFile.delete();
                                }
                            }
                            downloadNext();
                        }

                        @Override
                        public void onCancelled()
                        {
                            super.onCancelled();
                            Log.v(TAG, " downloadSrcFile  onCancelled");
                            mIsVideoSrcDownloading = false;
                            if (!mIsDownloadVideoSuccess)
                            {
                                if ((mVideoFile != null) && mVideoFile.exists())
                                {
                                    Logger.i(TAG, "Video file cancel so delete");
                                    mVideoFile.delete();
                                }
                            }
                            // A removed current item goes on to the next; a cancelled batch stops
                            // here, as downloadNext checks.
                            downloadNext();
                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading)
                        {
                            super.onLoading(total, current, isUploading);
                            float bytesPerMiB = 1024 * 1024;
                            // Same MiB and percent calculation as the photo progress, e.g. 512 MiB
                            // done of 2048 MiB gives 25 percent.
                            int percentVal = (int) (current * 100 / total);
                            float totalSize = total * 1f / bytesPerMiB;
                            float downloadSize = current * 1f / bytesPerMiB;
                            mCurrentMediaInfo.setTotalSize(totalSize);
                            mCurrentMediaInfo.setDownloadSize(downloadSize);
                            mCurrentMediaInfo.setDownloadPercent(percentVal);
                            notifyChange();
                        }

                        @Override
                        public void onStart()
                        {
                            super.onStart();
                            // Marks the video as running so cancelDownload and removeItem can
                            // reach mDownloadVideoHttpHandler.
                            mIsVideoSrcDownloading = true;
                            mIsDownloadVideoSuccess = false;
                            mCurrentMediaInfo.setDownloadState(MediaInfo.DOWNLOAD_STATE_LOADING);
                            mCurrentMediaInfo.setDownloadPercent(0);
                            notifyChange();
                        }
                    });
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Every method is called from notifyChange, on whichever thread runs the callback that changed
     * the state.
     */
    public interface BatchDownloadNotify
    {
        /**
         * loadingSize and totalSize are in MiB, percent is 0 to 100, index is the one-based item
         * number and originSize the filtered batch size.
         */
        public void notifyLoadingDataChange(float loadingSize, float totalSize, int percent, int index, int originSize);

        public void notifyCurrentFile(String fileName);

        /**
         * The flag is true when the count of items skipped as already present equals the batch
         * size.
         */
        public void notifyComplete(boolean isAutoCmplete);
    }
}
