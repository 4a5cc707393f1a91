/*
 * Shows the camera's media list in a sticky-header grid and lets the user open, batch-download or
 * batch-delete items. GalleryDataHelper loads the list and reports back through onSuccessLoadData,
 * onFaildLoadData, onNotSdcard and onRefreshAdapter, and those views then reposition the grid. In
 * edit mode, selected adapter positions live in mCheckStates, which the adapter also holds. A
 * batch delete runs one request at a time. delGalleryFile copies mAllFiles into mDeleteFiles, each
 * MSG_DEL sends one request, and each DelRequestListener callback queues the next. resetDelData
 * then writes the reduced copy back into mAllFiles. The static mDeleting flag blocks new downloads
 * or deletes from the moment the confirm dialog appears.
 */
package com.renvozo.smartcamera;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.smartcamera.adapter.GalleryMediaAdapter;
import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.data.DelMediaInfo;
import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.data.helper.DownloadManager;
import com.renvozo.smartcamera.data.helper.GalleryDataHelper;
import com.renvozo.smartcamera.data.task.InitDownloadDBTask;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Logger;
import com.renvozo.smartcamera.widget.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself with GalleryDataHelper in onResume and unregisters in onPause, so load
 * callbacks reach it only between those two calls; it also takes InitDownloadDBTask's
 * read-finished callback.
 */
