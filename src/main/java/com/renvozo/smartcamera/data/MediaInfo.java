/*
 * Holds one camera media item (photo, video or time-lapse video) with its name, MD5, dates, URL
 * and download and thumbnail state. Three constructors build it from camera data. Two of them
 * convert a camera timestamp through parseCameraMediaLongTime and hand it to CommonUtils. The
 * third reads a date part and a sort number out of the file name. All three mark names ending in
 * .MOV or .MP4 as video. When the type is TYPE_VIDEO_DELAY and mDelayLastMediaInfo is set, the
 * getters for name, MD5, URL, date, creation value, date string, section and key forward to that
 * linked item. compareTo orders items by the forwarded creation time and then by sort number, and
 * copyMediaInfo carries fetched state over from another instance.
 */
package com.renvozo.smartcamera.data;

import com.renvozo.smartcamera.controller.CameraController;

import android.text.TextUtils;
import android.text.format.Time;

import com.renvozo.smartcamera.controller.CameraMediaInfo;
import com.renvozo.smartcamera.utils.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class MediaInfo implements Serializable, Comparable<MediaInfo> {

	private static final String TAG = "MediaInfo";
	
	/**
	 * Download states. Each item starts in DOWNLOAD_STATE_PREPARE through the initializer of
	 * mDownloadState.
	 */
	public static final int DOWNLOAD_STATE_PREPARE = 0;
	public static final int DOWNLOAD_STATE_LOADING = 1;
	
	public static final int TYPE_VIDEO        = 0;
	public static final int TYPE_PHOTO        = 1;
	/**
	 * Only this type makes the forwarding getters read from mDelayLastMediaInfo instead of this
	 * item's own fields.
	 */
	public static final int TYPE_VIDEO_DELAY  = 2;
		
	/**
	 * Stays TYPE_PHOTO unless a constructor sees a .MOV or .MP4 suffix or setMediaType changes it.
	 */
	private int mediaType = MediaInfo.TYPE_PHOTO;
	//映像的名称
	private String mediaFileName = null;
	//保存的文件名
	private String mediaFileNameSaved = null;
	//映像的MD5
	private String mediaFileMd5 = null;
	//格式化的创建时间
	private String mediaCreateDateString = null;
	//分组时间
	private String mediaSectionDateString = null;
	//本地私有路径
	private String mediaLocalPath = null;	
	//映像创建时间(long型)
	private long mediaCreateDateValue = 0;
	//映像UUID
	private String mediaUUID = null;
	//所属相机Mac地址
	private String cameraMac = null;
	//映像关联的视频,如果是视频，才会有
	private CameraMediaInfo mediaVideoInfo;
	//分组情况
	private Integer mediaSection = 0;
	//创建时间
	private Date mediaDate;	
	//映像地址
	private String mediaUrl = null;
	//MD5是否被获取过
	private boolean mediaWasFetchMd5 = false;
	//视频创建时间是否被获取过
	private boolean mediaWasFetchTime = false;
	//是否已下载到本地
	private boolean mediaDownloaded = false;
	//缩略图是否已显示
	private boolean thumbIsSuccessLoaded = false;
	//信息是否正在加载
	private boolean mediaInfoIsLoading = false;	
	//信息是否被加载过
	private boolean mediaInfoEverLoad = false;	
	//生成mediaurl的Key
	private String mediaKey = "";
	//自己的索引id
	private int mediaId = 0;
	//排序
	private int mediaSortNumber = 0;
	//下载百分比
	private int mDownloadPercent;
	//下载状态
	private int mDownloadState = DOWNLOAD_STATE_PREPARE;
	//下载总大小
	private float mTotalSize = 0;
	//已下载大小
	private float mDownloadSize = 0;
	
	//延时视频对应的映像
	public MediaInfo mDelayLastMediaInfo = null;
	
	//延时视频图片列表
	private ArrayList<DelayPicInfo> mDelayVideoPic = null;
	/**
	 * Read only by isEqualsToDelayGroup, which matches it against another item's prefix.
	 */
	private String mDelayPrefix = "";
	/**
	 * 添加延时摄影的图片
	 * @param pDelayPicUrl
	 * @param pDelayPicFileName
	 */
	public void addToDelayList(String pDelayPicUrl, String pDelayPicFileName){
		// The list is created on the first add, so getDelayMediaList returns null until then.
		if (mDelayVideoPic == null){
			mDelayVideoPic = new ArrayList<DelayPicInfo>();
		}
		DelayPicInfo lDelayPicInfo = new DelayPicInfo();
		// The path is placed after MEIGO_HOST and the query is appended to it. For example, path
		// /a.jpg gives MEIGO_HOST + "/a.jpg?act=scr".
		lDelayPicInfo.mediaUrl = CameraController.MEIGO_HOST+pDelayPicUrl+"?act=scr"; 
		lDelayPicInfo.fileName = pDelayPicFileName;
		mDelayVideoPic.add(lDelayPicInfo);
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers show up in this item.
	 */
	public ArrayList<DelayPicInfo> getDelayMediaList(){		
		return mDelayVideoPic;
	}
	
	public boolean isEqualsToDelayGroup(MediaInfo pOtherMediaInfo){
		if (pOtherMediaInfo == null){
			return false;
		}
		// Matches prefixes ignoring case, so "ab" and "AB" count as the same group. A null
		// argument returns false before any comparison.
		if (mDelayPrefix.equalsIgnoreCase(pOtherMediaInfo.mDelayPrefix)){
			return true;
		}
		return false;		
	}
	
	//将Camera返回的数据转变为Time
	private long parseCameraMediaLongTime(long lMediaCreateDateValue,boolean inSeconds){
		// Reads the value as an instant, shifts it back eight hours and returns the result in
		// milliseconds. When inSeconds is true the input is in seconds and is scaled by 1000 first.
		Time lCurTime = new Time("Asia/Shanghai");
		if(inSeconds){
			lCurTime.set(lMediaCreateDateValue*1000);
		}else{
			lCurTime.set(lMediaCreateDateValue);
		}
		// Worked case with inSeconds true and input 100000: the instant is 100,000,000 ms, and
		// moving the wall clock back eight hours gives 71,200,000.
		lCurTime.hour -= 8;
		// normalize carries a negative hour into the previous day. For example, hour 3 becomes -5
		// and is turned into 19 on the day before, so toMillis works on valid fields.
		lCurTime.normalize(true);
		return lCurTime.toMillis(true);
	}	

	/**
	 * 通过相机的映像信息来初始化
	 * @param pMediaFileName
	 * @param pMediaCreateDateValue
	 * @param pMediaFileMd5
	 * @param pMediaFileNameSaved
	 * @param pCameraMac
	 * @param pMediaLocalPath
	 */
	public MediaInfo(String pMediaFileName,long pMediaCreateDateValue,String pMediaFileMd5,String pMediaFileNameSaved,String pCameraMac,String pMediaLocalPath){
		// The camera supplies seconds here, so inSeconds is true. The converted value is written to
		// the field both directly and through the setter, and CommonUtils then fills the derived
		// date fields from it.
		pMediaCreateDateValue = parseCameraMediaLongTime(pMediaCreateDateValue,true);
		mediaFileName = pMediaFileName;
		mediaFileMd5 = pMediaFileMd5;
		mediaCreateDateValue = pMediaCreateDateValue; 
		mediaFileNameSaved = pMediaFileNameSaved;
		cameraMac = pCameraMac;
		mediaLocalPath = pMediaLocalPath;
		setMediaCreateDateValue(pMediaCreateDateValue);
		CommonUtils.convertTimeToMediaInfo(mediaCreateDateValue, this);
		//统计映像种类
		if (!TextUtils.isEmpty(pMediaFileName)&&((pMediaFileName.endsWith(".MOV")||(pMediaFileName.endsWith(".MP4"))))){
			mediaType = MediaInfo.TYPE_VIDEO;			
		}
	}
	
	
	/**
	 * 通过相机的映像信息来初始化
	 * @param pMediaFileName
	 * @param pMediaFileMd5
	 */
	public MediaInfo(String pMediaFileName,String pMediaFileMd5){
		// Saved name, MAC, local path and creation value are not set here and keep their defaults
		// until setters run.
		mediaFileName = pMediaFileName;
		mediaFileMd5 = pMediaFileMd5;
		//parse data
		String lNoPostFilename = pMediaFileName.substring(0,pMediaFileName.lastIndexOf("."));
		// Example: "2222_20141101100001_001.jpg" splits into three parts. "20141101100001" goes to
		// CommonUtils, and the sort number becomes 1. A name with any other part count skips both
		// steps. A non-numeric third part makes parseInt throw.
		String lParseData[] = lNoPostFilename.split("_");
		if ((lParseData!=null)&&(lParseData.length==3)){
			CommonUtils.convertFileNameTimeToMediaInfo(lParseData[1], this);
			mediaSortNumber = Integer.parseInt(lParseData[2]);
		}
		//统计映像种类
		if (!TextUtils.isEmpty(pMediaFileName)){
			if ((!TextUtils.isEmpty(pMediaFileName))&&(pMediaFileName.endsWith(".MOV")||(pMediaFileName.endsWith(".MP4")))){
				mediaType = MediaInfo.TYPE_VIDEO;			
			}else{
				mediaType = MediaInfo.TYPE_PHOTO;	
			}
		}
	}
	
	/**
	 * 通过相机的映像信息来初始化
	 * @param pMediaFileName
	 * @param pMediaFileMd5
	 * @param pMediaCreateDateValue
	 */
	public MediaInfo(String pMediaFileName,String pMediaFileMd5,long pMediaCreateDateValue){
		mediaFileName = pMediaFileName;
		mediaFileMd5 = pMediaFileMd5;
		// Unlike the first constructor, this one takes the camera value as milliseconds, so
		// inSeconds is false.
		pMediaCreateDateValue = parseCameraMediaLongTime(pMediaCreateDateValue,false);
		setMediaCreateDateValue(pMediaCreateDateValue);
		CommonUtils.convertTimeToMediaInfo(mediaCreateDateValue, this);
		//统计映像种类
		if (!TextUtils.isEmpty(pMediaFileName)&&((pMediaFileName.endsWith(".MOV")||(pMediaFileName.endsWith(".MP4"))))){
			mediaType = MediaInfo.TYPE_VIDEO;			
		}
	}	
	
	
	
	/**
	 * 获取映像名格式：2222_20141101100001_001.jpg/mov/
	 * @return
	 */
	public String getMediaFileName() {
		// For a time-lapse item with a linked item, the name comes from that item. If the linked
		// item is itself a linked time-lapse, the call repeats through the chain. In every other
		// case the item's own field is returned.
		if ((mediaType == MediaInfo.TYPE_VIDEO_DELAY)&&(mDelayLastMediaInfo != null)){
			return mDelayLastMediaInfo.getMediaFileName();
		}
		return mediaFileName;
	}

	public void setMediaFileName(String mediaFileName) {
		this.mediaFileName = mediaFileName;
	}

	public String getMediaFileMd5() {
		if ((mediaType == MediaInfo.TYPE_VIDEO_DELAY)&&(mDelayLastMediaInfo != null)){
			return mDelayLastMediaInfo.getMediaFileMd5();
		}
		return mediaFileMd5;
	}
	
	public void setMediaFileMd5(String mediaFileMd5) {
		this.mediaFileMd5 = mediaFileMd5;
		// The flag turns true even when the MD5 is null. copyMediaInfo decides what to copy from
		// this flag alone.
		mediaWasFetchMd5 = true;
	}

	public int getMediaType() {
		return mediaType;
	}
	
	public void setMediaType(int pMediaType) {
		this.mediaType = pMediaType;
	}

	public String getMediaUrl() {
		if ((mediaType == MediaInfo.TYPE_VIDEO_DELAY)&&(mDelayLastMediaInfo != null)){
			return mDelayLastMediaInfo.getMediaUrl();
		}
		return mediaUrl;
	} 

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public Date getMediaDate() {
		if ((mediaType == MediaInfo.TYPE_VIDEO_DELAY)&&(mDelayLastMediaInfo != null)){
			return mDelayLastMediaInfo.getMediaDate();
		}
		return mediaDate;
	}

	public void setMediaDate(Date mediaDate) {
		this.mediaDate = mediaDate;
	}

	/**
	 * compareTo reads this getter, so a linked time-lapse item sorts at its linked item's time.
	 */
	public long getMediaCreateDateValue() {
		if ((mediaType == MediaInfo.TYPE_VIDEO_DELAY)&&(mDelayLastMediaInfo != null)){
			return mDelayLastMediaInfo.getMediaCreateDateValue();
		}
		return mediaCreateDateValue;
	}

	public void setMediaCreateDateValue(long mediaCreateDateValue) {
		this.mediaCreateDateValue = mediaCreateDateValue;
	}

	public String getMediaCreateDateString() {
		if ((mediaType == MediaInfo.TYPE_VIDEO_DELAY)&&(mDelayLastMediaInfo != null)){
			return mDelayLastMediaInfo.getMediaCreateDateString();
		}
		return mediaCreateDateString;
	}

	public void setMediaCreateDateString(String mediaCreateDateString) {
		this.mediaCreateDateString = mediaCreateDateString;
	}

	//按时间排序
	@Override
	public int compareTo(MediaInfo pOtherMediaInfo) {
		// Items sort ascending by creation value, and equal values fall back to the sort number.
		// Example: with equal times and sort numbers 1 and 3, the result is -1. A null argument
		// throws NullPointerException.
		int lCompareValue = 1;
		if (getMediaCreateDateValue() == pOtherMediaInfo.getMediaCreateDateValue()){
			//如果时间一样，按顺序进行排序
			if (mediaSortNumber == pOtherMediaInfo.getMediaSortNumber()){
				lCompareValue = 0;
			}else{
				if (mediaSortNumber < pOtherMediaInfo.getMediaSortNumber()){
					lCompareValue = -1;
				}else{
					lCompareValue = 1;
				}
			}
		}else{
			if (getMediaCreateDateValue() < pOtherMediaInfo.getMediaCreateDateValue()){
				lCompareValue = -1;
			}else{
				lCompareValue = 1;
			}
		}
		return lCompareValue;
	}

	/**
	 * Not forwarded, unlike getMediaSection, so a linked time-lapse item returns its own section
	 * date string.
	 */
	public String getMediaSectionDateString() {
		return mediaSectionDateString;
	}

	public void setMediaSectionDateString(String mediaSectionDateString) {
		this.mediaSectionDateString = mediaSectionDateString;
	}

	public Integer getMediaSection() {
		if ((mediaType == MediaInfo.TYPE_VIDEO_DELAY)&&(mDelayLastMediaInfo != null)){
			return mDelayLastMediaInfo.getMediaSection();
		}
		return mediaSection;
	}

	public void setMediaSection(Integer mediaSection) {
		this.mediaSection = mediaSection;
	}

	public boolean isMediaWasFetchMd5() {
		return mediaWasFetchMd5;
	}

	public void setMediaWasFetchMd5(boolean pMediaWasFetchMd5) {
		this.mediaWasFetchMd5 = pMediaWasFetchMd5;
	}

	public String getMediaUUID() {
		return mediaUUID;
	}

	public void setMediaUUID(String mediaUUID) {
		this.mediaUUID = mediaUUID;
	}

	public String getCameraMac() {
		return cameraMac;
	}

	public void setCameraMac(String cameraMac) {
		this.cameraMac = cameraMac;
	}

	public boolean isThumbSuccessLoaded() {
		return thumbIsSuccessLoaded;
	}

	public void setThumbSuccessLoaded(boolean thumbIsSuccessLoaded) {
		this.thumbIsSuccessLoaded = thumbIsSuccessLoaded;
	}

	public String getMediaFileNameSaved() {
		return mediaFileNameSaved;
	}

	public void setMediaFileNameSaved(String mediaFileNameSaved) {
		if (!TextUtils.isEmpty(mediaFileNameSaved)){
			// A ".MOV" suffix in any case is stored as ".MP4", the name the download is saved under.
			if (mediaFileNameSaved.toUpperCase().endsWith(".MOV")){
				this.mediaFileNameSaved = mediaFileNameSaved.substring(0, mediaFileNameSaved.length() - 4) + ".MP4";	
			}else{
				this.mediaFileNameSaved = mediaFileNameSaved;
			}
		}else{
			this.mediaFileNameSaved = mediaFileNameSaved;
		}
	}

	public boolean isDownloaded() {
		return mediaDownloaded;
	}

	public void setDownloaded(boolean mediaDownloaded) {
		this.mediaDownloaded = mediaDownloaded;
	}

	public String getMediaKey() {
		if ((mediaType == MediaInfo.TYPE_VIDEO_DELAY)&&(mDelayLastMediaInfo != null)){
			return mDelayLastMediaInfo.getMediaKey();
		}
		return mediaKey;
	}

	public void setMediaKey(String mediaKey) {
		this.mediaKey = mediaKey;
	}

	/**
	 * 拷贝信息
	 * @param pMediaInfo
	 */
	public void copyMediaInfo(MediaInfo pMediaInfo){
		// Fields are copied only if the source has had its MD5 fetched. Copying through
		// setMediaFileMd5 also sets this item's fetch flag. A null source throws.
		if (pMediaInfo.isMediaWasFetchMd5()){
			this.setMediaFileMd5(pMediaInfo.getMediaFileMd5());
			this.setDownloaded(pMediaInfo.isDownloaded());
			this.setThumbSuccessLoaded(pMediaInfo.isThumbSuccessLoaded());
			//设置保存名
			this.setMediaFileNameSaved(pMediaInfo.getMediaFileNameSaved());
		}	
		// The test uses this item's own type, not the source's, so video info is copied only into
		// items that are themselves videos.
		if (mediaType==MediaInfo.TYPE_VIDEO){
			//设置视频信息
			this.setMediaVideoInfo(pMediaInfo.getMediaVideoInfo());
			this.setMediaWasFetchTime(pMediaInfo.mediaWasFetchTime);
		}
	}

	public boolean isMediaWasFetchTime() {
		return mediaWasFetchTime;
	}

	public void setMediaWasFetchTime(boolean mediaWasFetchTime) {
		this.mediaWasFetchTime = mediaWasFetchTime;
	}

	public CameraMediaInfo getMediaVideoInfo() {
		return mediaVideoInfo;
	}

	public void setMediaVideoInfo(CameraMediaInfo mediaVideoInfo) {
		this.mediaVideoInfo = mediaVideoInfo;
	}

	public boolean isMediaInfoIsLoading() {
		return mediaInfoIsLoading;
	}

	public void setMediaInfoIsLoading(boolean mediaInfoIsLoading) {
		this.mediaInfoIsLoading = mediaInfoIsLoading;
	}

	public boolean isMediaInfoEverLoad() {
		return mediaInfoEverLoad;
	}

	public void setMediaInfoEverLoad(boolean mediaInfoEverLoad) {
		this.mediaInfoEverLoad = mediaInfoEverLoad;
	}

	public String getMediaLocalPath() {
		return mediaLocalPath;
	}

	public void setMediaLocalPath(String mediaLocalPath) {
		this.mediaLocalPath = mediaLocalPath;
	}

	public int getMediaId() {
		return mediaId;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	@Override
	public String toString() {
		// Reads fields directly, so a linked time-lapse item prints its own values, not the
		// forwarded ones.
		return "MediaInfo [mediaType=" + mediaType + ", mediaFileName="
				+ mediaFileName + ", mediaFileNameSaved=" + mediaFileNameSaved
				+ ", mediaFileMd5=" + mediaFileMd5
				+ ", mediaCreateDateString=" + mediaCreateDateString
				+ ", mediaSectionDateString=" + mediaSectionDateString
				+ ", mediaLocalPath=" + mediaLocalPath
				+ ", mediaCreateDateValue=" + mediaCreateDateValue
				+ ", mediaUUID=" + mediaUUID + ", cameraMac=" + cameraMac
				+ ", mediaVideoInfo=" + mediaVideoInfo + ", mediaSection="
				+ mediaSection + ", mediaDate=" + mediaDate + ", mediaUrl="
				+ mediaUrl + ", mediaWasFetchMd5=" + mediaWasFetchMd5
				+ ", mediaWasFetchTime=" + mediaWasFetchTime
				+ ", mediaDownloaded=" + mediaDownloaded
				+ ", thumbIsSuccessLoaded=" + thumbIsSuccessLoaded
				+ ", mediaInfoIsLoading=" + mediaInfoIsLoading
				+ ", mediaInfoEverLoad=" + mediaInfoEverLoad + ", mediaKey="
				+ mediaKey + ", mediaId=" + mediaId + "]";
	}
	
	/**
	 * A non-static inner class, so each instance keeps a reference to its owning MediaInfo.
	 * Serializing one therefore also serializes the owner.
	 */
	public class DelayPicInfo implements Serializable{
		
		public String mediaUrl = "";
		public String fileName = "";
		
	}

	public int getMediaSortNumber() {
		return mediaSortNumber;
	}

	public void setMediaSortNumber(int mediaSortNumber) {
		this.mediaSortNumber = mediaSortNumber;
	}

	public int getDownloadPercent() {
		return mDownloadPercent;
	}

	public void setDownloadPercent(int pDownloadPercent) {
		this.mDownloadPercent = pDownloadPercent;
	}

	public int getDownloadState() {
		return mDownloadState;
	}

	public void setDownloadState(int pDownloadState) {
		this.mDownloadState = pDownloadState;
	}

	public float getTotalSize() {
		return mTotalSize;
	}

	public void setTotalSize(float pTotalSize) {
		this.mTotalSize = pTotalSize;
	}

	public float getDownloadSize() {
		return mDownloadSize;
	}

	public void setDownloadSize(float pDownloadSize) {
		this.mDownloadSize = pDownloadSize;
	}
}
