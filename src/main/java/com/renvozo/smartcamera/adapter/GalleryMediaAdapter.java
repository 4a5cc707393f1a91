/*
 * Feeds a sticky-header grid with MediaInfo items held on a camera: photo cells, and video cells
 * with a time label used both for videos and delayed videos. Each bind loads the thumbnail from
 * the camera host and may fetch an MD5 or video details through CameraController. The callbacks
 * write back into the shared MediaInfo objects. Views are tagged with their URLs, so a callback
 * only touches a recycled view that still shows the same item. An item counts as downloaded when
 * its MD5 matches a record in mDbInfos and the saved file still exists; a stale record is removed
 * from the map and deleted by MD5. Selection lives in mCheckStates, keyed by position and supplied
 * by the caller, and the selection helpers read it.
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
import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.controller.CameraMediaInfo;
import com.renvozo.smartcamera.data.DelMediaInfo;
import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.data.helper.DownloadManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Constant;
import com.renvozo.smartcamera.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryMediaAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {
	private static final String TAG = "GalleryMediaAdapter";
	
	public static final int VIEW_ITEM_TYPE_VIDEO = 0;
	public static final int VIEW_ITEM_TYPE_PICTURE = 1;
	public static final int VIEW_ITEM_TYPE_VIDEO_DELAY = 2;

	/**
	 * This must equal the number of VIEW_ITEM_TYPE_ constants (3), since getItemViewType returns
	 * each of them.
	 */
	private final int VIEW_ITEM_TYPE_COUNT = 3;
	
	public static final int MODE_EDIT = 0;
	public static final int MODE_NORMAL = 1;

	private ImageLoader mImageLoader = null;

	/**
	 * Download records keyed by media key; getView compares each item against them and removes
	 * entries whose files are gone.
	 */
	private HashMap<String, MediaInfo> mDbInfos;
	private ArrayList<MediaInfo> mMediaInfos;

	private Context mContext;
	/**
	 * The caller's selection map from grid position to checked flag; the select helpers change it
	 * in place.
	 */
	private SparseBooleanArray mCheckStates;
	private CameraController mCameraController;
	private int mCurrentMode = MODE_NORMAL;
	/**
	 * Reused by getCheckedItemsMap, which clears and refills it, so each call overwrites the map
	 * returned by the one before.
	 */
	HashMap<String, DelMediaInfo> checkMap = new HashMap<String, DelMediaInfo>();

	public GalleryMediaAdapter(ImageLoader imageLoader, Context context,
			ArrayList<MediaInfo> mediaInfos, SparseBooleanArray checkStates,
			HashMap<String, MediaInfo> dbInfos,
			CameraController cameraController) {
		mMediaInfos = mediaInfos;
		mContext = context;
		mImageLoader = imageLoader;
		mCheckStates = checkStates;
		mDbInfos = dbInfos;
		mCameraController = cameraController;
	}

	/**
	 * This constructor ignores both lists and leaves mMediaInfos null, so getCount reports 0 and
	 * getItem returns null.
	 */
	public GalleryMediaAdapter(ImageLoader imageLoader, Context context,
			ArrayList<String> strPics, ArrayList<String> strVideos,
			SparseBooleanArray checkStates) {
		mContext = context;
		mImageLoader = imageLoader;
		mCheckStates = checkStates;
	}

	@Override
	public int getCount() {
		return mMediaInfos == null ? 0 : mMediaInfos.size();
	}

	@Override
	public Object getItem(int pPosition) {
		Object retVal = null;
		if (mMediaInfos != null && pPosition >= 0
				&& pPosition < mMediaInfos.size()) {
			retVal = mMediaInfos.get(pPosition);
		}
		return retVal;
	}

	@Override
	public long getItemId(int pPosition) {
		return pPosition;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh holder is used only when a new view is inflated; a reused view brings its own
		// holder from its tag.
		GalleryItemHolder holder = new GalleryItemHolder();

		int type = getItemViewType(position);
		// The sticky grid's wrapper does not pass getItemViewType on, so the recycler may hand
		// over the other kind's view: it is reused only when its holder is of this type.
		if (convertView != null && (((GalleryItemHolder) convertView.getTag()).mTvTime == null) != (type == VIEW_ITEM_TYPE_PICTURE)) {
			convertView = null;
		}
		if (convertView == null) {
			if (VIEW_ITEM_TYPE_PICTURE == type) {
				convertView = View.inflate(mContext,
						R.layout.griditem_gallery_pic, null);
			} else {
				convertView = View.inflate(mContext,
						R.layout.griditem_gallery_video, null);
				
				holder.mTvTime = (TextView) convertView
						.findViewById(R.id.gallery_item_video_time_txt);
			}
			holder.mImgViThumbPic = (ImageView) convertView
					.findViewById(R.id.gallery_item_imgVi_thumb);
			holder.mChkBoxCheck = (CheckBox) convertView
					.findViewById(R.id.gallery_item_chkbox_choose);
			holder.mImgDownload = (ImageView) convertView
					.findViewById(R.id.gallery_item_imgVi_downloaded);
			holder.mDownloadMaskView = convertView
					.findViewById(R.id.gallery_item_downloaded_mask);

			convertView.setTag(holder);
		} else {
			holder = (GalleryItemHolder) convertView.getTag();
		}

		final MediaInfo mediaInfo = (MediaInfo) getItem(position);
		if (mediaInfo == null) {
			return null;
		}

		final String mediaUrl = mediaInfo.getMediaUrl();
		final String thumburl = CameraController.MEIGO_HOST + mediaUrl + "?act=thm";
		// These tags identify the item a view currently shows; the async callbacks below compare
		// them before writing to the view.
		holder.mImgViThumbPic.setTag(thumburl);
		holder.mImgDownload.setTag(mediaUrl);

		if (mediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO && holder.mTvTime != null) {
			holder.mTvTime.setText("");
		} else if (mediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY && holder.mTvTime != null) {
			holder.mTvTime.setText("延时");
		} 

		// show thumb bitmap
		displayImageThumb(holder.mImgViThumbPic, thumburl, mediaInfo);

		// holder copy usable from the async callbacks
		final GalleryItemHolder finalHolder = holder;

		// check whether the file was downloaded already
		if(mDbInfos != null && mDbInfos.size() != 0) {
			if (mediaInfo != null && !mediaInfo.isDownloaded()) {
				final String mediaKey = mediaInfo.getMediaKey();
				final MediaInfo item = mDbInfos.get(mediaKey);
				if (item != null) {
					// With the MD5 known, a case-insensitive match against the record marks the
					// item downloaded at once; otherwise the MD5 is fetched from the camera and
					// compared in the callback.
					if (mediaInfo.isMediaWasFetchMd5()) { // md5 already fetched
						String md5string = item.getMediaFileMd5(); 
						if (md5string != null && md5string.equalsIgnoreCase(mediaInfo.getMediaFileMd5())) { 
							mediaInfo.setDownloaded(true);
							mediaInfo.setMediaFileNameSaved(item.getMediaFileNameSaved());

						}
					} else {
						if (mediaInfo.getMediaUrl().equals(finalHolder.mImgDownload.getTag()) ) {
							mCameraController.fetchMediaMd5(mediaInfo.getMediaUrl(), new CameraController.CameraRequestListener() {
								@Override
								public void OnRequestFinish(int error,
										int statusCode, Object data) {
									if (error == 0 && statusCode == 200 && data != null) {
										String md5string = (String) data;
										mediaInfo.setMediaFileMd5(md5string);
										if (md5string.equalsIgnoreCase(item.getMediaFileMd5())) { 
											mediaInfo.setDownloaded(true);
											mediaInfo.setMediaFileNameSaved(item.getMediaFileNameSaved());
											Logger.i(TAG, "info.getMediaFileNameSaved() : " + mediaInfo.getMediaFileNameSaved());
											
											// The folder depends on the type: photos, delayed
											// videos, and all other types in the video folder.
											String savedir = Constant.PHOTO_DOWNLOAD_DIR;
											if (mediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO) {
												savedir = Constant.PHOTO_DOWNLOAD_DIR;
										    } else if (mediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY) {
												savedir = Constant.DELAY_VIDEO_DOWNLOAD_DIR;
											} else {
												savedir = Constant.VIDEO_DOWNLOAD_DIR;
										    }
											
											boolean fileExists = CommonUtils.fileIsExits(
													savedir, mediaInfo.getMediaFileNameSaved());
											// The badge is shown only if the holder still carries
											// this URL. A missing file undoes the flag and drops
											// the record from both the map and the download store.
											if (fileExists) {
												if (mediaInfo.getMediaUrl().equals(finalHolder.mImgDownload.getTag())) {
													finalHolder.mImgDownload.setVisibility(View.VISIBLE);
													finalHolder.mDownloadMaskView.setVisibility(View.VISIBLE);
												}
											} else {
												mediaInfo.setDownloaded(false);
												mDbInfos.remove(mediaKey); 
												DownloadManager.getInstance().deleteRecordByMd5(md5string);
											}
										}
									}
								}
							});
						}
					}	
				}
			}
		}
		
		// show video duration
		if (mediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO) {
			// The loading flag makes sure only one details request per item is in flight; a failed
			// request clears it, so the next bind tries again.
			if (!mediaInfo.isMediaWasFetchTime() && !mediaInfo.isMediaInfoIsLoading()) {
				mediaInfo.setMediaInfoIsLoading(true);
				if (mediaInfo.getMediaUrl().equals(finalHolder.mImgDownload.getTag())) {
					mCameraController.fetchMediaInfo(mediaInfo.getMediaUrl(), new CameraController.CameraRequestListener() {
						@Override
						public void OnRequestFinish(int error,
								int statusCode, Object data) {
							if (error == 0 && statusCode == 200 && data != null) {
								Logger.i("HttpWorkerRunnable", "get info success ");
								CameraMediaInfo cameraInfo = (CameraMediaInfo) data;
								if (cameraInfo != null) {
									mediaInfo.setMediaVideoInfo(cameraInfo); 
									mediaInfo.setMediaWasFetchTime(true);
								    mediaInfo.setMediaInfoIsLoading(false);
								    
								    if (mediaInfo.getMediaUrl().equals(finalHolder.mImgDownload.getTag()) 
								    		&& cameraInfo != null) {
								    	finalHolder.mTvTime.setText(cameraInfo.durationText());
								    }
								    // The grid sizes each row with throwaway views of its later
								    // columns, so finalHolder may not be the one shown: rebind.
								    notifyDataSetChanged();
								}
							} else {
								mediaInfo.setMediaInfoIsLoading(false);
							}
						}
					});
				}
			} else { // info already fetched or still loading
				// This shows the cached duration; while a request is still loading,
				// getMediaVideoInfo may be null and the label stays blank.
				if (mediaInfo.getMediaUrl().equals(holder.mImgDownload.getTag())) {
					CameraMediaInfo cameraInfo = mediaInfo.getMediaVideoInfo(); 
					if (cameraInfo != null)
						holder.mTvTime.setText(cameraInfo.durationText());
				}
			}
		} 
		
		// This sets the badge for this bind from the current flag. The file is checked again each
		// time, and a record whose file has gone is deleted, provided its MD5 is known.
		if (mediaInfo.getMediaUrl().equals(holder.mImgDownload.getTag())) {
			final MediaInfo item = mDbInfos.get(mediaInfo.getMediaKey()); 
			Logger.i("BatchDownloadHelper", "dbInfo : " + item + " , info.isDownloaded() : " + mediaInfo.isDownloaded());
			if (mediaInfo.isDownloaded() && item != null) {
				Logger.w("BatchDownloadHelper", " info.isDownloaded(): " + mediaInfo.isDownloaded() + " , "
						+ mediaInfo.getMediaUrl() + " , " + mediaInfo.getMediaFileNameSaved());
				
				String savedir = Constant.PHOTO_DOWNLOAD_DIR;
				if (mediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO) {
					savedir = Constant.PHOTO_DOWNLOAD_DIR;
			    } else if (mediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY) {
					savedir = Constant.DELAY_VIDEO_DOWNLOAD_DIR;
				} else {
					savedir = Constant.VIDEO_DOWNLOAD_DIR;
			    }
				
				boolean fileExists = CommonUtils.fileIsExits(savedir,
						mediaInfo.getMediaFileNameSaved());
				if (fileExists) {
					if (mediaInfo.getMediaUrl().equals(holder.mImgDownload.getTag())) {
						holder.mImgDownload.setVisibility(View.VISIBLE);
						holder.mDownloadMaskView.setVisibility(View.VISIBLE);
					}
				} else {
					holder.mImgDownload.setVisibility(View.GONE);
					holder.mDownloadMaskView.setVisibility(View.GONE);
					if (mediaInfo.isMediaWasFetchMd5())
						DownloadManager.getInstance().deleteRecordByMd5(mediaInfo.getMediaFileMd5());
				}
				
			} else {
				if (mediaInfo.getMediaUrl().equals(holder.mImgDownload.getTag())) {
					holder.mImgDownload.setVisibility(View.GONE);
					holder.mDownloadMaskView.setVisibility(View.GONE);
				}
			}
		}
		
		// Checkboxes appear only in edit mode and mirror mCheckStates for this position, with
		// absent entries treated as unchecked. Delayed videos never show one.
		if (getCurrentMode() == MODE_EDIT) {
			holder.mChkBoxCheck.setVisibility(View.VISIBLE);
			holder.mChkBoxCheck.setChecked(mCheckStates.get(position, false));
		} else {
			holder.mChkBoxCheck.setVisibility(View.GONE);
		}
		if (type == VIEW_ITEM_TYPE_VIDEO_DELAY) {
			holder.mChkBoxCheck.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * The bitmap is set only if the view's tag still equals thumbUrl ignoring case, so a view
	 * recycled for another item keeps its own thumbnail. The flags on info record the outcome:
	 * failure marks it attempted but not loaded, and cancellation marks it not attempted.
	 */
	private void displayImageThumb(final ImageView view, final String thumbUrl,
			final MediaInfo info) {
		mImageLoader.displayImage(thumbUrl, view, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				info.setThumbSuccessLoaded(false);
				info.setMediaInfoEverLoad(true);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				if (view != null) {
					String urlPath = (String) view.getTag();
					if (urlPath.equalsIgnoreCase(thumbUrl)) {
						((ImageView) view).setImageBitmap(loadedImage);
						info.setThumbSuccessLoaded(true);
						info.setMediaInfoEverLoad(true);
					} // else the view was reused for another request
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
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
		// Photos map to the picture type and videos to the video type; any other media type counts
		// as a delayed video. An out-of-range position or a null item falls back to the picture
		// type.
		if (mMediaInfos != null && mMediaInfos.size() > position) {
			MediaInfo info = mMediaInfos.get(position);
			if(info != null) {
				int type = info.getMediaType();
				if(type == MediaInfo.TYPE_PHOTO) {
					return VIEW_ITEM_TYPE_PICTURE;
				} else if (type == MediaInfo.TYPE_VIDEO) {
					return VIEW_ITEM_TYPE_VIDEO;
				} else {
					return VIEW_ITEM_TYPE_VIDEO_DELAY;
				}
			}
		}
		return VIEW_ITEM_TYPE_PICTURE;
	}

	public int getCurrentMode() {
		return mCurrentMode;
	}

	public void setCurrentMode(int pCurrentMode) {
		this.mCurrentMode = pCurrentMode;
	}

	public boolean isAllSelect() {
		// This compares the number of stored entries, whether true or false, with the item count;
		// selectAll stores one entry per position, from 0 to getCount() - 1.
		return mCheckStates.size() == getCount();
	}

	public void selectAll() {
		for (int i = 0; i < getCount(); i++) {
			 mCheckStates.put(i, true);
		}
	}

	public void unselectAll() {
		 mCheckStates.clear();
	}

	/**
	 * Unlike isAllSelect, this counts only entries whose value is true.
	 */
	public int getCheckItemCount() {
		int nCount = 0;
		for (int i = 0; i < mCheckStates.size(); i++) {
			boolean isChecked = mCheckStates.valueAt(i);
			if (isChecked) {
				nCount += 1;
			}
		}
		return nCount;
	}

	public ArrayList<String> getCheckedItemsList() {
		ArrayList<String> checkedItemsList = new ArrayList<String>();
		for (int i = 0; i < mCheckStates.size(); i++) {
			boolean isChecked = mCheckStates.valueAt(i);
			int pos = mCheckStates.keyAt(i);
			// Each stored position must still be a valid index into mMediaInfos, or get throws.
			String fileName = mMediaInfos.get(pos).getMediaUrl();
			if (isChecked) {
				checkedItemsList.add(fileName);
			}
		}
		return checkedItemsList;
	}

	public ArrayList<String> getCheckedPosList() {
		ArrayList<String> checkList = new ArrayList<String>();
		for (int i = 0; i < mCheckStates.size(); i++) {
			boolean isChecked = mCheckStates.valueAt(i);
			int pos = mCheckStates.keyAt(i);
			if (isChecked) {
				checkList.add(String.valueOf(pos));
			}
		}
		return checkList;
	}

	/**
	 * Works on a copy of the list and keys each checked item by its media URL, so items sharing a
	 * URL keep only the last one. Delayed videos are left out, and both thumb name and media key
	 * are taken from getMediaKey.
	 */
	public HashMap<String, DelMediaInfo> getCheckedItemsMap() {
		ArrayList<MediaInfo> tempMediaInfos = new ArrayList<MediaInfo>();
		tempMediaInfos.addAll(mMediaInfos);
		checkMap.clear();

		for (int i = 0; i < mCheckStates.size(); i++) {
			boolean isChecked = mCheckStates.valueAt(i);
			int pos = mCheckStates.keyAt(i);
			MediaInfo info = tempMediaInfos.get(pos);
			String fileName = info.getMediaUrl();
			if (info.getMediaType() != MediaInfo.TYPE_VIDEO_DELAY) {
				DelMediaInfo delInfo = new DelMediaInfo();
				delInfo.mFileThumbName = info.getMediaKey();
				delInfo.mFileMd5 = info.getMediaFileMd5();
				delInfo.mFileMediaKey = info.getMediaKey();
				delInfo.mFileSaveName = info.getMediaFileNameSaved();
				if (info.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY) {
					delInfo.mMediaType = MediaInfo.TYPE_VIDEO_DELAY;
					delInfo.setDelayMediaInfoList(info.getDelayMediaList());
				}
				if (isChecked) {
					checkMap.put(fileName, delInfo);
				}
			}
		}
		return checkMap;
	}

	@Override
	public long getHeaderId(int pPosition) {
		// Positions that return the same section value are grouped under one header.
		return mMediaInfos.get(pPosition).getMediaSection();
	}

	@Override
	public View getHeaderView(int pPosition, View pConvertView,
			ViewGroup pParent) {
		View retVal = null;
		HeaderViewHolder headerHolder = null;
		if (pConvertView == null) {
			headerHolder = new HeaderViewHolder();
			retVal = View.inflate(mContext, R.layout.griditem_gallery_header_view, null);
			headerHolder.mTxtDate = (TextView) retVal
					.findViewById(R.id.act_grid_header_tvSection);
			retVal.setTag(headerHolder);
		} else {
			retVal = pConvertView;
			headerHolder = (HeaderViewHolder) retVal.getTag();
		}
		// The header text is the section date string of the item at this position.
		headerHolder.mTxtDate.setText(mMediaInfos.get(pPosition).getMediaSectionDateString());
		return retVal;
	}

	/**
	 * Picture cells leave mTvTime null; getView relies on that to tell the two layouts apart.
	 */
	class GalleryItemHolder {
		public ImageView mImgViThumbPic;
		public ImageView mImgDownload;
		public CheckBox mChkBoxCheck;
		public TextView mTvTime;
		public View mDownloadMaskView;
	}

	class HeaderViewHolder {
		public TextView mTxtDate;
	}
}