public class GalleryActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, InitDownloadDBTask.ReadDBListener,
		GalleryDataHelper.IGalleryDataListener {
	private static final String TAG = "GalleryActivity";

	/**
	 * Static, so the flag is shared with isDeleting() callers. It is set when the delete confirm
	 * dialog is shown and cleared on cancel, in resetDelData() or when this screen is destroyed.
	 * While it is set, the download and delete buttons do nothing.
	 */
	private static AtomicBoolean mDeleting = new AtomicBoolean(false);

	/**
	 * Lets code outside this class read, without an instance, whether a delete has been confirmed
	 * or is running.
	 */
	public static boolean isDeleting() {
		return mDeleting.get();
	}

	private GalleryMediaAdapter mAdapter = null;
	/**
	 * The list handed to the adapter; it is refilled in place with clear and addAll, never
	 * reassigned, when a delete ends.
	 */
	private ArrayList<MediaInfo> mAllFiles;
	/**
	 * Working copy during a delete: starts as a copy of mAllFiles, loses each file whose delete
	 * succeeded, and is copied back into mAllFiles by resetDelData.
	 */
	private ArrayList<MediaInfo> mDeleteFiles;
	/**
	 * Selected adapter positions. Unchecking deletes the key rather than storing false, so size()
	 * is the selected count that checkBtnState and updateSelectTitle use.
	 */
	private SparseBooleanArray mCheckStates;
	
	private StickyGridHeadersGridView mGridView = null;

	private TextView mTxtSummary = null;
	private LinearLayout mControllerLayout = null;
	private View mBottomMenuTotalView;
	private View mBottomViewDelete;
	private ImageView mBottomImgViDelete;
	private TextView mBottomTxtDelete;

	private View mBottomViewDownload;
	private ImageView mBottomImgViDownload;
	private TextView mBottomTxtDownload;

	// loading view
	private View mLoadingLayout = null;

	// reload view
	private View mReloadView;
	private View mReloadClickView;

	private final int EDIT_SELECT_ALL = 0x00;
	private final int EDIT_UNSELECT_ALL = 0x01;
	/**
	 * Names the action the right title button performs next: EDIT_SELECT_ALL means the next tap
	 * selects everything, EDIT_UNSELECT_ALL means it clears the selection.
	 */
	private int mEditStatus = EDIT_SELECT_ALL;

	// 用于确认删除的Handler的handleMessage的what值
	private static final int MSG_DEL = 0x01;

	/**
	 * Successful deletes so far, shown in the progress text as this count out of mDelTotalSize.
	 */
	private int mDelFileCount = 0;
	/**
	 * Requests sent so far, counted when sent rather than when answered; a callback that finds it
	 * equal to mDelTotalSize ends the run.
	 */
	private int mDelOperateCount = 0;
	/**
	 * Number of selected entries when the delete began.
	 */
	private int mDelTotalSize = 0;
	
	private String mLanguage;

	private Dialog mDelDialog = null;
	private View mDelDialogView; // 删除文件弹出框视图
	private TextView mDelDialogTxtHint;
	/**
	 * Walks the selection map built in delGalleryFile, one entry per MSG_DEL; null when no delete
	 * is running.
	 */
	private Iterator mIterator;
	private volatile boolean mIsBulkDelBreak = false; // 批量删除是否被中断

	
	private CustomDialog mContinueDelConfirmDialog = null; // 批量删除时确认是否继续删除
	private boolean mIsDelCancel = true; // 是否选择取消继续删除
	
	private boolean mIsDelFileRefresh = false; // 是否是删除文件刷新
	
	/**
	 * When true, the next freshAdapter call made outside a delete sets the grid's start position;
	 * delGalleryFile sets it again so the grid is repositioned after a delete.
	 */
	private boolean isFirstLoad = true;
	
	/**
	 * Used for both the item viewer and the batch download screen, so onActivityResult treats
	 * their results through the same case.
	 */
	private final int REQUEST_CODE_GALLERY_ITEM = 0x00;


	private HashMap<String, MediaInfo> mDbInfos = null;
	

	// 相册缓存是否在上次获取图片时更新过DB
	private boolean mIsEverCompareDB = false;

	// camera数据辅助类
	private GalleryDataHelper mGalleryDataHelper = null;

	private CustomDialog mDelConfirDialog = null;

	/**
	 * Cleared before a child screen starts, so the next onResume only redraws the grid instead of
	 * requesting the gallery again; onResume then sets it back.
	 */
	private AtomicBoolean mNeedQuery = new AtomicBoolean(true);

	/**
	 * 实现点击事件
	 */
	@Override
	public void onClick(View v) {
		// Download and delete each answer to both the container and its icon, so a tap on either
		// starts the same action.
		switch (v.getId()) {
		case 	R.id.act_gallery_bottombar_LinearDownloadClick:
		case R.id.act_gallery_bottombar_ivDownload:// 批量下载
			if (!mDeleting.get()) {
				batchDownload();
			}
			break;
		case 	R.id.act_gallery_bottombar_LinearDelClick:
		case R.id.act_gallery_bottombar_ivDelete:// 批量删除
			if (!mDeleting.get()) {
				showDelConfirDialog();
			}
			break;
		// The result arrives later through onSuccessLoadData or onFaildLoadData, which replace the
		// loading view.
		case R.id.view_reloading_clickArea:// 刷新
			showLoadingView();
			// 下载相册缓存数据
			mGalleryDataHelper.requestGalleryData();
			break;
		case R.id.view_titlebar_txt_leftTxt:
			switchToMode(GalleryMediaAdapter.MODE_NORMAL);
			break;
		case R.id.view_titlebar_rightTxt:// 编辑
			onClickEditButton();
			break;
		default:
			break;
		}
	}

	/**
	 * 当Activity初始化的时候就被调用
	 * 
	 * @param savedInstanceState
	 *            非空时,从savedInstanceState可以还原activity到之前的状态
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFirstLoad = true;
		setContentView(R.layout.activity_gallery);
	}

	/**
	 * 加载相机相册
	 */
	private void updateCameraGallery() {
		// If no load is running, the spinner is shown only for an empty list, while a non-empty
		// cached list is drawn at once and a fresh load is started. If a load is already running,
		// only the cached list is drawn and the running load's callback brings the rest. A null
		// list draws nothing.
		Logger.i("sync_loading", "-----start-----mGalleryDataHelper.isLoading() : " + mGalleryDataHelper.isLoading());
		
		if (!mGalleryDataHelper.isLoading()) {
			if (null != mAllFiles && mAllFiles.size() == 0) {
				showLoadingView();
			}
			Logger.i("sync_loading", "gallery onresume ");
			if (null != mAllFiles && mAllFiles.size() != 0) {
				Logger.i("sync_loading", "gallery onresume 111111");
				onRefreshAdapter();
			}
			Logger.i("sync_loading", "gallery onresume 222222");
			// 下载相册缓存数据
			mGalleryDataHelper.requestGalleryData();
		} else {
			if (null != mAllFiles && mAllFiles.size() != 0) {
				onRefreshAdapter();
			}
		}
	}

	/**
	 * 初始化界面
	 */
	@Override
	public void initView() {
		// 设置title
		setTitleBarTitle(R.string.action_bar_gallery);

		mGalleryDataHelper = GalleryDataHelper.getInstance(this);
		mAllFiles = mGalleryDataHelper.getGalleryData();
		mDeleteFiles = new ArrayList<MediaInfo>();

		mDbInfos = DownloadManager.getInstance(getApplicationContext()).getMediaInfos();

		mCheckStates = new SparseBooleanArray();

		// 创建适配器
		mAdapter = new GalleryMediaAdapter(mImageLoader, getApplicationContext(), mAllFiles, mCheckStates, mDbInfos, mCameraController);

		mReloadView = findViewById(R.id.view_reloading_totalLayout);
		mReloadClickView = findViewById(R.id.view_reloading_clickArea);

		// 删除图片Dialog
		mDelDialogView = View.inflate(this, R.layout.dialog_gallery_delhint, null);

		mDelDialogTxtHint = (TextView) mDelDialogView.findViewById(R.id.dialog_gallery_delhint_txtMsg);

		mLoadingLayout = findViewById(R.id.act_gallery_pb_load_view);

		// 初始化标题栏
		mTitleBarRightTxt.setText(R.string.action_bar_gallery_edit);
		mTitleBarLeftTxt.setText(R.string.action_bar_gallery_cancel);

		mTitleBarRightTxt.setVisibility(View.VISIBLE);

		// Stays disabled until showLoadSuccessView finds at least one item.
		mTitleBarRightTxt.setEnabled(false);

		mBottomMenuTotalView = findViewById(R.id.act_gallery_summary_media);
		mTxtSummary = (TextView) findViewById(R.id.act_gallery_summary_tvMedia);
		mControllerLayout = (LinearLayout) findViewById(R.id.act_gallery_controller_media);

		mBottomViewDelete = findViewById(R.id.act_gallery_bottombar_LinearDelClick);
		mBottomImgViDelete = (ImageView) findViewById(R.id.act_gallery_bottombar_ivDelete);
		mBottomTxtDelete = (TextView) findViewById(R.id.act_gallery_bottombar_txtDelete);

		mBottomViewDownload = findViewById(R.id.act_gallery_bottombar_LinearDownloadClick);
		mBottomImgViDownload = (ImageView) findViewById(R.id.act_gallery_bottombar_ivDownload);
		mBottomTxtDownload = (TextView) findViewById(R.id.act_gallery_bottombar_txtDownload);

		// Stays disabled until checkBtnState sees a selection.
		mBottomImgViDelete.setEnabled(false);
		mBottomTxtDelete.setEnabled(false);

		// 初始化Gridview
		mGridView = (StickyGridHeadersGridView) findViewById(R.id.act_gallery_gvMedia);
		mGridView.setAdapter(mAdapter);
		// 设置选择器为透明
		mGridView.setSelector(new ColorDrawable(0));
		// One-shot listener: the first touch turns off transcript scrolling and removes itself, so
		// the user's scrolling is not pulled back to the bottom.
		mGridView.setOnTouchListener(mGridViewTouchListener);
		
		// Image loading continues during a normal scroll and pauses only during a fling.
		mGridView.setOnScrollListener(new PauseOnScrollListener(mImageLoader, false, true));

		// 注册相应的监听事件
		mTitleBarRightTxt.setOnClickListener(this);
		mTitleBarLeftTxt.setOnClickListener(this);
		mReloadClickView.setOnClickListener(this);
		
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		
		mBottomViewDownload.setOnClickListener(this);
		mBottomImgViDownload.setOnClickListener(this);
		
		mBottomViewDelete.setOnClickListener(this);
		mBottomImgViDelete.setOnClickListener(this);
	}
	
	/**
	 * 恢复
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 监听camera缓存相册数据变化
		mGalleryDataHelper.registerDisplayListener(this);
		InitDownloadDBTask.getInstance().setListener(this);
		Logger.i("sync_loading", "=========list size : " + mAllFiles.size());
		Logger.i("sync_loading", "-----onResume-----mDeleting : " + mDeleting.get() + " mNeedQuery.get() : " + mNeedQuery.get());
		// Returning from a child screen or resuming mid-delete only redraws; mNeedQuery is then
		// restored so a later resume loads again.
		if (!mDeleting.get() && mNeedQuery.get()) {
			Logger.i("sync_loading", "1111111111111");
			updateCameraGallery();
		} else {
			Logger.i("sync_loading", "2222222222222");
			onRefreshAdapter();
			mNeedQuery.set(true);
		}
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
		// 取消监听camera缓存相册数据变化
		mGalleryDataHelper.unregisterDisplayListener();
		Logger.i("sync_loading", "------onPause-------");
		if (mImageLoader != null) {
			mImageLoader.stop();
		}

		if (mCameraController != null) {
			mCameraController.cancelSpecialRequest();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is static and would outlive this instance, so clearing it here keeps a new
		// gallery screen from finding download and delete blocked.
		mDeleting.set(false);
	};

	/**
	 * 刷新列表
	 * 
	 */
	public void freshAdapter() {
		Log.i("sync_loading", "mDeleting.get() : " + mDeleting.get());
		mAdapter.notifyDataSetChanged();
		mGalleryDataHelper.notifyChange(false);

		// During a delete the grid is only redrawn; positioning and the DB flag wait until
		// resetDelData clears mDeleting and refreshes again.
		if (mDeleting.get()) {
			return;
		}

		// Records whether DownloadManager has already read its DB, so onFinishReadDownloadDB can
		// skip an extra redraw.
		if (DownloadManager.getInstance().isEverQueryDB()) {
			mIsEverCompareDB = true;
		} else {
			mIsEverCompareDB = false;
		}

		// 首次进入，设置相册显示默认位置(最底部)
		if (isFirstLoad) {
			// A small gallery stacks from the top and selects the last item; a larger one stacks
			// from the bottom. For example, 3 sections and 15 items give top stacking with
			// selection 14, while 5 sections or 30 items give bottom stacking.
			if (mGalleryDataHelper.getSectionCount() < 4 && mAllFiles.size() < 21) {
				// Posted rather than run inline, so it runs later from the message queue;
				// removeCallbacksAndMessages(null) on mHandler also drops it if still pending.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mGridView.setStackFromBottom(false);
						mGridView.setTranscriptMode(StickyGridHeadersGridView.TRANSCRIPT_MODE_DISABLED);
						//当前选中为最后一项
						mGridView.setSelection(mAllFiles.size() - 1);
					}
				});
			} else if (!mIsDelFileRefresh) {
				// Skipped after a delete run, since DelRequestListener sets mIsDelFileRefresh
				// before the final refresh.
				mGridView.setStackFromBottom(true);
				mGridView.setTranscriptMode(StickyGridHeadersGridView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				// Reinstalled because the listener removes itself after its first touch.
				mGridView.setOnTouchListener(mGridViewTouchListener);
			}

			// Both flags drop here, so positioning happens once per load or delete.
			mIsDelFileRefresh = false;
			isFirstLoad = false;
		}
	}
	

	/**
	 * 显示加载界面
	 */
	private void showLoadingView() {
		// Hides the grid and bottom bar and disables Edit while a load runs.
		mTitleBarRightTxt.setEnabled(false);
		mReloadView.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mBottomMenuTotalView.setVisibility(View.GONE);
		mGridView.setVisibility(View.GONE);

	}

	/**
	 * 显示加载失败界面
	 */
	private void showReloadView() {
		mTitleBarRightTxt.setEnabled(false);
		mReloadView.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);
		mBottomMenuTotalView.setVisibility(View.GONE);
		mGridView.setVisibility(View.GONE);
		
	}

	/**
	 * Static, so the throttle is shared by every instance of this screen.
	 */
	private static long lastClickTime = 0;

	/**
	 * 防止快速double click
	 * 
	 * @return true 快速double click
	 */
	public static boolean isFastDoubleClick() {
		// Rejects a click within 1000 ms of the last accepted one; only accepted clicks move
		// lastClickTime. With clicks at 0, 400, 900 and 1200 ms, the first and last are accepted.
		// A negative gap, from the clock moving back, is accepted.
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		boolean isDoubleClick = false;

		if (timeD >= 0 && timeD <= 1000) {
			isDoubleClick = true;
		} else {
			lastClickTime = time;
		}

		return isDoubleClick;
	}

	/** 加载成功 **/
	private void showLoadSuccessView() {
		mReloadView.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		mBottomMenuTotalView.setVisibility(View.VISIBLE);
		mGridView.setVisibility(View.VISIBLE);
		// Edit is usable only when there is something to select.
		if (mAdapter.getCount() > 0) {
			mTitleBarRightTxt.setEnabled(true);
		} else {
			mTitleBarRightTxt.setEnabled(false);
		}
		// Normal mode shows the counts; edit mode keeps the action bar visible instead.
		if (mAdapter.getCurrentMode() == GalleryMediaAdapter.MODE_NORMAL) {
			setTextSummary();
		} else {
			mControllerLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 显示视频和图片数目的统计信息
	 */
	private void setTextSummary() {
		// Anything that is not TYPE_VIDEO is counted as a photo. With 3 videos and 5 other items
		// the format gets 3 then 5.
		int videoSummary = 0;
		int photoSummary = 0;
		for (MediaInfo mediaInfo : mAllFiles) {
			if (mediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO) {
				videoSummary++;
			} else {
				photoSummary++;
			}
		}
		String summary = String.format(getResources().getString(R.string.act_gallery_summary), videoSummary, photoSummary);
		mTxtSummary.setText(summary);
	}

	/**
	 * 点击列表项时调用的方法
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// A negative position is dropped before it can index mAllFiles or mCheckStates.
		if (position < 0) {
			return;
		}

		if (mAdapter.getCurrentMode() == GalleryMediaAdapter.MODE_EDIT) {

			CheckBox checkBox = (CheckBox) view.findViewById(R.id.gallery_item_chkbox_choose);

			// Only an item whose checkbox is shown can be toggled.
			if (null != checkBox && checkBox.getVisibility() == View.VISIBLE) {
				// Selection is keyed by adapter position, not by file, so it must be cleared
				// whenever the list changes. switchToMode(MODE_NORMAL) does this.
				boolean isChecked = mCheckStates.get(position, false);
				if (isChecked) {
					mCheckStates.delete(position);
				} else {
					mCheckStates.put(position, true);
				}
				// The checkbox in the row view is set directly, so no full adapter refresh is
				// needed for one toggle.
				checkBox.setChecked(!isChecked);
				updateEditStatus();
				updateSelectTitle();
			}
		} else {
			// Throttling applies only when opening items, not to toggling in edit mode.
			if (isFastDoubleClick()) {
				return;
			}

			MediaInfo info = mAllFiles.get(position);
			// 如果加载过，而且没有加载成功，则显示图片加载失败
			if (info.isMediaInfoEverLoad() && !info.isThumbSuccessLoaded()) {
				// 显示图片加载失败
				CommonUtils.showToast(getApplicationContext(), R.string.act_gallery_thumb_damage);
			} else {
				// The viewer URL is CameraController.MEIGO_HOST followed by the item's media path.
				String url = CameraController.MEIGO_HOST;
				url = url + info.getMediaUrl();
				Logger.i(TAG, "url : " + url);
				enterGalleryItemActivity(url, info, position);
			}
		}
	}
	
	/**
	 * 批量下载的方法
	 */
	private void batchDownload() {
		mNeedQuery.set(false);
		// Read before switchToMode, which clears mCheckStates and so the selection.
		ArrayList<String> selectList = mAdapter.getCheckedPosList();
		Intent intent = new Intent(this, BatchDownloadActivity.class);
		intent.putStringArrayListExtra("intent_key_choose_media_pos", selectList);
		startActivityForResult(intent, REQUEST_CODE_GALLERY_ITEM);
		switchToMode(GalleryMediaAdapter.MODE_NORMAL);
		return;
	}

	/**
	 * 更新编辑的状态，全部选择或全部不选择
	 */
	private void updateEditStatus() {
		// Only in edit mode: the button offers unselect-all when everything is selected, otherwise
		// select-all, and the bottom buttons and title follow the selection.
		if (mAdapter.getCurrentMode() == GalleryMediaAdapter.MODE_EDIT) {
			if (mAdapter.isAllSelect()) {
				mEditStatus = EDIT_UNSELECT_ALL;
				mTitleBarRightTxt.setText(R.string.action_bar_gallery_unselect_all);
			} else {
				mEditStatus = EDIT_SELECT_ALL;
				mTitleBarRightTxt.setText(R.string.action_bar_gallery_select_all);
			}
			checkBtnState();
		}
	}

	/**
	 * 当编辑按钮被点击的时候调用的方法
	 */
	private void onClickEditButton() {

		// 普通模式下，点击此按钮，切换到多选模式
		if (mAdapter.getCurrentMode() == GalleryMediaAdapter.MODE_NORMAL) {
			// In normal mode the button enters edit mode; in edit mode it selects or clears all
			// according to mEditStatus.
			switchToMode(GalleryMediaAdapter.MODE_EDIT);

		} else {
			// 当前状态是全部不选择时
			if (mEditStatus == EDIT_SELECT_ALL) {
				// 全选所有文件
				mAdapter.selectAll();
			} else {
				// 全不选
				mAdapter.unselectAll();
			}
			mAdapter.notifyDataSetChanged();
			updateEditStatus();
			updateSelectTitle();
		}
	}

	/**
	 * 进入图库浏览界面的方法
	 */
	private void enterGalleryItemActivity(String pUrl, MediaInfo pInfo, int position) {
		// The position goes out and comes back under the same key, so onActivityResult can find
		// the item again.
		mNeedQuery.set(false);
		Intent intent = new Intent(this, GalleryItemActivity.class);
		intent.putExtra("intent_key_data_url", pUrl);
		intent.putExtra("intent_key_media_info", pInfo);
		intent.putExtra("intent_key_position", position);
		startActivityForResult(intent, REQUEST_CODE_GALLERY_ITEM);
		overridePendingTransition(R.anim.base_activity_fade_in, R.anim.base_activity_fade_out);
	}

	/**
	 * 长按的时候调用的方法
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean result = false;
		// In normal mode the pressed item is selected before entering edit mode, so the title
		// starts at one; returning true consumes the press. In edit mode false is returned and the
		// press is left unconsumed.
		if (mAdapter.getCurrentMode() == GalleryMediaAdapter.MODE_NORMAL) {
			result = true;
			mCheckStates.put(position, true);
			switchToMode(GalleryMediaAdapter.MODE_EDIT);
		}
		return result;
	}

	/**
	 * 当返回被点击的时候调用的方法
	 */
	@Override
	public void onBackPressed() {

		// Back leaves edit mode first; only in normal mode does it stop image loading and leave
		// the screen.
		if (mAdapter.getCurrentMode() == GalleryMediaAdapter.MODE_EDIT) {
			switchToMode(GalleryMediaAdapter.MODE_NORMAL);
		} else {
			if (mImageLoader != null) {
				mImageLoader.stop();
			}
			super.onBackPressed();
		}
	}

	/**
	 * 切换模式
	 * 
	 * @param pMode
	 *            切换成的模式
	 */
	public void switchToMode(int pMode) {

		if (pMode == GalleryMediaAdapter.MODE_NORMAL) {// 普通模式
			// Clearing here is what keeps position-keyed selections from pointing at other files
			// after the list changes.
			mCheckStates.clear();
			mAdapter.setCurrentMode(GalleryMediaAdapter.MODE_NORMAL);

			// 标题栏右侧显示“编辑”
			mTitleBarRightTxt.setText(R.string.action_bar_gallery_edit);
			// 隐藏标题栏左侧的“取消”
			mTitleBarLeftTxt.setVisibility(View.GONE);
			// 显示返回按钮
			mBackImgBtn.setVisibility(View.VISIBLE);
			// 标题栏标题显示“Camera_Gallery”
			setTitleBarTitle(R.string.action_bar_gallery);

			// 隐藏下面的工具区域
			mControllerLayout.setVisibility(View.GONE);

			// 显示summary信息
			mTxtSummary.setVisibility(View.VISIBLE);
			
			mAdapter.notifyDataSetChanged();
			setTextSummary();

		} else if (pMode == GalleryMediaAdapter.MODE_EDIT) {// 选择模式

			// Edit mode keeps existing selections, so a long-pressed item stays checked.
			mAdapter.setCurrentMode(GalleryMediaAdapter.MODE_EDIT);
			// 标题栏左侧显示“取消”
			mTitleBarLeftTxt.setVisibility(View.VISIBLE);

			// 显示下面的工具区域
			mControllerLayout.setVisibility(View.VISIBLE);

			// 隐藏summary信息
			mTxtSummary.setVisibility(View.GONE);
			
			// 隐藏返回按钮
			mBackImgBtn.setVisibility(View.GONE);
			// 标题栏右侧显示“全选”
			mTitleBarRightTxt.setText(R.string.action_bar_gallery_select_all);
			// 刷新标题为多选模式
			updateSelectTitle();
			mAdapter.notifyDataSetChanged();
			checkBtnState();
		}

		if (mAdapter.getCount() > 0) {
			mTitleBarRightTxt.setEnabled(true);
		} else {
			mTitleBarRightTxt.setEnabled(false);
		}
		// May replace the select-all label set above: long-pressing the only item in a one-item
		// grid selects everything, so the button reads unselect-all.
		updateEditStatus();
	}

	/**
	 * 根据选中的文件数目确定按钮状态
	 */
	private void checkBtnState() {
		// Delete and download are enabled together whenever at least one position is selected.
		if (mCheckStates.size() > 0) { // 选中
			mBottomImgViDelete.setEnabled(true);
			mBottomTxtDelete.setEnabled(true);
			mBottomViewDelete.setEnabled(true);
			
			mBottomViewDownload.setEnabled(true);
			mBottomImgViDownload.setEnabled(true);
			mBottomTxtDownload.setEnabled(true);
		} else { // 未选中
			mBottomImgViDelete.setEnabled(false);
			mBottomTxtDelete.setEnabled(false);
			mBottomViewDelete.setEnabled(false);
			
			mBottomViewDownload.setEnabled(false);
			mBottomImgViDownload.setEnabled(false);
			mBottomTxtDownload.setEnabled(false);
		}
		updateSelectTitle();
	}

	/**
	 * 标题栏显示选中的数目
	 */
	public void updateSelectTitle() {
		setTitleBarTitle(String.format(getString(R.string.action_bar_gallery_select_title), mCheckStates.size()));
	}

	/**
	 * 批量删除确认继续删除提示框
	 */
	private void continueDelConfirm() {
		// Reset to true so dismissing by back counts as continue. The negative button also
		// continues, and only the positive button stops the run.
		mIsDelCancel = true;
		if (null == mContinueDelConfirmDialog) {
			mContinueDelConfirmDialog = new CustomDialog.Builder(GalleryActivity.this).setNoTitle().setMessage(R.string.bulk_delete_break_msg_hint)
					.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mIsDelCancel = true;
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mIsDelCancel = false;
							dialog.dismiss();
						}
					}).create();
		}

		mContinueDelConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Nulled so the next interruption builds a new dialog.
				mContinueDelConfirmDialog = null;
				if (mIsDelCancel) {
					mIsBulkDelBreak = false;
					showDelDialog();
					// Pending messages are dropped first so only one MSG_DEL is queued when the
					// run resumes.
					mHandler.removeCallbacksAndMessages(null);
					mHandler.sendEmptyMessage(MSG_DEL);
				} else {
					// 还原设置
					onRefreshAdapter();
					resetDelData();
					switchToMode(GalleryMediaAdapter.MODE_NORMAL);
				}
			}
		});
		mContinueDelConfirmDialog.setCancelable(true);
		mContinueDelConfirmDialog.setCanceledOnTouchOutside(false);
		mContinueDelConfirmDialog.show();
	}
	
	/**
	 * 弹出确认删除的框
	 * 
	 */
	private void showDelConfirDialog() {
		// The dialog is built again after each dismiss, because the dismiss listener nulls it.
		if (mDelConfirDialog == null) {
			mDelConfirDialog = new CustomDialog.Builder(this).setMessageWithoutTitle(R.string.del_confirm_msg_hint_gallery)
					.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mDeleting.set(false);
						}
					}).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							delGalleryFile();
						}
					}).create();
		}
		mDelConfirDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mDelConfirDialog = null;
			}
		});
		// Touching outside cancels, and the cancel listener below clears mDeleting just as the
		// negative button does.
		mDelConfirDialog.setCanceledOnTouchOutside(true);
		mDelConfirDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mDeleting.set(false);
			}
		});
		mDelConfirDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The flag goes up as soon as the dialog shows, so download and delete buttons do
				// nothing while it is open.
				mDeleting.set(true);
			}
		});
		mDelConfirDialog.show();
	}

	/**
	 * 在相册模式的时候删除文件的操作
	 * 
	 */
	private void delGalleryFile() {
		// Makes freshAdapter position the grid again once the delete has finished.
		isFirstLoad = true;

		mDeleting.set(true);
		Logger.i("sync_loading", "-----start-----mDeleting : " + mDeleting.get());

		mDelFileCount = 0;

		mDelOperateCount = 0;

		mIsBulkDelBreak = false;
		// Keys are the names passed to removeMediaItem; values carry the MD5 used to find each
		// file in the snapshot.
		HashMap<String, DelMediaInfo> selectMaps = mAdapter.getCheckedItemsMap();

		mDeleteFiles.clear();
		// The copy is taken while holding mAllFiles' monitor.
		synchronized (mAllFiles) {
			mDeleteFiles.addAll(mAllFiles);
		}

		mDelTotalSize = selectMaps.size();
		mIterator = selectMaps.entrySet().iterator();
		// Progress starts at zero out of the selected count, for example 0 of 3.
		mDelDialogTxtHint.setText(String.format(getResources().getString(R.string.gallery_del_dialog_msg_hint), mDelFileCount, mDelTotalSize));

		showDelDialog();
		// Starts the chain: each MSG_DEL sends one request, and the callback queues the next.
		mHandler.removeCallbacksAndMessages(null);
		mHandler.sendEmptyMessage(MSG_DEL);
	}

	/**
	 * 重置删除数据
	 * 
	 */
	private void resetDelData() {
		// Drops any queued MSG_DEL so no further request is sent after the reset.
		mHandler.removeCallbacksAndMessages(null);
		Logger.i("sync_loading", "-----resetDelData-----mDeleting : " + mDeleting.get());
		Logger.i("sync_loading", "resetDelData : " + mDeleteFiles.size());
		// Clears the selection before the list is refilled, since positions no longer match.
		mAdapter.unselectAll();
		synchronized (mAllFiles) {
			mAllFiles.clear();
			mAllFiles.addAll(mDeleteFiles);
		}

		// The flag goes down first, so this refresh applies the positioning after the delete.
		mDeleting.set(false);
		onRefreshAdapter();

		// No run is in progress after this; delFileSequent does nothing with a null iterator.
		mIterator = null;
		mDelFileCount = 0;
		mDelOperateCount = 0;
		mDelTotalSize = 0;

	}

	/**
	 * 删除下一个选中的文件
	 */
	private void delFileSequent() {

		// Sends one request per message and counts it at once. Since the next message is only
		// queued from the callback, one request is outstanding at a time. An exhausted or null
		// iterator does nothing.
		if (null != mIterator && mIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) mIterator.next();
			String fileName = (String) entry.getKey();
			DelMediaInfo delMediaInfo = (DelMediaInfo) entry.getValue();
			mCameraController.removeMediaItem(fileName, new DelRequestListener(delMediaInfo));
			mDelOperateCount++;
		}
	}

	/**
	 * Holds the item whose delete it reports, so the callback can find its snapshot entry by MD5.
	 */
	private class DelRequestListener implements CameraController.CameraRequestListener {

		private DelMediaInfo mDelMediaInfo;
		
		public DelRequestListener(DelMediaInfo delMediaInfo) {
			mDelMediaInfo = delMediaInfo;
		}

		@Override
		public void OnRequestFinish(int error, int statusCode, Object data) {
			Logger.i(TAG, "DelRequestListener : begin");
			// Success needs error 0, HTTP status 200 and reply code 0. Otherwise the file stays
			// in the snapshot, but the run still moves on.
			if (error == 0 && statusCode == 200 && data != null && (Integer) data == 0) {
				Logger.i(TAG, "DelRequestListener : success");
				mDelFileCount++;
				
				if (null != mDelMediaInfo) {
					synchronized (mDeleteFiles) {
						// Linear search by MD5; only the first match is removed.
						for (int i = 0; i < mDeleteFiles.size(); i++) {
							MediaInfo tmpMedia = mDeleteFiles.get(i);
							if (tmpMedia.getMediaFileMd5().equals(mDelMediaInfo.mFileMd5)) {
								mDeleteFiles.remove(i);
								break;
							}
						}
					}
					mDelDialogTxtHint.setText(String.format(getResources().getString(R.string.gallery_del_dialog_msg_hint), mDelFileCount, mDelTotalSize));
				}
				
			} else {
				Logger.i(TAG, "DelRequestListener : fail");
			}
			// With requests left and no interruption, the next one is queued; if interrupted,
			// continueDelConfirm resumes or stops the run. With a total of 3, the callback for the
			// third request finds 3 equal to 3 and ends the run.
			if (mDelOperateCount < mDelTotalSize) {
				// 删除未被中断
				if (!mIsBulkDelBreak) {
					// 继续删除下一个文件
					mHandler.removeCallbacksAndMessages(null);
					mHandler.sendEmptyMessage(MSG_DEL);
				}
			} else {

				// 如果提示框显示，则隐藏
				if (null != mContinueDelConfirmDialog && mContinueDelConfirmDialog.isShowing()) {
					mContinueDelConfirmDialog.dismiss();
					mContinueDelConfirmDialog = null;
				}
				// The dismiss listener set in showDelDialog also runs; it finds the counts equal
				// and takes its finishing branch rather than asking to continue.
				if (mDelDialog != null && mDelDialog.isShowing()) {
					mDelDialog.dismiss();
					mDelDialog = null;
				}
				
				// This first refresh happens with mDeleting still set, so freshAdapter only
				// redraws. The refresh inside resetDelData then positions the grid with this flag
				// set, which skips bottom anchoring.
				mIsDelFileRefresh = true;
				onRefreshAdapter();
				resetDelData();
				switchToMode(GalleryMediaAdapter.MODE_NORMAL);
			}
		}

	}

	/**
	 * Carries MSG_DEL and the positioning Runnable posted by freshAdapter;
	 * removeCallbacksAndMessages(null) cancels both.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DEL:
				delFileSequent();
				break;
			}
		}
	};

	private void showDelDialog() {

		// A view can have only one parent, so the reused progress view is detached from the
		// previous dialog's container before being added again.
		if (mDelDialogView.getParent() != null) {
			ViewGroup parent = (ViewGroup) mDelDialogView.getParent();
			parent.removeAllViews();
		}

		if (null == mDelDialog) {
			mDelDialog = new Dialog(this, R.style.Dialog);
			mDelDialog.addContentView(mDelDialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mDelDialog.setContentView(mDelDialogView);
		}

		mDelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mDelDialog = null;
				// Dismissing with requests left, for example by back, marks the run interrupted,
				// drops queued messages and asks whether to continue; otherwise the run is
				// finished and the list is restored.
				if (mDelOperateCount < mDelTotalSize) {
					mIsBulkDelBreak = true;
					mHandler.removeCallbacksAndMessages(null);
					// 弹出确认是否继续删除
					continueDelConfirm();
				} else {
					onRefreshAdapter();

					resetDelData();
				}
			}
		});
		mDelDialog.setCancelable(true);
		mDelDialog.setCanceledOnTouchOutside(false);
		mDelDialog.show();
	}

	@Override
	public boolean hasTitleBar() {
		return true;
	}

	@Override
	protected boolean isDealBackgroundWhenOnResume() {
		return false;
	}

	@Override
	protected boolean isDealBackgroundWhenOnPause() {
		return false;
	}

	@Override
	protected boolean needDealCameraDied() {
		return true;
	}

	@Override
	protected boolean needDealCodeBlock() {
		if (mImageLoader != null) {
			mImageLoader.stop();
		}
		return false;
	}

	/**
	 * 监听扫描数据库完成。
	 */
	@Override
	public void onFinishReadDownloadDB() {
		// Skipped when freshAdapter already saw the DB read, since the adapter has been redrawn
		// since then.
		if (!mIsEverCompareDB) {
			compareDBAndAdapter();
		}
	}

	/**
	 * 和下载数据库中的数据比较
	 * 
	 */
	public void compareDBAndAdapter() {
		// 由于这里不需要刷新相册gridview，所以只通知mAdapter，更新相册显示状态就行了。
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_GALLERY_ITEM:// 图片详情界面返回
			if (null != data) {
				String mediaMd5 = data.getStringExtra("intent_key_media_md5");
				String dealType = data.getStringExtra("intent_key_media_deal_type");
				int pos = data.getIntExtra("intent_key_position", -1);
				// For a delete only the grid and counts are redrawn, and only when a position came
				// back.
				if ("intent_media_deal_type_delete".equalsIgnoreCase(dealType)) {
					if (pos != -1) {
						mAdapter.notifyDataSetChanged();
						setTextSummary();
					}
				} else if ("intent_media_deal_type_update".equalsIgnoreCase(dealType)) {
					// Writes the new MD5 only into an existing position: pos 5 is ignored when the
					// list has 4 items.
					if (!TextUtils.isEmpty(mediaMd5) && pos != -1 && mAllFiles.size() > pos) {
						mAllFiles.get(pos).setMediaFileMd5(mediaMd5);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
	}

	@Override
	public void onRequestBegin() {
	}

	@Override
	public void onRequestEnd() {
	}

	@Override
	public void onSuccessLoadData() {
		// The views are shown before freshAdapter runs, so the grid is visible when it is
		// positioned.
		showLoadSuccessView();
		freshAdapter();

	}

	@Override
	public void onFaildLoadData() {
		showReloadView();
		CommonUtils.showToast(getApplicationContext(), R.string.http_msg_refresh_failed);
	}

	@Override
	public void onNotSdcard() {
		// Emptying the list leaves the adapter with no items, so showLoadSuccessView disables
		// Edit.
		if (mAllFiles != null) {
			mAllFiles.clear();
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		showLoadSuccessView();
		// 提示无存储卡
		CommonUtils.showToast(getApplicationContext(), R.string.act_gallery_nosdcard);
	}

	@Override
	public void onRefreshAdapter() {
		// Redraws before showing the grid, the reverse of onSuccessLoadData's order.
		freshAdapter();
		showLoadSuccessView();
	}
	
	private View.OnTouchListener mGridViewTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGridView.setTranscriptMode(StickyGridHeadersGridView.TRANSCRIPT_MODE_DISABLED);
			mGridView.setOnTouchListener(null);
			// Returning false lets the grid still handle this touch as a normal scroll.
			return false;
		}
	};
}
