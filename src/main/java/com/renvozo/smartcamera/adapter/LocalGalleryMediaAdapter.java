/*
 * Binds local photos and videos to a grid with sticky date headers, choosing a picture or a video
 * item layout for each entry by its media type. Item rows load thumbnails through the supplied
 * ImageLoader and write the load outcome back onto each MediaInfo. Headers are grouped by each
 * entry's section value, and the header text comes from the entry at that position. Selection
 * lives in the SparseBooleanArray handed in by the caller, keyed by grid position, so caller and
 * adapter see the same checks; the current mode only decides whether the checkboxes are shown.
 */
package com.renvozo.smartcamera.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.controller.CameraMediaInfo;
import com.renvozo.smartcamera.data.MediaInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.renvozo.smartcamera.utils.Logger;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("deprecation")
public class LocalGalleryMediaAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	private static final String TAG = "LocalGalleryMediaAdapter";
	
	class HeaderViewHolder {
		public TextView mTxtDate;
	}
	
	class GalleryItemHolder {
		public ImageView mImgViThumbPic;
		public TextView mTvTime;
		public CheckBox mChkBoxCheck;
		public ImageView mImgDownload;
		public View mDownloadMaskView;
	}
	
	/**
	 * Normal mode: item checkboxes are hidden
	 */
	public static final int MODE_NORMAL = 1;
	
	/**
	 * Edit mode: item checkboxes are shown
	 */
	public static final int MODE_EDIT = 0;
	
	public static final int VIEW_ITEM_TYPE_VIDEO = 0;
    public static final int VIEW_ITEM_TYPE_PICTURE = 1;

	private ArrayList<MediaInfo> mMediaInfos;
	private Context mContext;
	private ImageLoader mImageLoader = null;
	/**
	 * Keys are grid positions, so checks follow positions, not media entries, and the caller holds
	 * the same array.
	 */
	private SparseBooleanArray mCheckStates;
	private final int VIEW_ITEM_TYPE_COUNT = 2;
	
	/**
	 * Starts in MODE_NORMAL and is read on every bind to show or hide the checkboxes.
	 */
	private AtomicInteger mCurrentMode = null;
	
	public LocalGalleryMediaAdapter (ImageLoader pImageLoader, Context pContext, 
									ArrayList<MediaInfo> pMediaInfos, SparseBooleanArray pCheckStates) {
		mCurrentMode = new AtomicInteger(MODE_NORMAL);
		mMediaInfos = pMediaInfos;
		mContext = pContext;
		mImageLoader = pImageLoader;
		mCheckStates = pCheckStates;
	}
	
	@Override
	public int getCount() {
		return (mMediaInfos == null) ? 0 : mMediaInfos.size();
	}

	@Override
	public Object getItem(int position) {
		if (mMediaInfos != null && position >= 0 && position < mMediaInfos.size()) {
			return mMediaInfos.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is built on each call but replaced by the view's stored holder when a
		// view is reused.
		GalleryItemHolder itemHolder = new GalleryItemHolder();
		int type = getItemViewType(position);
		Logger.w(TAG, "getView : type : " + type);

		// The sticky grid's wrapper does not pass getItemViewType on, so the recycler may hand
		// over the other kind's view: it is reused only when its holder is of this type.
		if (convertView != null && (((GalleryItemHolder) convertView.getTag()).mTvTime == null) != (type == VIEW_ITEM_TYPE_PICTURE)) {
			convertView = null;
		}
		if (convertView == null) {
			if (VIEW_ITEM_TYPE_PICTURE == type) {
				convertView = View.inflate(mContext, R.layout.griditem_gallery_pic, null);
			} else if (type == VIEW_ITEM_TYPE_VIDEO) {
				convertView = View.inflate(mContext, R.layout.griditem_gallery_video, null);
				itemHolder.mTvTime = (TextView) convertView.findViewById(R.id.gallery_item_video_time_txt);
			}

			itemHolder.mImgViThumbPic = (ImageView) convertView.findViewById(R.id.gallery_item_imgVi_thumb);
			itemHolder.mChkBoxCheck = (CheckBox) convertView.findViewById(R.id.gallery_item_chkbox_choose);
			itemHolder.mImgDownload = (ImageView) convertView.findViewById(R.id.gallery_item_imgVi_downloaded);
			itemHolder.mDownloadMaskView = convertView.findViewById(R.id.gallery_item_downloaded_mask);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (GalleryItemHolder) convertView.getTag();
		}

		final MediaInfo info = (MediaInfo)getItem(position);
		if (info == null) {
			return null; 
		}
		final ImageView convertImagePic = itemHolder.mImgViThumbPic;
		// The download badge and mask are hidden on every bind, since a reused view may still show
		// them.
		itemHolder.mImgDownload.setVisibility(View.GONE);
		itemHolder.mDownloadMaskView.setVisibility(View.GONE);
		
		if (info.getMediaType() == MediaInfo.TYPE_PHOTO) {
			// Photos load from their local path as a file URI, and the image view's tag holds that
			// same URI as its current request.
			String filePath = "file://" + info.getMediaLocalPath();
			convertImagePic.setTag(filePath);
			Logger.i(TAG, "PHOTO -- filePath : " + filePath);
			displayImageThumb(convertImagePic, filePath, info);
		} else {
			//获取视频信息: 时间
			CameraMediaInfo mediaVideoInfo = info.getMediaVideoInfo();
			// Video rows always have mTvTime, because getItemViewType and this branch use the same
			// media-type test; when there is no video info, the text is cleared so a reused row
			// does not keep an old duration.
			if (mediaVideoInfo != null) {
				Logger.w(TAG, "getView : itemHolder.mTvTime : " + itemHolder.mTvTime);
				itemHolder.mTvTime.setText(mediaVideoInfo.durationText());
			} else {
				itemHolder.mTvTime.setText("");
			}
			
			// Video thumbnails are requested through the MediaStore external video content URI
			// built from the media id.
			String filePath = "content://media/external/video/media/" + info.getMediaId();
			convertImagePic.setTag(filePath);
			Logger.i(TAG, "VIDEO -- filePath : " + filePath);
			displayImageThumb(convertImagePic, filePath, info);
		}
		//根据当前模式进行界面UI的变化
		if (getCurrentMode() == MODE_EDIT) {
			itemHolder.mChkBoxCheck.setVisibility(View.VISIBLE);
			itemHolder.mChkBoxCheck.setChecked(mCheckStates.get(position, false));
		} else {
			itemHolder.mChkBoxCheck.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * The listener records the outcome on the MediaInfo captured for this bind: a completed or
	 * failed load marks the item as loaded once and sets whether the thumbnail succeeded, while a
	 * cancel marks it as never loaded and leaves the success flag as it was.
	 */
	private void displayImageThumb(ImageView pConvertImageThumb, String filePath, final MediaInfo info) {
		mImageLoader.displayImage(filePath, pConvertImageThumb, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String requestUri, View page) {
			}

			@Override
			public void onLoadingFailed(String pRequestUri, View pView, FailReason pFailType) {
				info.setThumbSuccessLoaded(false);
				info.setMediaInfoEverLoad(true);
			}

			@Override
			public void onLoadingComplete(String pRequestUri, View pView, Bitmap pBitmap) {
				info.setThumbSuccessLoaded(true);
				info.setMediaInfoEverLoad(true);
			}

			@Override
			public void onLoadingCancelled(String pRequestUri, View pView) {
				info.setMediaInfoEverLoad(false);
			}
			
		});
	}

	@Override
	public int getViewTypeCount() {
	     return VIEW_ITEM_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		 Logger.w(TAG, "LocalGalleryMediaAdapter getItemViewType");
		    
		 if (mMediaInfos != null) {
			 Logger.w(TAG , "position : " + position + " , mMediaInfos.size() : " + mMediaInfos.size());
			
			// Positions outside the list, or a null list, fall back to the picture type.
			if (position >= 0 && position < mMediaInfos.size()) {
				return (mMediaInfos.get(position).getMediaType() == MediaInfo.TYPE_PHOTO) ? 
                                  VIEW_ITEM_TYPE_PICTURE : VIEW_ITEM_TYPE_VIDEO;
			}
		 }
		 return VIEW_ITEM_TYPE_PICTURE;
	}
	
	public int getCurrentMode() {
		return mCurrentMode.get();
	}

	/**
	 * Does not refresh the grid; rows pick up the new mode on their next bind.
	 */
	public void setCurrentMode(int pCurrentMode) {
		mCurrentMode.set(pCurrentMode);
	}

	
	/**
	 * Compares the number of stored keys, not of true values, so an entry stored as false still
	 * counts toward all-selected.
	 */
	public boolean isAllSelect() {
		return mCheckStates.size() == getCount();
	}
	
	/**
	 * Marks every position from 0 to getCount()-1; unlike unselectAll it does not refresh the grid
	 * itself.
	 */
	public void selectAll() {
		for (int i = 0; i < getCount(); i++) {
			mCheckStates.put(i, true);
		}
	}
	
	public void unselectAll() {
		// Clearing drops every key, so isAllSelect becomes false for a non-empty list and the
		// visible rows rebind with no checks.
		mCheckStates.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Counts only entries whose value is true; keys stored as false are skipped.
	 */
	public int getCheckItemCount() {
		int count = 0;
		for (int i = 0; i < mCheckStates.size(); i++) {
			boolean state = mCheckStates.valueAt(i);
			if (state) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Returns the checked positions in ascending order, because SparseBooleanArray keeps its keys
	 * sorted.
	 */
	public ArrayList<Integer> getCheckedItemsList() {
		ArrayList<Integer> checkedItemsList = new ArrayList<Integer>();
		for (int i = 0; i < mCheckStates.size(); i++) {
			boolean state = mCheckStates.valueAt(i);
			if (state) {
				int pos = mCheckStates.keyAt(i);
				checkedItemsList.add(Integer.valueOf(pos));
			}
		}
		return checkedItemsList;
	}
	
	// implements StickyGridHeadersSimpleAdapter

	@Override
	public long getHeaderId(int pPosition) {
		// Neighbouring items with the same section value share one header; there is no bounds
		// check, so the position must lie within the list.
		return mMediaInfos.get(pPosition).getMediaSection();
	}

	@Override
	public View getHeaderView(int pPosition, View pConvertHeaderView, ViewGroup pParent) {
		HeaderViewHolder headerHolder;
		
		if (pConvertHeaderView == null) {
			headerHolder = new HeaderViewHolder();
			
			pConvertHeaderView = View.inflate(mContext, R.layout.griditem_gallery_header_view, null);
			headerHolder.mTxtDate = (TextView) pConvertHeaderView.findViewById(R.id.act_grid_header_tvSection);
			
			pConvertHeaderView.setTag(headerHolder);
		} else {
			headerHolder = (HeaderViewHolder) pConvertHeaderView.getTag();
		}
		MediaInfo headerInfo = mMediaInfos.get(pPosition);
		// The header shows the date string of the item at the given position, which is one item of
		// its section.
		headerHolder.mTxtDate.setText(headerInfo.getMediaSectionDateString());
		return pConvertHeaderView;
	}

}
