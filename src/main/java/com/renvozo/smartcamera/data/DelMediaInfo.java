/*
 * Holds a media item's saved file name, thumbnail name, type (photo unless set), media key and
 * MD5, together with a list of delayed-shot entries that is filled by copying.
 */
package com.renvozo.smartcamera.data;

import java.util.ArrayList;

public class DelMediaInfo {
    
    public String mFileSaveName;
    public String mFileThumbName;
    public int mMediaType = MediaInfo.TYPE_PHOTO;
    public String mFileMediaKey;
    public String mFileMd5;
    private ArrayList<MediaInfo.DelayPicInfo> mDelayMediaInfoList = null;
    
    /**
     * 延时拍照结构中的信息，需要了解此次Delay中的所有信息时可以直接获取
     */
    public ArrayList<MediaInfo.DelayPicInfo> getDelayMediaInfoList() {
    	return mDelayMediaInfoList;
    }
    
    public void setDelayMediaInfoList(ArrayList<MediaInfo.DelayPicInfo> pDelayMediaInfoList) {
    	// The list is created on the first set, so the getter returns null until then; later sets
    	// refill the same list object.
    	if (mDelayMediaInfoList == null) {
    		mDelayMediaInfoList = new ArrayList<MediaInfo.DelayPicInfo>();
    	}
    	// The getter's own list handed back already holds its entries: clearing it would lose them.
    	if (pDelayMediaInfoList != mDelayMediaInfoList) {
    		mDelayMediaInfoList.clear();
    		mDelayMediaInfoList.addAll(pDelayMediaInfoList);
    	}
    }
}
