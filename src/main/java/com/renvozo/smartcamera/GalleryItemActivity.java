/*
 * Shows one gallery item at a time in a swipeable pager and lets the user save, edit, beautify,
 * share or delete it. Items come either from the camera over the network (SOURCE_FROM_CAMERA) or
 * from phone storage (SOURCE_FROM_PHONE). On each page change, switchObj clears the per-item file
 * fields and refreshView binds the new page's views. For camera items it then fetches the item's
 * MD5 before it resolves any saved file; for phone items it resolves the local path directly, and
 * the bottom-bar buttons are enabled according to which files exist. Saving downloads a thumbnail,
 * a full photo or a video, or for delay shots every frame in turn, which a native recorder then
 * encodes on a background task while one shared saving dialog shows progress and cancels running
 * downloads when closed. Most state sits in instance fields that the callbacks share, so they rely
 * on refreshView having set mMediaInfo, mMediaPos and the page views first.
 */
package com.renvozo.smartcamera;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renvozo.core.MakePhotoMvJNI;
import com.renvozo.meipaimv.sdk.modelbase.BaseResponse;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiMessage;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiVideoObject;
import com.renvozo.meipaimv.sdk.openapi.IErrrorCallback;
import com.renvozo.meipaimv.sdk.openapi.IMeipaiAPI;
import com.renvozo.meipaimv.sdk.openapi.IMeipaiAPIEventHandler;
import com.renvozo.meipaimv.sdk.openapi.MeipaiAPIFactory;
import com.renvozo.meipaimv.sdk.openapi.MeipaiApiImpl;
import com.renvozo.meipaimv.sdk.utils.MPLog;
import com.renvozo.smartcamera.adapter.ShareAppAdapter;
import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.data.MediaRelationInfo;
import com.renvozo.smartcamera.data.ShareAppInfo;
import com.renvozo.smartcamera.data.helper.DownloadManager;
import com.renvozo.smartcamera.data.helper.GalleryDataHelper;
import com.renvozo.smartcamera.data.helper.MeituEffectHelper;
import com.renvozo.smartcamera.data.helper.ShareMediaHelper;
import com.renvozo.smartcamera.download.exception.HttpException;
import com.renvozo.smartcamera.download.http.HttpHandler;
import com.renvozo.smartcamera.download.http.ResponseInfo;
import com.renvozo.smartcamera.download.http.callback.RequestCallBack;
import com.renvozo.smartcamera.photoview.PhotoView;
import com.renvozo.smartcamera.utils.AccessTokenKeeper;
import com.renvozo.smartcamera.utils.BitmapUtils;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Constant;
import com.renvozo.smartcamera.utils.HttpUtils;
import com.renvozo.smartcamera.utils.ImageUtils;
import com.renvozo.smartcamera.utils.Logger;
import com.renvozo.smartcamera.utils.MimeTypeUtils;
import com.renvozo.smartcamera.widget.CustomDialog;
import com.renvozo.smartcamera.widget.CustomViewPager;
import com.renvozo.smartcamera.widget.ZoomOutPageTransformer;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * 画廊里的图片预览
 * 
 */
public class GalleryItemActivity extends BaseActivity implements View.OnClickListener, IWXAPIEventHandler,
		IWeiboHandler.Response
{
	/**
	 * Tag passed to Logger and Log for every message this activity writes.
	 */
	private final String TAG = "GalleryItemActivity";
	
	/**
	 * True when the item came from the camera. It is static, so every instance of this activity
	 * shares it, and needDealCameraDied returns it to the base class.
	 */
	public static boolean mCurrentFromNetwork = false; 

	/**
	 * Values 1 to 3 are "what" codes for mHandler and carry a decoded Bitmap in obj. Value 4 is
	 * the network poll, whose arg1 holds one of the share types 6 to 11 that typeShare dispatches.
	 */
	private static final int MSG_WXFRIEND_SHARE = 1; // 微信好友分享照片
	private static final int MSG_WXCIRCLE_SHARE = 2; // 微信朋友圈分享照片
	private static final int MSG_SINA_SHARE = 3; // 新浪微博分享照片
	private static final int MSG_NET_WORK_SWITCH_CHECK = 4;
	private static final int MSG_SHARE_TYPE_SINA = 6;
	private static final int MSG_SHARE_TYPE_WECHAT = 7;
	private static final int MSG_SHARE_TYPE_CIRCLE = 8;
	private static final int MSG_SHARE_TYPE_QQ_FRIEND = 9;
	private static final int MSG_SHARE_TYPE_QZone = 10;
	private static final int MSG_SHARE_TYPE_MEIPAI = 11;

	/**
	 * Request code shared by the photo editor and smart beauty screens, so onActivityResult
	 * handles both results the same way.
	 */
	private final int EDIT_PHOTO_REQUEST_CODE = 7;
	
	/**
	 * Compared with mWXShareAPI.getWXAppSupportAPI(); an installed client reporting a lower value
	 * gets a toast instead of a timeline share.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * Time in milliseconds of the last accepted click per debounced button, read and written only
	 * by isFastDoubleClick. The fields are static, so a new instance of this activity still sees
	 * the last accepted time.
	 */
	private static long photoEditorClickTime = 0;
	private static long smartBeautyClickTime = 0;
	private static long photoShareClickTime = 0;
	
	/**
	 * Number of connectivity checks made since switchNetwork last reset it; the poll in mHandler
	 * stops at 20.
	 */
	private int mNetSwitchCheckCount = 0;

	
	/**
	 * Current item, its index in the GalleryDataHelper list and its source constant. switchObj
	 * replaces the first two on every page change.
	 */
	private MediaInfo mMediaInfo = null;
	private int mMediaPos;
	private int mIntentFrom;
	
	private GalleryDataHelper mGalleryDataHelper = null;
	
	/**
	 * Filled only by initScreenParams, which downloadDelayPicFile calls when both values are still
	 * zero.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	
	// 界面组件
	private View mRootView; // 根
	private ImageView mBottomImgViDelete = null;
	private ImageView mBottomImgViSave = null;
	private ImageView mBottomImgViShare = null;
	private ImageView mBottomImgViEdit = null;
	private ImageView mBottomImgViBeautify = null;
	/** 美化的文字 */
	private TextView mBottomTxtBeautify;
	/** 美化的布局 */
	private View mBottomBeautifyLinear;
	/** 美化的点击区域 */
	private View mBottomViewBeautify;
	/** 编辑的文字 */
	private TextView mBottomTxtEdit;
	/** 编辑的布局 */
	private View mBottomEditLinear;
	/** 编辑的点击区域 */
	private View mBottomViewEdit;
	/** 保存的文字 */
	private TextView mBottomTxtSave;
	/** 保存的布局 */
	private View mBottomSaveLinear;
	/** 保存的点击区域 */
	private View mBottomViewSave;
	/** 分享的文字 */
	private TextView mBottomTxtShare;
	private View mBottomShareLinear;
	private View mBottomViewShare;
	/** 删除的文字 */
	private TextView mBottomTxtDelete;
	private View mBottomDeleteLinear;
	private View mBottomViewDelete;
	/**
	 * The page-level views below are rebound by refreshView to the page tagged with mMediaPos, so
	 * they always refer to the page that is currently shown.
	 */
	private CustomViewPager mContentViewPager;
	private PhotoView mGestureImgVi;
	private View mVideoContentView;
	private ImageView mVideoPlayIconImgVi;
	private ImageView mVideoThumbImgVi;	
	private View mLoadingView;
	private TextView mLoadingTxt;
	
	// 数据项
	private String mDataUrl;
	private Bitmap mVideoThumbBmp;
	/**
	 * Resolved local files for the current item: the photo and video paths point into the download
	 * directories, and mThumbPath is THUMB_DOWNLOAD_DIR plus the media key. switchObj nulls the
	 * File fields so that a previous item's files cannot enable buttons for the new one.
	 */
	private String mVideoPath;
	private String mPhotoPath;
	private String mThumbPath;
	private File mVideoFile;
	private File mPhotoFile;
	private File mVideoThumbFile;
	private File mPhotoThumbFile;
	
	/**
	 * Set to mDataUrl plus "?act=scr" for photo and delay items; fetchImageRotation acts only on
	 * URLs with that suffix.
	 */
	private String mThumbUrl;
	/**
	 * Rotation value reported by the camera, or read from a cached thumbnail's EXIF; it defaults
	 * to 1. It is written as EXIF into the downloaded thumbnail and into every delay frame whose
	 * value differs from 1.
	 */
	private int networkBitmapRoration = 1;
	
	/**
	 * Becomes true after a successful MD5 fetch, and onBackPressed then returns the MD5 instead of
	 * the local-update flag.
	 */
	private boolean mIsFetchMd5Success = false;
	private String mMd5RequestUrl;
	
	// 下载相关数据
	private HttpHandler<File> mDownloadThumbHttpHandler = null;
	/**
	 * Each download method cancels the previous handler of its own kind before it starts a new
	 * one, and cancelDownloadTask uses these fields to stop whatever is still running.
	 */
	private HttpHandler<File> mDownloadSourceHttpHandler = null;
	private HttpHandler<File> mDownloadVideoHttpHandler = null;
	private HttpHandler<File> mDownloadDelayVideoHttpHandler = null;
	/**
	 * The success flags decide whether failure and cancel callbacks delete a partly written file.
	 * The downloading flags restrict cancelDownloadTask to thumbnail and source transfers that
	 * have actually started.
	 */
	private boolean mIsDownloadThumbPhotoSuccess = false;
	private boolean mIsPhotoThumbDownloading = false;
	private boolean mIsPhotoSrcDownloading = false;
	private boolean mIsDownloadSrcFileSuccess = false;
	private boolean mIsDownloadVideoSuccess = false;
	private boolean mIsDownloadDelayVideoSuccess = false;
	private boolean mIsAllDownloadSuccess = false;
	/**
	 * mSaveDialogProgressTxt is looked up again on every showSavingDialog call, and the download
	 * and synthesis progress callbacks write into it.
	 */
	private TextView mSaveDialogProgressTxt;
	private View mSaveDialogView;
	private Dialog mSaveDialog = null;
	private Dialog mShareDialog = null;
	private CustomDialog mDelConfirDialog = null;
	private View mDelDialogView;
	private Dialog mDelDialog = null;
	/**
	 * Stays true from the start of a camera-side delete until its listener finishes, so a second
	 * confirm does not start another request.
	 */
	private boolean mIsFileDeleting = false;
	/**
	 * Created on the first delete and then reused, so its retry counter and the key and saved name
	 * it captured persist across retries.
	 */
	private DelMediaRequestListener mDelMediaRequestListener = null;
	
	/**
	 * Temporary folder "<target video path>.tmp" that holds the downloaded delay frames until
	 * synthesis ends.
	 */
	private File mDelayVideoFolder;
	
	// 微信分享对象
	private IWXAPI mWXShareAPI;
	private IWeiboShareAPI mWeiboShareAPI = null;
	
	// 分享视图
	private View mVideoPopWinLayout;
	private View mShareViewMeipai;
	private View mShareViewVideoMore;
	
	private ImageView mShareImgViMeipai;
	private ImageView mShareImgViVideoMore;
	
	private View mPicPopWinLayout;
	private View mShareViewSina;
	private View mShareViewWechatfriend;
	private View mShareViewWechatCircle;
	private View mShareViewQQfriend;
	private View mShareViewQQZone;
	private View mShareViewPicMore;
	
	
	private ImageView mShareImgViSina;
	private ImageView mShareImgViWechatfriend;
	private ImageView mShareImgViWechatCircle;
	private ImageView mShareImgViQQfriend;
	private ImageView mShareImgViQQZone;
	private ImageView mShareImgViPicMore;
	
	/**
	 * The same popup field serves both the photo and the video share panels, so hidePopwin closes
	 * whichever one is open.
	 */
	private PopupWindow mPopWin;
	
	private ShareAppAdapter mShareAppAdapter = null;
	private ArrayList<ShareAppInfo> mAppInfos = null;
	
	/**
	 * Ensures instantiateItem calls refreshView only once after an adapter is set; refreshView
	 * clears it when it has to rebuild the adapter.
	 */
	private boolean mIsViewPageInit = false;
	
	private MediaItemAdapter mPageAdapter;
	
	// 页面切换监听
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener()
	{

		@Override
		public void onPageScrollStateChanged( int state )
		{
		}

		@Override
		public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
		{
		}

		@Override
		public void onPageSelected( int pPage )
		{
			// Only a real change of selection matters, because switchObj ignores a position equal
			// to mMediaPos.
			switchObj( pPage );
		}

	};
	
	// 图库监听器
	private GalleryDataHelper.GalleryDataChangeListener mGalleryDataChangeListener = new GalleryDataHelper.GalleryDataChangeListener()
	{

		@Override
		public void onDataChange( boolean pIsLocal )
		{
			// getCount re-reads the helper's list, so notifying the adapter is enough to pick up
			// added or removed items.
			mPageAdapter.notifyDataSetChanged();
		}

	};
	
	/**
	 * Reads the current display size into mScreenWidth and mScreenHeight.
	 */
	private void initScreenParams( BaseActivity context )
	{
		/** 获取屏幕信息 **/
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics( dm );
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Logger.i( TAG, "onCreate" );
		setContentView( R.layout.activity_gallery_item );

		// initShow reads mIntentFrom and mMediaInfo, so it relies on initIntentData having already
		// filled them.
		initShow();
	}
	
	
	@Override
	public void initView()
	{
		// 变量初始化
		initIntentData();
		
		mRootView = findViewById( R.id.act_gallery_item_root );
		mTitleBarRightImgBtn.setVisibility( View.VISIBLE );
		
		// 底部菜单
		// 美化按钮与图标
		mBottomBeautifyLinear = findViewById( R.id.act_gallery_item_bottombar_LinearBeautify );
		mBottomImgViBeautify = (ImageView) findViewById( R.id.act_gallery_item_bottombar_ivBeautify );
		mBottomTxtBeautify = (TextView) findViewById( R.id.act_gallery_item_bottombar_txtBeautify );
		mBottomViewBeautify = findViewById( R.id.act_gallery_item_bottombar_LinearBeautifyClick );
		
		// 修改按钮与图标
		mBottomEditLinear = findViewById( R.id.act_gallery_item_bottombar_LinearEdit );
		mBottomImgViEdit = (ImageView) findViewById( R.id.act_gallery_item_bottombar_ivEdit );
		mBottomTxtEdit = (TextView) findViewById( R.id.act_gallery_item_bottombar_txtEdit );
		mBottomViewEdit = findViewById( R.id.act_gallery_item_bottombar_LinearEditClick );
		
		// 保存按钮与图标
		mBottomSaveLinear = findViewById( R.id.act_gallery_item_bottombar_LinearSave );
		mBottomImgViSave = (ImageView) findViewById( R.id.act_gallery_item_bottombar_ivSave );
		mBottomTxtSave = (TextView) findViewById( R.id.act_gallery_item_bottombar_txtSave );
		mBottomViewSave = findViewById( R.id.act_gallery_item_bottombar_LinearSaveClick );
		
		// 分享按钮与图标
		mBottomShareLinear = findViewById( R.id.act_gallery_item_bottombar_LinearShare );
		mBottomImgViShare = (ImageView) findViewById( R.id.act_gallery_item_bottombar_ivShare );
		mBottomTxtShare = (TextView) findViewById( R.id.act_gallery_item_bottombar_txtShare );
		mBottomViewShare = findViewById( R.id.act_gallery_item_bottombar_LinearShareClick );
		
		// 删除按钮与图标
		mBottomDeleteLinear = findViewById( R.id.act_gallery_item_bottombar_LinearDelete );
		mBottomImgViDelete = (ImageView) findViewById( R.id.act_gallery_item_bottombar_ivDelete );
		mBottomTxtDelete = (TextView) findViewById( R.id.act_gallery_item_bottombar_txtDelete );
		mBottomViewDelete = findViewById( R.id.act_gallery_item_bottombar_LinearDeleteClick );
		
		// 更新VIEW
		mContentViewPager = (CustomViewPager) findViewById( R.id.act_gallery_item_viewPager );
		// The adapter is set before setCurrentItem so the pager can create the page for mMediaPos;
		// the first page it creates triggers refreshView through instantiateItem.
		mPageAdapter = new MediaItemAdapter();
		mContentViewPager.setAdapter( mPageAdapter );
		mContentViewPager.setOnPageChangeListener( mPageChangeListener );
		// Selecting the starting page reaches switchObj with a position equal to mMediaPos, which
		// it ignores, so the state loaded from the intent is kept.
		mContentViewPager.setCurrentItem( mMediaPos );
		// 设置一个最终缩放级别的变换器
		mContentViewPager.setPageTransformer( true, new ZoomOutPageTransformer() );
		
		// 设置按钮点击监听
		mTitleBarRightImgBtn.setOnClickListener( this );
		mBottomImgViBeautify.setOnClickListener( this );
		mBottomImgViDelete.setOnClickListener( this );
		mBottomImgViSave.setOnClickListener( this );
		mBottomImgViShare.setOnClickListener( this );
		mBottomImgViEdit.setOnClickListener( this );
		mBottomViewDelete.setOnClickListener( this );
		mBottomViewSave.setOnClickListener( this );
		mBottomViewShare.setOnClickListener( this );
		mBottomViewEdit.setOnClickListener( this );
		mBottomViewBeautify.setOnClickListener( this );
		mBackImgBtn.setOnClickListener( this );
		
		// 初始化的时候调用
		updatePhotoMenuStatus( false, false, false );
		
		// Paired with removeDataChangeListener in onDestroy, so the pager follows list changes
		// made elsewhere while this screen is open.
		mGalleryDataHelper.getInstance( this ).addDataChangeListener( mGalleryDataChangeListener );
	}
	

	private void initIntentData()
	{
		// When the extra is missing the item is treated as coming from the camera, which also
		// makes mCurrentFromNetwork true.
		mIntentFrom = getIntent().getIntExtra( "intent_key_intent_from", GalleryDataHelper.SOURCE_FROM_CAMERA );
		mCurrentFromNetwork = mIntentFrom == GalleryDataHelper.SOURCE_FROM_CAMERA;
		mMediaInfo = (MediaInfo) getIntent().getSerializableExtra( "intent_key_media_info" );
		if ( mMediaInfo == null )
		{// 没取到对象，则直接退出
			finishActivity();
		}
		// Applies only to the first item; switchObj computes mDataUrl itself for later pages.
		mDataUrl = getIntent().getStringExtra( "intent_key_data_url" );
		mMediaPos = getIntent().getIntExtra( "intent_key_position", 0 );
		
		mGalleryDataHelper = GalleryDataHelper.getInstance( this );
	}
	
	// 图库里页面切换会更新对象
	private void switchObj( int pPosition )
	{
		// Example: swiping from page 3 to page 4 asks the helper for item 4, which for a camera
		// item gives the URL MEIGO_HOST plus its media URL, and for a phone item its local path.
		// If the helper returns null, mMediaInfo becomes null and mDataUrl keeps its old value.
		if ( pPosition != mMediaPos )
		{
			mMediaPos = pPosition;
			mMediaInfo = mGalleryDataHelper.requestData( mMediaInfo, mMediaPos, mIntentFrom );
			if ( mMediaInfo != null )
			{
				if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_CAMERA )
				{
					mDataUrl = CameraController.MEIGO_HOST + mMediaInfo.getMediaUrl();
				}
				else
				{
					mDataUrl = mMediaInfo.getMediaLocalPath();
				}
			}
			// initMediaSourceData sets these fields only in the branch that matches the item type,
			// so they must be cleared here or files from the previous item would still count.
			mPhotoPath = null;
			mPhotoFile = null;
			mVideoPath = null;
			mVideoFile = null;
			mVideoThumbFile = null;
			mPhotoThumbFile = null;
			refreshView();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismissing the dialogs before the window is destroyed keeps them from leaking; the share
		// SDKs are released only for phone items because initShow creates them only then.
		hideSavingDialog();
		hideDelDialog();
		GalleryDataHelper.getInstance( this ).removeDataChangeListener( mGalleryDataChangeListener );
		if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_PHONE )
		{
			mTencentShare.releaseResource();
			mWXShareAPI.unregisterApp();
		}
		super.onDestroy();
	}	
	
	public void requestMediaMd5( final MediaInfo pMediaInfo )
	{
		// When the MD5 is still missing, the thumbnail is shown without resolving a saved file,
		// then the camera is asked for the MD5. The listener resends on failure while its count is
		// above zero, giving at most four requests in all. A reply is applied only if the item's
		// URL still matches the current one, since the user may have swiped away meanwhile.
		if ( !pMediaInfo.isMediaWasFetchMd5() )
		{
			// 加载本机目录视图
			initMedia( false );
			
			mMd5RequestUrl = pMediaInfo.getMediaUrl();
			// 调用Md5查询，失败时最多重试3次
			mCameraController.fetchMediaMd5( pMediaInfo.getMediaUrl(), new CameraController.CameraRequestListener()
			{
				private int count = 3;
				
				@Override
				public void OnRequestFinish( int error, int statusCode, Object data )
				{
					if ( error == 0 && statusCode == 200 && data != null )
					{
						if ( pMediaInfo.getMediaUrl().equals( mMediaInfo.getMediaUrl() ) )
						{
							String md5 = (String) data;
							pMediaInfo.setMediaFileMd5( md5 );
							pMediaInfo.setMediaWasFetchMd5( true );
							mIsFetchMd5Success = true;
							// Now that the MD5 is known, the saved file name can be resolved, and
							// the buttons are recomputed from the files that exist.
							initMediaSourceData();
							if ( pMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO )
							{
								updatePhotoMenuBtn();
							}
							else
							{
								updateVideoMenuBtn();
							}
						}
					}
					else
					{
						if ( count > 0 )
						{
							// Passing this same listener keeps one shared count across all the
							// retries.
							mCameraController.fetchMediaMd5( pMediaInfo.getMediaUrl(), this );
							--count;
						}
					}
				}
			} );
		}
		else
		{
			// 加载本机目录视图
			initMedia( true );
		}
	}
	
	private void initMedia(boolean pIsFecthMd5)
	{
		// Photos and videos share this cache path, keyed by the media key, so a thumbnail saved by
		// ThumbLoadTask is found here on later visits.
		mThumbPath = Constant.THUMB_DOWNLOAD_DIR + File.separator + mMediaInfo.getMediaKey();
		if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO )
		{
			mPhotoThumbFile = new File( mThumbPath );
			if (pIsFecthMd5)
			{
				// Only called when the MD5 is already known, because the saved-file lookup in
				// initMediaSourceData needs it.
				initMediaSourceData();
			}
			displayImageAndUpdateBtn();

		}
		else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO )
		{
			mVideoThumbFile = new File( mThumbPath );
			updateVideoMenuStatus( false, false );
			if ( mVideoThumbFile != null && mVideoThumbFile.exists() )
			{
				displayLoading( MediaInfo.TYPE_VIDEO, false );
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics( dm );

				// The cached thumbnail is decoded at the screen width, and delete and share are
				// enabled but save is not until the MD5 path below decides.
				Bitmap videoThumbBmp = ImageUtils.decodeSampledBitmapFromVideoFile( mVideoThumbFile.getAbsolutePath(),
						dm.widthPixels );
				mVideoThumbImgVi.setVisibility( View.VISIBLE );
				mVideoThumbImgVi.setImageBitmap( videoThumbBmp );
				updateVideoMenuStatus( false, true );
			}
			else
			{
				// No cached thumbnail yet: the task extracts a frame from mDataUrl and stores it
				// at mThumbPath for later visits.
				ThumbLoadTask task = new ThumbLoadTask();
				task.execute( mDataUrl );
			}
			
			if (pIsFecthMd5)
			{
				// Video buttons are recomputed only when the MD5 has already been fetched;
				// otherwise the success path of requestMediaMd5 does it.
				if ( mMediaInfo.isMediaWasFetchMd5() )
				{
					initMediaSourceData();
					updateVideoMenuBtn();
				}
			}
		}
		else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY )
		{
			// Delay shots use the photo thumbnail fields because they are shown through a
			// downloaded still image.
			mPhotoThumbFile = new File( mThumbPath );
			displayLoading( MediaInfo.TYPE_VIDEO_DELAY, false );
			if (pIsFecthMd5)
			{
				initMediaSourceData();
			}
			displayDelayVideoImage();
		}
	}
	
	private void initMediaSourceData()
	{
		// Camera items need the fetched MD5 first. The saved name comes from mMediaInfo, or else
		// from the DownloadManager record for the media key, and the directory follows the item
		// type. Example: a photo saved as "a.jpg" resolves to PHOTO_DOWNLOAD_DIR + "/a.jpg".
		if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_CAMERA ) // 如果源是从图库中来
		{
			if ( mMediaInfo != null && mMediaInfo.isMediaWasFetchMd5() )
			{
				String fileSavedName = mMediaInfo.getMediaFileNameSaved();
				if (TextUtils.isEmpty( fileSavedName ))
				{
					// If no record exists, the file fields stay null and the item counts as not
					// yet saved.
					MediaInfo dbMediaInfo = DownloadManager.getInstance().getMediaInfo( mMediaInfo.getMediaKey() );
					if ( dbMediaInfo != null )
					{
						mMediaInfo.setMediaFileNameSaved( dbMediaInfo.getMediaFileNameSaved() );
						// The name from the record is also copied into mMediaInfo, so the next
						// call takes the faster branch below.
						if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO )
						{
							mPhotoPath = Constant.PHOTO_DOWNLOAD_DIR + File.separator
									+ dbMediaInfo.getMediaFileNameSaved();
							mPhotoFile = new File( mPhotoPath );
						}
						else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO ) // 视频
						{
							mVideoPath = Constant.VIDEO_DOWNLOAD_DIR + File.separator
									+ dbMediaInfo.getMediaFileNameSaved();
							mVideoFile = new File( mVideoPath );
						}
						else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY ) // 连拍
						{
							mVideoPath = Constant.DELAY_VIDEO_DOWNLOAD_DIR + File.separator
									+ dbMediaInfo.getMediaFileNameSaved();
							mVideoFile = new File( mVideoPath );
						}
					}
				}
				else
				{
					if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO )
					{
						mPhotoPath = Constant.PHOTO_DOWNLOAD_DIR + File.separator
								+ fileSavedName;
						mPhotoFile = new File( mPhotoPath );
					}
					else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO ) // 视频
					{
						mVideoPath = Constant.VIDEO_DOWNLOAD_DIR + File.separator
								+ fileSavedName;
						mVideoFile = new File( mVideoPath );
					}
					else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY ) // 连拍
					{
						mVideoPath = Constant.DELAY_VIDEO_DOWNLOAD_DIR + File.separator
								+ fileSavedName;
						mVideoFile = new File( mVideoPath );
					}
				}
			}
			
		}
		else if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_PHONE ) 
		{
			// Phone items already sit on local storage, so their path is used directly; for this
			// source only photo and video types are resolved.
			if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO )
			{
				mPhotoPath = mMediaInfo.getMediaLocalPath();
				mPhotoFile = new File( mPhotoPath );
			}
			else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO )
			{
				mVideoPath = mMediaInfo.getMediaLocalPath();
				mVideoFile = new File( mVideoPath );
			}
		}
		
		// 如果是视频需要加载
		if (mIntentFrom == GalleryDataHelper.SOURCE_FROM_PHONE && mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO )
		{
			updateVideoMenuStatus( false, false );
			// Phone videos get their thumbnail from the file itself, because no thumbnail cache
			// path applies to them.
			if ( mVideoFile != null && mVideoFile.exists() )
			{
				LocalThumbLoadTask task = new LocalThumbLoadTask();
				task.execute( mVideoFile.getAbsolutePath() );
					
			}
		}
		
	}
	
	private void displayImageAndUpdateBtn()
	{
		// There are three outcomes. With the full photo present it is shown, and edit and delete
		// are enabled but save is not. With a thumbnail path set but no file yet, everything is
		// disabled and the rotation fetch starts the thumbnail download. In any other case the
		// thumbnail is shown with all buttons enabled.
		if ( mPhotoFile != null && mPhotoFile.exists() )
		{
			updatePhotoMenuStatus( true, false, true );
			displayPhotoImage( mPhotoPath, true );
			
		}
		else if ( mPhotoThumbFile != null && (mPhotoThumbFile.exists() == false) )
		{
			updatePhotoMenuStatus( false, false, false );
			// Only camera photos have a network thumbnail URL, so a phone item without a file does
			// not start a download here.
			if ( URLUtil.isNetworkUrl( mThumbUrl ) )
			{
				fetchImageRotation( mThumbUrl );
			}
		}
		else
		{
			displayPhotoImage( mThumbPath, true );
			updatePhotoMenuStatus( true, true, true );
		}
	}
	
	private void displayDelayVideoImage()
	{
		// Follows the same three cases as displayImageAndUpdateBtn, except that a saved video
		// disables save and shows a thumbnail from the cache file or extracted from the video.
		if ( mVideoFile != null && mVideoFile.exists() )
		{
			updateVideoMenuStatus( false, true );
			// 缩略图
			if ( mPhotoThumbFile != null && mPhotoThumbFile.exists() )
			{
				displayPhotoImage( mPhotoThumbFile.getAbsolutePath(), true );
			}
			else
			{
				LocalThumbLoadTask task = new LocalThumbLoadTask();
				task.execute( mVideoFile.getAbsolutePath() );
			}
		}
		else if ( mPhotoThumbFile != null && (mPhotoThumbFile.exists() == false) )
		{
			updateVideoMenuStatus( false, false );
			if ( URLUtil.isNetworkUrl( mThumbUrl ) )
			{
				fetchImageRotation( mThumbUrl );
			}
		}
		else
		{
			// The rotation read from the cached thumbnail is kept so that the delay frames
			// downloaded later get the same EXIF value.
			networkBitmapRoration = CommonUtils.readExifRotation( mPhotoThumbFile.getAbsolutePath() );
			displayPhotoImage( mThumbPath, true );
			updateVideoMenuStatus( true, true );
		}
	}
	
	private void updatePhotoMenuBtn()
	{
		// 原图已存在，则不需要再保存
		if ( mPhotoFile != null && mPhotoFile.exists() )
		{
			updatePhotoMenuStatus( true, false, true );
		}
		else if ( mPhotoThumbFile != null
				&& mPhotoThumbFile.exists() == false )
		{// 缩略图还未下载，按钮都不可用
			updatePhotoMenuStatus( false, false, false );
		}
		else
		{
			updatePhotoMenuStatus( true, true, true );
		}
	}
	
	private void updateVideoMenuBtn()
	{
		// For camera items without an MD5, every button is off. With the MD5, a saved video allows
		// only delete and share, and a cached thumbnail alone also allows save; when neither
		// exists the buttons keep their state. Phone items enable save and delete once the file
		// exists.
		if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_CAMERA )
		{
			if ( mMediaInfo != null && mMediaInfo.isMediaWasFetchMd5() )
			{
				if ( mVideoFile != null && mVideoFile.exists() )
				{
					updateVideoMenuStatus( false, true );
				}
				else if ( mVideoThumbFile != null && mVideoThumbFile.exists() )
				{
					updateVideoMenuStatus( true, true );
				}
			}
			else
			{
				updateVideoMenuStatus( false, false );
			}
		}
		else
		{
			// 加载本地数据
			if ( mVideoFile != null && mVideoFile.exists() )
			{
				updateVideoMenuStatus( true, true );
			}
			
		}
	}
	
	private void updatePhotoMenuStatus(boolean canEdit, boolean canSave, boolean canDelete)
	{
		// The edit flag also drives the beautify button, since both work on the same image.
		mBottomImgViEdit.setEnabled( canEdit );
		mBottomViewEdit.setEnabled( canEdit );
		mBottomTxtEdit.setEnabled( canEdit );
		
		mBottomImgViBeautify.setEnabled( canEdit );
		mBottomViewBeautify.setEnabled( canEdit );
		mBottomTxtBeautify.setEnabled( canEdit );
		
		mBottomImgViSave.setEnabled( canSave );
		mBottomViewSave.setEnabled( canSave );
		mBottomTxtSave.setEnabled( canSave );
		
		mBottomImgViDelete.setEnabled( canDelete );
		mBottomViewDelete.setEnabled( canDelete );
		mBottomTxtDelete.setEnabled( canDelete );
	}
	
	private void updateVideoMenuStatus(boolean canSave, boolean canDelete)
	{
		mBottomImgViSave.setEnabled( canSave );
		mBottomViewSave.setEnabled( canSave );
		mBottomTxtSave.setEnabled( canSave );
		
		mBottomImgViDelete.setEnabled( canDelete );
		mBottomViewDelete.setEnabled( canDelete );
		mBottomTxtDelete.setEnabled( canDelete );
		
		// Share is tied to canDelete: whenever an item can be deleted it can also be shared.
		mBottomImgViShare.setEnabled( canDelete );
		mBottomViewShare.setEnabled( canDelete );
		mBottomTxtShare.setEnabled( canDelete );
	}
	
	private void displayPhotoImage( String pPath, boolean pIsBeautyfyEnable )
	{
		// 显示大图片
		ImageUtils imageUtils = ImageUtils.getInstance( getApplicationContext() );
		
		// The target view depends on the type: photos and plain videos load into the zoomable
		// PhotoView, while delay shots load into the video thumbnail view so the play icon stays
		// on top.
		if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO )
		{
			imageUtils.loadLocalImage( this, mGestureImgVi, pPath );
			
		}
		else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO )
		{
			imageUtils.loadLocalVideoImage( this, mGestureImgVi, pPath );
		}
		else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY )
		{
			// 更新视频项
			imageUtils.loadLocalImage( this, mVideoThumbImgVi, pPath );
		}
		// Beautify is set separately from the edit buttons, so a caller can show the image and
		// still control beautify on its own.
		mBottomImgViBeautify.setEnabled( pIsBeautyfyEnable );
		mBottomTxtBeautify.setEnabled( pIsBeautyfyEnable );
		mBottomViewBeautify.setEnabled( pIsBeautyfyEnable );
	}
	
	private void displayLoading(int pMediaType, boolean pIsLoading)
	{
		// While loading, both content views are hidden; for plain videos the percentage text is
		// hidden too, because only the thumbnail download reports progress.
		if (pIsLoading)
		{
			mGestureImgVi.setVisibility( View.GONE );
			mVideoContentView.setVisibility( View.GONE );
			mLoadingView.setVisibility( View.VISIBLE );
			if (pMediaType == MediaInfo.TYPE_VIDEO )
			{
				mLoadingTxt.setVisibility( View.GONE );	
			}
		}
		else
		{
			if ( pMediaType == MediaInfo.TYPE_PHOTO )
			{
				mGestureImgVi.setVisibility( View.VISIBLE );
				mVideoContentView.setVisibility( View.GONE );
				mLoadingView.setVisibility( View.GONE );
			}
			else if ( pMediaType == MediaInfo.TYPE_VIDEO )
			{
				mGestureImgVi.setVisibility( View.GONE );
				mVideoContentView.setVisibility( View.VISIBLE );
				mLoadingView.setVisibility( View.GONE );
			}
			else if ( pMediaType == MediaInfo.TYPE_VIDEO_DELAY )
			{
				mGestureImgVi.setVisibility( View.GONE );
				mVideoContentView.setVisibility( View.VISIBLE );
				mLoadingView.setVisibility( View.GONE );
			}
			
		}
	}
	
	private void initShow()
	{
		// 根据分类来进行初始化操作
		// 如果是本机目录则不需要显示相机图标
		if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_CAMERA )
		{
			mTitleBarRightImgBtn.setVisibility( View.VISIBLE );
		}
		else if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_PHONE )
		{
			mTitleBarRightImgBtn.setVisibility( View.GONE );
		}
		
		if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_PHONE )
		{
			// 获取特效数据库
			MeituEffectHelper.getInstance( this );
			// 初始化第三方分享功能
			initPlatformShare();
		}
		
		// 显示文件位置
		updateTitle( mMediaInfo, mMediaPos );
	}
	
	private void initPlatformShare()
	{
		
		// 开启美拍调试模式日志打印
		MPLog.setLogOn( true );
		// Each SDK receives the intent that started this activity, so a share response that
		// arrived through it is delivered; onNewIntent does the same for intents that come later.
		mMeipaiShareAPI = MeipaiAPIFactory
				.createMeipaiApi( this, "YOUR_MEIPAI_APP_KEY", true );
		mMeipaiShareAPI.handleIntent( getIntent(), mMeipaiAPIEventHandler );
		
		// init qq
		mTencentShare = Tencent
				.createInstance( "YOUR_QQ_APP_ID", this );
		
		// init wechat
		mWXShareAPI = WXAPIFactory.createWXAPI( this, "YOUR_WECHAT_APP_ID", true );
		mWXShareAPI.registerApp( "YOUR_WECHAT_APP_ID" );
		mWXShareAPI.handleIntent( getIntent(), this );
		
		// init sina
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI( this, "YOUR_SINA_APP_KEY" );
		mWeiboShareAPI.registerApp();
		mWeiboShareAPI.handleWeiboResponse( getIntent(), this );
	}
	
	 /**
	 * 刷新页面
	 */
	private synchronized void refreshView()
	{
		// Pages carry their position as a string tag set in instantiateItem. If the page is not
		// attached yet, the adapter is rebuilt with the init flag cleared, so the next
		// instantiateItem runs this method again. Otherwise the view fields are rebound to this
		// page and loading starts for the current item.
		View pageItem = mContentViewPager.findViewWithTag( String.valueOf( mMediaPos ) );
		if (pageItem == null)
		{// 如果取不到，则重新初始化
			Log.v( TAG, " pageItem is null, reinit pageAdapter" );
			mIsViewPageInit = false;
			mPageAdapter = new MediaItemAdapter();
			mContentViewPager.setAdapter( mPageAdapter );
			mContentViewPager.setOnPageChangeListener( mPageChangeListener );
			mContentViewPager.setCurrentItem( mMediaPos );
		}
		else
		{
	    	// 分页界面初始化
			mGestureImgVi = (PhotoView) pageItem.findViewById( R.id.act_gallery_item_photoviewImgVi );
			mVideoContentView = pageItem.findViewById( R.id.act_gallery_item_videoLay );
			mVideoPlayIconImgVi = (ImageView) pageItem.findViewById( R.id.act_gallery_item_imgvi_playIcon );
			mVideoThumbImgVi = (ImageView) pageItem.findViewById( R.id.act_gallery_item_imgvi_videoThumb );
			
			// 加载中
			mLoadingView = pageItem.findViewById( R.id.act_gallery_item_loadingLay );
			mLoadingTxt = (TextView) pageItem.findViewById( R.id.act_gallery_item_loadingTxt );
			
			mVideoPlayIconImgVi.setOnClickListener( this );
			
			// 显示文件位置
			updateTitle( mMediaInfo, mMediaPos );
			// 请求MD5值等任务
			if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_CAMERA )
			{
				if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO || mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY  )
				{
					// Plain videos skip this: their thumbnail is extracted from mDataUrl itself.
					mThumbUrl = mDataUrl + "?act=scr";
				}
				// For camera items every file and button decision waits for the MD5, which this
				// call fetches unless it is already known.
				requestMediaMd5( mMediaInfo );
			}
			else if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_PHONE )
			{
				initMediaSourceData();
				displayImageAndUpdateBtn();
			}
			
	
			// 更新按钮的显示与隐藏
			if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO && pageItem != null )
			{
				// Photos show the zoomable image, while both video types show the video layout
				// with its play icon.
				showBottomMenuPhotoView();
				mVideoContentView.setVisibility( View.GONE );
				mGestureImgVi.setVisibility( View.VISIBLE );
				
			}
			else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO && pageItem != null )
			{
				showBottomMenuVideoView();
				mGestureImgVi.setVisibility( View.GONE );
			}
			else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY && pageItem != null )
			{
				showBottomMenuVideoView();
				mGestureImgVi.setVisibility( View.GONE );
			}
		}
	}	
	
	private void updateTitle( MediaInfo pMediaInfo, int pPos )
	{
		// Example: an item with 4 items before it in a category of 10 shows "5/10". If the helper
		// returns null, the title stays as it was.
		MediaRelationInfo mediaRelationInfo = mGalleryDataHelper.requestTitle( pMediaInfo, pPos, mIntentFrom );
		if ( mediaRelationInfo != null )
		{
			String title = String.valueOf( mediaRelationInfo.mPreCount + 1 ) + "/"
					+ mediaRelationInfo.mCategoryCount;
			setTitleBarTitle( title );
		}
	}
	
	private void showBottomMenuPhotoView()
	{
		// Camera photos offer only save and delete; phone photos offer edit, beautify, share and
		// delete but no save, since they are already on the device.
		if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_CAMERA )
		{
			mBottomSaveLinear.setVisibility( View.VISIBLE );
			mBottomDeleteLinear.setVisibility( View.VISIBLE );
			mBottomBeautifyLinear.setVisibility( View.GONE );
			mBottomEditLinear.setVisibility( View.GONE );
			mBottomShareLinear.setVisibility( View.GONE );
		}
		else
		{
			mBottomSaveLinear.setVisibility( View.GONE );
			mBottomDeleteLinear.setVisibility( View.VISIBLE );
			mBottomBeautifyLinear.setVisibility( View.VISIBLE );
			mBottomEditLinear.setVisibility( View.VISIBLE );
			mBottomShareLinear.setVisibility( View.VISIBLE );
		}

	}
	
	private void showBottomMenuVideoView()
	{
		// Videos never offer edit or beautify; camera videos can be saved and deleted, while phone
		// videos can be shared and deleted.
		if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_CAMERA )
		{
			mBottomSaveLinear.setVisibility( View.VISIBLE );
			mBottomDeleteLinear.setVisibility( View.VISIBLE );
			mBottomBeautifyLinear.setVisibility( View.GONE );
			mBottomEditLinear.setVisibility( View.GONE );
			mBottomShareLinear.setVisibility( View.GONE );
		}
		else
		{
			mBottomSaveLinear.setVisibility( View.GONE );
			mBottomDeleteLinear.setVisibility( View.VISIBLE );
			mBottomBeautifyLinear.setVisibility( View.GONE );
			mBottomEditLinear.setVisibility( View.GONE );
			mBottomShareLinear.setVisibility( View.VISIBLE );
			
		}
		
	}
	
	/**
	 * Start and end times of the delay-video synthesis, shown in the success toast.
	 */
	private long beginTime;
	private long endTime;
	
	/** 图库数据项是否改变 */
	private boolean updateLocalData = false;
	
	@Override
	public void onBackPressed()
	{
		// 返回的时候如果是在下载视频或者图片，则退出下载
		cancelDownloadTask();
		
		// The original intent is returned with deal type "update". It carries the fetched MD5 when
		// one arrived; otherwise it carries updateLocalData, which becomes true after an edit or
		// beautify result.
		Intent resultIntent = getIntent();
		if (resultIntent != null)
		{ 
			if (mIsFetchMd5Success) // 如果已经请求成功Md5，则更新各视频项
			{
				resultIntent.putExtra( "intent_key_media_deal_type", "intent_media_deal_type_update" );
				resultIntent.putExtra( "intent_key_media_md5", mMediaInfo.getMediaFileMd5() ); 
			}
			else
			{// 编辑或者美化底图后回退，通知本地数据目录更新
				resultIntent.putExtra( "intent_key_media_deal_type", "intent_media_deal_type_update" );
				resultIntent.putExtra( "intent_key_media_update_local", updateLocalData );
			}
			
			setResult( RESULT_OK, resultIntent );
		}
		super.onBackPressed();
	}
	
	@Override
	public void onClick( View pView )
	{
		// Beautify, edit and share go through isFastDoubleClick; save, delete and play do not.
		switch ( pView.getId() )
		{
			case R.id.act_gallery_item_bottombar_ivBeautify: 
			case R.id.act_gallery_item_bottombar_LinearBeautifyClick: // 美化
				if ( !isFastDoubleClick( BUTTON_SMART_BEAUTY ) )
				{
					autoBeautyfy();
				}
				break;
			case R.id.act_gallery_item_bottombar_ivEdit:
			case R.id.act_gallery_item_bottombar_LinearEditClick: // 编辑
				if ( !isFastDoubleClick( BUTTON_PHOTO_EDITOR ) )
				{
					editPhoto();
				}
				break;
			case R.id.act_gallery_item_bottombar_ivShare:
			case R.id.act_gallery_item_bottombar_LinearShareClick: // 分享
				if ( !isFastDoubleClick( BUTTON_PHOTO_SHARE ) )
				{
					// Only plain videos use the video share panel; photos and delay shots use the
					// picture panel.
					if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO )
					{
						shareVideo();
					}
					else
					{
						sharePhoto();
					}
				}
				break;
			case R.id.act_gallery_item_bottombar_ivSave:
			case R.id.act_gallery_item_bottombar_LinearSaveClick: // 保存
				saveFile();
				break;
			case R.id.act_gallery_item_bottombar_ivDelete:
			case R.id.act_gallery_item_bottombar_LinearDeleteClick: // 删除
				showDelConfirDialog();
				break;
			case R.id.act_gallery_item_imgvi_playIcon: // 视频的播放按钮
				playVideo();
				break;
			case R.id.view_titlebar_txt_leftImgBtn:
				onBackPressed();
				break;
			case R.id.view_titlebar_rightImgBtn:
				onBackCameraPressed();
				break;
			default:
				break;
		}
	}
	
    private final int BUTTON_SMART_BEAUTY     = 1;
    private final int BUTTON_PHOTO_EDITOR     = 2;
    private final int BUTTON_PHOTO_SHARE      = 3;

	public boolean isFastDoubleClick( int pButtonID )
	{
		// A click counts as new when more than 1000 ms have passed since the last accepted click
		// of that button, or when the clock went backwards. Example: accepted at 10000 ms, clicked
		// again at 10600 ms gives a gap of 600, so it returns true and keeps the stored time,
		// which makes 11001 ms the first accepted moment. An unknown id leaves the gap at 0 and
		// returns true.
		long time = System.currentTimeMillis();
		long timeD = 0;
	    if ( pButtonID == BUTTON_SMART_BEAUTY )
	    {
	         timeD = time - smartBeautyClickTime;
	    }
	    else if ( pButtonID == BUTTON_PHOTO_EDITOR )
	    {
	         timeD = time - photoEditorClickTime;
	    }
	    else if ( pButtonID == BUTTON_PHOTO_SHARE )
	    {
	         timeD = time - photoShareClickTime;
	    }
	        
	    if ( timeD < 0 || timeD > 1000 )
	    {
	    	if ( pButtonID == BUTTON_SMART_BEAUTY )
	    	{
	    		smartBeautyClickTime = time;
	    	}
	    	else if ( pButtonID == BUTTON_PHOTO_EDITOR )
	    	{
	    		photoEditorClickTime = time;
	    	} 
	    	else if ( pButtonID == BUTTON_PHOTO_SHARE )
	    	{
	    		photoShareClickTime = time;
	    	} 
	    	return false;
	    }
	    else
	    {
	         return true;
	    }
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// The Weibo SSO handler sees every result first, so an authorization started by
		// shareToSina completes whatever the request code is.
		super.onActivityResult( requestCode, resultCode, data );
		// SSO 授权回调
		if ( mSsoHandler != null )
		{
			mSsoHandler.authorizeCallBack( requestCode, resultCode, data );
		}
		switch ( requestCode )
		{
			// 编辑图片返回
			case EDIT_PHOTO_REQUEST_CODE:
				// Editor and beauty results replace the photo path with the returned file, so
				// later edits and shares use the edited image, and updateLocalData tells the
				// caller to reload local data.
				if ( resultCode == RESULT_OK )
				{
					if ( data != null )
					{
						mPhotoPath = data.getStringExtra( "editor_path" );
						mPhotoFile = new File( mPhotoPath );
						updateLocalData = true;
						displayImageAndUpdateBtn();
					}
					
				}
				break;
			// QQ 分享返回
			case 10103:
				if ( resultCode == RESULT_OK )
				{
					// The result goes to the same listener that shareToQQ passes to the SDK.
					Tencent.handleResultData( data, mQQShareListener );
				}
				break;
			default:
				break;
		}
	}
	
	private void playVideo()
	{
		// 判断如果是连拍模式，则需要判断其是否已保存到本地
		if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY )
		{
			// A delay shot exists on the camera only as frames, so it can play only after
			// synthesis has saved it locally.
			if ( mVideoFile == null || !mVideoFile.exists() )
			{
				Toast.makeText( getApplicationContext(), getResources().getString( R.string.act_gallery_item_delay_video_unsaved ), Toast.LENGTH_SHORT )
						.show();
				return;
			}
		}
		Intent intent = new Intent( this, PlaybackVideoActivity.class );
		// The URL, local path (null when not saved), item, position and source are passed so the
		// player can stream or play the local file.
		intent.putExtra( "video_url", mDataUrl );
		intent.putExtra( "video_path", mVideoPath );
		intent.putExtra( "media_info", mMediaInfo );
		intent.putExtra( "media_pos", mMediaPos );
		intent.putExtra( "intent_key_intent_from", mIntentFrom );
		startActivity( intent );
	}
	
	private void editPhoto()
	{
		Intent intent = new Intent( this, PhotoEditorActivity.class );
		// The full photo is preferred and the thumbnail is used as a fallback; with neither
		// present a toast appears and no editor opens.
		if ( mPhotoFile != null && mPhotoFile.exists() )
		{
			intent.setData( Uri.fromFile( mPhotoFile ) );
		}
		else if ( mPhotoThumbFile != null
				&& mPhotoThumbFile.exists() )
		{
			intent.setData( Uri.fromFile( mPhotoThumbFile ) );
		}
		else
		{
			CommonUtils.showToast( getApplicationContext(), R.string.act_photo_edit_none_file );
			return;
		}
		startActivityForResult( intent, EDIT_PHOTO_REQUEST_CODE );
		overridePendingTransition( R.anim.base_activity_fade_in, R.anim.base_activity_fade_out );
	}
	
	
	private void saveFile()
	{
		if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO )
		{
			// Photos need the MD5 first. generateSaveFileName picks a name inside the directory,
			// and the download writes to that path.
			if ( mMediaInfo.isMediaWasFetchMd5() )
			{
				String fileDir = Constant.PHOTO_DOWNLOAD_DIR + File.separator;
				String saveFileName = CommonUtils.generateSaveFileName( fileDir, mMediaInfo.getMediaFileName(), mMediaInfo.getMediaType() );
				mPhotoPath = fileDir + saveFileName;
				downloadSrcFile( mDataUrl, mPhotoPath );
			}
			else
			{
				Logger.i( TAG, "No MD5" );
			}
		}
		else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY )
		{
			String fileDir = Constant.DELAY_VIDEO_DOWNLOAD_DIR + File.separator;
			String saveFileName = CommonUtils.generateSaveFileName( fileDir, mMediaInfo.getMediaFileName(), mMediaInfo.getMediaType() );
			mVideoPath = fileDir + saveFileName;
			// Delay shots are not one file: this starts the frame-by-frame download that ends in
			// synthesis.
			downloadDelayVideoFile( mMediaInfo, mVideoPath );
		}
		else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO )
		{
			String fileDir = Constant.VIDEO_DOWNLOAD_DIR + File.separator;
			String saveFileName = CommonUtils.generateSaveFileName( fileDir, mMediaInfo.getMediaFileName(), mMediaInfo.getMediaType() );
			mVideoPath = fileDir + saveFileName;
			// mVideoFile is set before the download starts so that the failure and cancel
			// callbacks can delete a partial file.
			mVideoFile = new File( mVideoPath );
			downloadVideoFile( mDataUrl, mVideoPath );
		}
	}
	
	// 退出下载
	private void cancelDownloadTask()
	{
		// The video download is cancelled whenever it supports cancelling; thumbnail and source
		// downloads are cancelled only while their downloading flag is set and they are not
		// already cancelled.
		if ( mDownloadVideoHttpHandler != null )
		{// 主文件正在下载，则退出下载
			if ( mDownloadVideoHttpHandler.supportCancel() )
			{
				mDownloadVideoHttpHandler.cancel();
			}
		}
		
		if ( mDownloadDelayVideoHttpHandler != null )
		{// A delay shot's frame is downloading: its cancel ends the chain, so no later frame is
			// fetched and no video is encoded. A finished download ignores the cancel.
			mDownloadDelayVideoHttpHandler.cancel();
		}
		
		if ( mDownloadThumbHttpHandler != null )
		{// 主文件正在下载，则退出下载
			if ( mIsPhotoThumbDownloading )
			{
				if ( mDownloadThumbHttpHandler.supportCancel() && ( !mDownloadThumbHttpHandler.isCancelled() ) )
				{
					mDownloadThumbHttpHandler.cancel();
				}
			}
		}
		
		if ( mDownloadSourceHttpHandler != null )
		{// 主文件正在下载，则退出下载
			if ( mIsPhotoSrcDownloading )
			{
				if ( mDownloadSourceHttpHandler.supportCancel() && ( !mDownloadSourceHttpHandler.isCancelled() ) )
				{
					mDownloadSourceHttpHandler.cancel();
				}
			}
		}
	}
	
	private void onBackCameraPressed()
	{
		// Stops any transfer before going to the main screen, for the same reason as
		// onBackPressed.
		cancelDownloadTask();

		// 返回主界面
		CommonUtils.toMainAct( this );
		
	}
	
	private Bitmap createVideoThumb( String pUrl )
	{
		return createVideoThumbnail( pUrl );
	}
	
	private Bitmap createLocalVideoThumb( String pUrl )
	{
		return createVideoLocalThumbnail( pUrl );
	}
	
	private class ThumbLoadTask extends AsyncTask< String, Void, Bitmap >
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Paging is locked while the frame is extracted, because the result goes into the
			// current page's views and reads mMediaInfo.
			mContentViewPager.setCanScroll( false );
			displayLoading( MediaInfo.TYPE_VIDEO, true );
			updateVideoMenuStatus( false, false );
		}

		@Override
		protected Bitmap doInBackground( String... params )
		{
			Bitmap result = createVideoThumb( params[ 0 ] );
			String saveFileName = mMediaInfo.getMediaKey();
			// The frame is saved under the media key in the thumbnail directory, the same path
			// initMedia checks, so the next visit decodes the cache instead.
			String saveThumbPath = Constant.THUMB_DOWNLOAD_DIR + File.separator + saveFileName;
			if ( result != null )
			{
				com.renvozo.smartcamera.photoeditor.BitmapUtils.saveBitmap( getApplicationContext(), result, saveThumbPath );
			}
			return result;
		}

		@Override
		protected void onPostExecute( Bitmap result )
		{
			super.onPostExecute( result );
			mContentViewPager.setCanScroll( true );
			displayLoading( MediaInfo.TYPE_VIDEO, false );
			// On success delete and share are enabled, and save only when the video is not stored
			// locally yet; on a null result the buttons stay disabled.
			if ( result != null )
			{
				mVideoThumbImgVi.setImageBitmap( result );
				if ( mVideoFile != null && mVideoFile.exists() )
				{
					updateVideoMenuStatus( false, true );	
				}
				else
				{
					updateVideoMenuStatus( true, true );
				}
				
			}
		}
	}
	
	private class LocalThumbLoadTask extends AsyncTask< String, Void, Bitmap >
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Used for phone videos and saved delay videos, whose frame comes from the local file;
			// the result is not cached.
			mContentViewPager.setCanScroll( false );
			updateVideoMenuStatus( false, false );
		}

		@Override
		protected Bitmap doInBackground( String... params )
		{
			return createLocalVideoThumb( params[ 0 ] );
		}

		@Override
		protected void onPostExecute( Bitmap result )
		{
			super.onPostExecute( result );
			mContentViewPager.setCanScroll( true );
			displayLoading( MediaInfo.TYPE_VIDEO, false );
			if ( result != null )
			{
				mVideoThumbImgVi.setImageBitmap( result );
				updateVideoMenuStatus( false, true );
			}
		}
	}

	// 用 FFmpeg 从视频地址取第一帧作为缩略图
	private Bitmap createVideoThumbnail( String url )
	{
		// An empty URL returns null without opening the retriever. The frame at time 0 is taken at
		// the nearest sync frame, an IllegalArgumentException leaves the result null, and the
		// retriever is released in every case.
		Bitmap bitmap = null;
		if( !TextUtils.isEmpty( url ) )
		{
			FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
			try
			{
				mmr.setDataSource( url );
				bitmap = mmr.getFrameAtTime( 0, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC );
			}
			catch ( IllegalArgumentException e )
			{
				e.printStackTrace();
			}
			finally
			{
				mmr.release();
			}
		}
		return bitmap;
	}
	
	// 从本地视频文件取一帧作为缩略图
	private Bitmap createVideoLocalThumbnail( String url )
	{
		// On ICE_CREAM_SANDWICH and later, the overload that takes a header map is used. Every
		// runtime error, including one from release, is swallowed, so callers get null instead of
		// an exception.
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
			{
				retriever.setDataSource( url, new HashMap< String, String >() );
			}
			else
			{
				retriever.setDataSource( url );
			}
			bitmap = retriever.getFrameAtTime();
		}
		catch ( IllegalArgumentException ex )
		{
		}
		catch ( RuntimeException ex )
		{
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch ( Exception ex )
			{
			}
		}
		return bitmap;
	}
	
	private void autoBeautyfy()
	{
		Intent intent = new Intent( this, SmartBeautyActivity.class );
		// Unlike editPhoto, the screen still opens when neither file exists, with no data set on
		// the intent.
		if ( mPhotoFile != null && mPhotoFile.exists() )
		{
			intent.setData( Uri.fromFile( mPhotoFile ) );
		}
		else if ( mPhotoThumbFile != null
				&& mPhotoThumbFile.exists() )
		{
			intent.setData( Uri.fromFile( mPhotoThumbFile ) );
		}
		startActivityForResult( intent, EDIT_PHOTO_REQUEST_CODE );
		overridePendingTransition( R.anim.base_activity_fade_in, R.anim.base_activity_fade_out );
	}
	
	
	private void typeShare( int pType )
	{
		// Runs only after the network poll in mHandler has seen a connection.
		switch ( pType )
		{
			case MSG_SHARE_TYPE_SINA:
				shareToSina();
				break;
			case MSG_SHARE_TYPE_WECHAT:
				prepareWXShare( false );
				break;
			case MSG_SHARE_TYPE_CIRCLE:
				prepareWXShare( true );
				break;
			case MSG_SHARE_TYPE_QQ_FRIEND:
				shareToQQ( false );
				break;
			case MSG_SHARE_TYPE_QZone:
				shareToQQ( true );
				break;
			case MSG_SHARE_TYPE_MEIPAI:
				shareToMeipai();
				break;
			default:
				break;
		}
	}
	
	
	private void downloadThumbFile( String photoUrl, final String photoPath, final int imageRotation )
	{
		HttpUtils httpUtils = new HttpUtils();
		
		// A thumbnail transfer still running for another item is cancelled so that only one writes
		// to the thumbnail fields.
		if ( mDownloadThumbHttpHandler != null )
		{
			mDownloadThumbHttpHandler.cancel();
		}
		try
		{
			mDownloadThumbHttpHandler = httpUtils.download( photoUrl, photoPath, true, false, new RequestCallBack< File >()
			{
				@Override
				public void onSuccess( ResponseInfo< File > responseInfo )
				{
					mIsPhotoThumbDownloading = false;
					mPhotoThumbFile = new File( photoPath );
					mIsDownloadThumbPhotoSuccess = true;
					if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO ) 
					{
						displayLoading( MediaInfo.TYPE_PHOTO, false );
					}
					else if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_VIDEO_DELAY )
					{
						displayLoading( MediaInfo.TYPE_VIDEO_DELAY, false );
					}
					
					// The camera's rotation is written into the thumbnail as EXIF before it is
					// displayed, so the image loader and the editor see the correct orientation.
					try
					{
						CommonUtils.writeExif( mPhotoThumbFile.getAbsolutePath(), imageRotation );
					}
					catch ( IOException e )
					{
						e.printStackTrace();
					}
					displayPhotoImage( mPhotoThumbFile.getAbsolutePath(), true );
					updatePhotoMenuStatus( true, true, true );
					mContentViewPager.setCanScroll( true );
				}

				@Override
				public void onFailure( HttpException error, String message )
				{
					mContentViewPager.setCanScroll( true );
					// 停止下载
					displayLoading( MediaInfo.TYPE_PHOTO, false );
					// A partial file is deleted only when this download has not succeeded, so a
					// completed thumbnail is never removed here.
					if ( mIsDownloadThumbPhotoSuccess == false )
					{
						mPhotoThumbFile = new File( photoPath );
						if ( mPhotoThumbFile.exists() )
						{
							mPhotoThumbFile.delete();
						}
					}
					// The failure toast is skipped when isSDCardUnmounted reports true.
					if ( !CommonUtils.isSDCardUnmounted( getApplicationContext() ) )
					{
						CommonUtils.showToast( getApplicationContext(), R.string.download_failed );
						return;
					}
				}

				@Override
				public void onLoading( long total, long current, boolean isUploading )
				{
					super.onLoading( total, current, isUploading );
					// Progress uses integer division; example: 512 of 2048 bytes gives 512 * 100 /
					// 2048 = 25, shown as "25%".
					String loadingPercent = String.valueOf( current * 100 / total ) + "%";
					mLoadingTxt.setText( String.format( getResources().getString( R.string.dialog_loading_percentage ), loadingPercent ) );
				}

				@Override
				public void onCancelled()
				{
					super.onCancelled();
					mContentViewPager.setCanScroll( true );
					if ( mIsDownloadThumbPhotoSuccess == false )
					{
						mPhotoThumbFile = new File( photoPath );
						if ( mPhotoThumbFile.exists() )
						{
							mPhotoThumbFile.delete();
						}
					}
				}

				@Override
				public void onStart()
				{
					super.onStart();
					// Paging is locked for the whole transfer and unlocked again on success,
					// failure and cancel.
					mContentViewPager.setCanScroll( false );
					mIsDownloadThumbPhotoSuccess = false;
					displayLoading( MediaInfo.TYPE_PHOTO, true );
					mIsPhotoThumbDownloading = true;
				}
			} );

		}
		catch ( IllegalArgumentException ex )
		{
			ex.printStackTrace();
		}

	}
	
	
	private void downloadSrcFile( String photoUrl, final String photoPath )
	{
		HttpUtils httpUtils = new HttpUtils();
		
		// A source download already running is cancelled before the new one takes the handler
		// field.
		if ( mDownloadSourceHttpHandler != null )
		{
			mDownloadSourceHttpHandler.cancel();
		}
		try
		{
			mDownloadSourceHttpHandler = httpUtils.download( photoUrl, photoPath, true, false, new RequestCallBack< File >()
			{
				@Override
				public void onSuccess( ResponseInfo< File > responseInfo )
				{
					mIsPhotoSrcDownloading = false;
					mPhotoFile = new File( photoPath );
					mIsDownloadSrcFileSuccess = true;
					Logger.i( TAG, "photoPath : " + photoPath );
					hideSavingDialog();
					displayPhotoImage( mPhotoFile.getAbsolutePath(), true );
					// Save stays disabled after success because the full photo now exists locally.
					updatePhotoMenuStatus( true, false, true );
					CommonUtils.notifyMediaScanner( getApplicationContext(), mPhotoFile );
					
					// The saved name is recorded in the item, the gallery list, the database and
					// the global map, so a later initMediaSourceData can resolve the file by name
					// or by key.
					mMediaInfo.setDownloaded( true );
					mMediaInfo.setMediaFileNameSaved( mPhotoFile.getName() );
					mGalleryDataHelper.updateMediaInfoData( mMediaInfo, mMediaPos );
					// 插入本地数据库
					DownloadManager.getInstance().insertMediaInfo( mMediaInfo, MediaInfo.TYPE_PHOTO, mPhotoFile.getName() );
					// 更新全局Map中的改变
					DownloadManager.getInstance().putMediaInfo( mMediaInfo );
				}
				
				@Override
				public void onFailure( HttpException error, String message )
				{
					hideSavingDialog();
					// After a failure the buttons return to the state they had before saving, with
					// save enabled again.
					updatePhotoMenuStatus( true, true, true );
					if ( mIsDownloadSrcFileSuccess == false )
					{
						mPhotoFile = new File( photoPath );
						if ( mPhotoFile.exists() )
						{
							mPhotoFile.delete();
						}
					}
					if ( !CommonUtils.isSDCardUnmounted( getApplicationContext() ) )
					{
						CommonUtils.showToast( getApplicationContext(), R.string.download_failed );
						return;
					}
				}

				@Override
				public void onLoading( long total, long current, boolean isUploading )
				{
					super.onLoading( total, current, isUploading );
					String loadingPercent = String.valueOf( current * 100 / total ) + "%";
					// Progress goes to the saving dialog instead of the page's loading text.
					mSaveDialogProgressTxt.setText( String.format( getResources().getString( R.string.dialog_saving_percentage ), loadingPercent ) );
				}

				@Override
				public void onCancelled()
				{
					super.onCancelled();
					if ( mIsDownloadSrcFileSuccess == false )
					{
						mPhotoFile = new File( photoPath );
						if (mPhotoFile.exists())
						{
							mPhotoFile.delete();
						}
						
					}
				}
				
				@Override
				public void onStart()
				{
					super.onStart();
					showSavingDialog();
					mIsPhotoSrcDownloading = true;
					mIsDownloadSrcFileSuccess = false;
					mSaveDialogProgressTxt.setText( String.format( getResources().getString( R.string.dialog_saving_percentage ), "0%" ) );
				}
			} );

		}
		catch ( IllegalArgumentException ex )
		{
			ex.printStackTrace();
		}

	}
	
	private void downloadVideoFile( String pVideoUrl, final String pVideoPath )
	{
		HttpUtils httpUtils = new HttpUtils();
		
		// A video download already running is cancelled before a new one starts.
		if ( mDownloadVideoHttpHandler != null )
		{
			mDownloadVideoHttpHandler.cancel();
		}
		try
		{
			mDownloadVideoHttpHandler = httpUtils.download( pVideoUrl, pVideoPath, true, false, new RequestCallBack< File >()
			{
				@Override
				public void onSuccess( ResponseInfo< File > responseInfo )
				{
					mIsDownloadVideoSuccess = true;
					mVideoFile = new File( pVideoPath );
					hideSavingDialog();
					updateVideoMenuStatus( false, true );
					CommonUtils.notifyMediaScanner( getApplicationContext(), mVideoFile );
					
					mMediaInfo.setDownloaded( true );
					mMediaInfo.setMediaFileNameSaved( mVideoFile.getName() );
					mGalleryDataHelper.updateMediaInfoData( mMediaInfo, mMediaPos );
					
					// 插入本地数据库
					DownloadManager.getInstance().insertMediaInfo( mMediaInfo, MediaInfo.TYPE_VIDEO, mVideoFile.getName() );
					// 更新全局Map中的改变
					DownloadManager.getInstance().putMediaInfo( mMediaInfo );
					// The play icon is hidden while the file downloads and shown again on success,
					// failure and cancel.
					mVideoPlayIconImgVi.setVisibility( View.VISIBLE );
				}
				
				@Override
				public void onFailure( HttpException error, String message )
				{
					hideSavingDialog();
					// mVideoFile already points at the target path set by saveFile, so the partial
					// file is removed.
					if ( mIsDownloadVideoSuccess == false )
					{
						if ( mVideoFile != null && mVideoFile.exists() )
						{
							mVideoFile.delete();
						}
					}
					if ( !CommonUtils.isSDCardUnmounted( getApplicationContext() ) )
					{
						CommonUtils.showToast( getApplicationContext(), R.string.download_failed );
					}
					mVideoPlayIconImgVi.setVisibility( View.VISIBLE );
				}

				@Override
				public void onCancelled()
				{
					super.onCancelled();
					if ( mIsDownloadVideoSuccess == false )
					{
						if ( mVideoFile != null && mVideoFile.exists() )
						{
							Logger.i( TAG, "Video file cancel so delete" );
							mVideoFile.delete();
						}
					}
					mVideoPlayIconImgVi.setVisibility( View.VISIBLE );
				}
				
				@Override
				public void onLoading( long total, long current, boolean isUploading )
				{
					super.onLoading( total, current, isUploading );
					String loadingPercent = String.valueOf( current * 100 / total ) + "%";
					mSaveDialogProgressTxt.setText( String.format( getResources().getString( R.string.dialog_saving_percentage ), loadingPercent ) );
				}

				@Override
				public void onStart()
				{
					super.onStart();
					mIsDownloadVideoSuccess = false;
					showSavingDialog();
					mVideoPlayIconImgVi.setVisibility( View.INVISIBLE );
				}
			} );

		}
		catch ( IllegalArgumentException ex )
		{
			ex.printStackTrace();
		}

	}
	
	/**
	 * State for saving a delay shot: the list of frames, the index of the next frame to fetch, the
	 * target video path, the temporary frame folder, the frame total and the local frame paths in
	 * download order.
	 */
	private ArrayList< MediaInfo.DelayPicInfo > mDelayPicInfos = null;
	
	private AtomicInteger mDownloadDelayPicsCount = new AtomicInteger();
	
	private String mTargetDelayVideoPath = "";
	
	private String mDelayFileDir = "";
	
	private int mDelayPicCount = 0;
	
	private ArrayList< String > mOriImagePaths = new ArrayList< String >();
	
	private void downloadDelayVideoFile( MediaInfo pDelayMediaInfo, final String pTargetVideoPath )
	{
		// The counter is reset so that downloadDelayPicFile starts at the first frame and shows
		// the saving dialog.
		mDownloadDelayPicsCount.set(0);
		mDelayPicInfos = pDelayMediaInfo.getDelayMediaList();
		Logger.i( TAG, "======mDelayPicInfos : " + mDelayPicInfos.size() );
		if ( pDelayMediaInfo == null || mDelayPicInfos == null )
		{
			mDelayPicCount = 0;
			mDelayPicInfos = null;
		}
		else
		{
			// 保存延时拍摄时文件的数量
			mDelayPicCount = mDelayPicInfos.size();
			
			// 清空原始视频帧的列表
			mOriImagePaths.clear();
			// 生成视频保存路径和存放视频帧图片的临时文件夹，并建立该文件夹
			mTargetDelayVideoPath = pTargetVideoPath;
			// Example: a target of ".../x.mp4" keeps its frames in ".../x.mp4.tmp" until synthesis
			// finishes or fails.
			mDelayFileDir = mTargetDelayVideoPath + ".tmp";
			mDelayVideoFolder = new File(mDelayFileDir);
			mDelayVideoFolder.mkdirs();
			// Holds the start time for now; downloadDelayPicFile replaces it with the elapsed
			// download time once every frame is present.
			downloadTime = System.currentTimeMillis(); 
			downloadDelayPicFile();
		}
	}
	
	
	private long downloadTime;


	/**
	 * Frame rate handed to the native recorder; the interval is one frame's duration, 1/30 of a
	 * second.
	 */
	private final int DELAY_VIDEO_FPS = 30;

	private final float DELAY_VIDEO_INTERVAL = 1.0f / DELAY_VIDEO_FPS;

	private class SynthetizeAsyncTask extends AsyncTask< String, Boolean, Boolean >
	{
		/**
		 * Updates mSynthetizeState on the main thread, encodes in the background, and reports the
		 * result back on the main thread.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// 开始回调
			onSynthetizeStart();
		}

		@Override
		protected Boolean doInBackground( String... params )
		{
			String pTargetVideoPath = params[ 0 ];
			beginTime = System.currentTimeMillis();
			boolean result = false;
			// A task cancelled before it started encoding returns false and goes to the failure
			// path.
			if ( !isCancelled() )
			{
				result = synthetizeVideo( pTargetVideoPath );
			}
			endTime = System.currentTimeMillis();
			return result;
		}

		@Override
		protected void onPostExecute( Boolean result )
		{
			super.onPostExecute( result );
			// Progress messages still queued are dropped so that none arrives after the result has
			// closed the dialog.
			mUpdateSynthetizeHandler.removeCallbacksAndMessages( null );
			if ( result )
			{
				onSynthetizeSuccess();
			}
			else
			{
				onSynthetizeFail();
			}

		}
	}

	private boolean synthetizeVideo( String pTargetVideoPath )
	{
		// The first frame fixes the video size, and every later frame is resized to it before it
		// is recorded. Each bitmap is recycled right after recording, so about one frame is in
		// memory at a time. Example: with 90 frames, frame 45 sends arg1 = 45 and arg2 = 90, which
		// shows 50%. An empty list returns false without starting the recorder.
		if ( mOriImagePaths != null && mOriImagePaths.size() > 0 )
		{
			// 依次读入每一帧的原始图片，取第一个图为例，得到画面宽和高后开始视频录制，最后将每一张图片缩放后进行合成。
			Bitmap[] bitmaps = new Bitmap[ mOriImagePaths.size() ];
			bitmaps[ 0 ] = BitmapUtils.loadBitmapFromSDcard( mOriImagePaths.get( 0 ) );
			int width = bitmaps[ 0 ].getWidth();
			int height = bitmaps[ 0 ].getHeight();
			
			Logger.i( TAG, "width : " + width + " , height : " + height );
			mMakePhotoMvJNI.recorderStart( width, height, DELAY_VIDEO_FPS, pTargetVideoPath );
			int imageCount = mOriImagePaths.size();
			for ( int i = 0; i < imageCount; ++i )
			{
				// 第一张已在上面读入
				if ( i != 0 )
				{
					bitmaps[ i ] = BitmapUtils.loadBitmapFromSDcard( mOriImagePaths.get( i ) );
				}
				bitmaps[i] = BitmapUtils.resizeBitmap( bitmaps[i], width, height, true );
				mMakePhotoMvJNI.Recoding( bitmaps[ i ], 1 );
				Message message = new Message();
				// 更新进度，第一帧的时候显示1
				message.arg1 = i + 1;
				message.arg2 = imageCount;
				mUpdateSynthetizeHandler.sendMessage( message );
				bitmaps[ i ].recycle();
				bitmaps[i] = null;
			}
			// The result of recorderFinish decides between the success and failure callbacks.
			return mMakePhotoMvJNI.recorderFinish();
		}
		return false;
	}

	public void onSynthetizeSuccess()
	{
		// The temporary frames are removed before the item is recorded as saved, so only the
		// finished video remains.
		hideSavingDialog();
		deleteDelayVideoTempDir();
		mSynthetizeState = SYNTHETIZE_END;

		// 更新界面UI
		mVideoFile = new File( mTargetDelayVideoPath );
		if ( mVideoFile != null && mVideoFile.exists() )
		{
			updateVideoMenuStatus( false, true );
			CommonUtils.notifyMediaScanner( getApplicationContext(), mVideoFile );

			mMediaInfo.setDownloaded( true );
			mMediaInfo.setMediaFileNameSaved( mVideoFile.getName() );
			mGalleryDataHelper.updateMediaInfoData( mMediaInfo, mMediaPos );
			// 插入本地数据库
			DownloadManager.getInstance().insertMediaInfo( mMediaInfo, MediaInfo.TYPE_VIDEO, mVideoFile.getName() );
			// 更新全局Map中的改变
			DownloadManager.getInstance().putMediaInfo( mMediaInfo );
		}
		// Shows how long the frames took to download and how long the video took to encode, in
		// milliseconds.
		Toast.makeText( getApplicationContext(), "下载时间：" + downloadTime + "ms" + "  合成时间：" + ( endTime - beginTime ) + "ms", Toast.LENGTH_SHORT ).show();
	}

	public void onSynthetizeFail()
	{
		// The partial output video is deleted along with the frames, so no unfinished file is left
		// behind.
		hideSavingDialog();
		deleteDelayVideoTempDir();
		deleteDelayVideoFile( mTargetDelayVideoPath );
		mSynthetizeState = SYNTHETIZE_END;
		Toast.makeText( getApplicationContext(), getResources().getString( R.string.act_gallery_item_delay_video_synthetize_fail ), Toast.LENGTH_SHORT ).show();
	}

	/**
	 * Synthesis states: idle, set back again when the saving dialog closes; started, set in
	 * onPreExecute; and ended, set by either result callback.
	 */
	private final int SYNTHETIZE_NORMAL = -1;

	private final int SYNTHETIZE_START = 0;

	private final int SYNTHETIZE_END = 1;

	private int mSynthetizeState = SYNTHETIZE_NORMAL;

	private SynthetizeAsyncTask mSynthetizeAsyncTask = null;

	private MakePhotoMvJNI mMakePhotoMvJNI = new MakePhotoMvJNI();

	public void onSynthetizeStart()
	{
		mSynthetizeState = SYNTHETIZE_START;
	}

	private Handler mUpdateSynthetizeHandler = new Handler()
	{
		// dispatchMessage is overridden instead of handleMessage, so every message counts as
		// progress whatever its "what" code; it is ignored when the saving dialog is not showing.
		@Override
		public void dispatchMessage( Message msg )
		{
			if ( mSaveDialog != null && mSaveDialog.isShowing() )
			{
				// 进行百分比更新
				int current = msg.arg1;
				int total = msg.arg2;
				// Example: arg1 = 45 and arg2 = 90 give 45 * 100 / 90 = 50, shown as "50%".
				int progressValue = current * 100 / total;
				String loadingPercent = String.valueOf( progressValue ) + "%";
				mSaveDialogProgressTxt.setText( String.format( getResources().getString( R.string.dialog_synthetizing_percentage ),
						loadingPercent ) );
			}
		}
	};

	// 依次下载每一帧图片，全部下载完成后开始合成视频
	private void downloadDelayPicFile()
	{
		// 当第一次进入的时候需要弹出Dialog
		if ( mDownloadDelayPicsCount.get() == 0 )
		{
			// Only the first call opens the dialog; later calls reuse the one already showing.
			showSavingDialog();
		}
		// Each successful frame increments the counter and calls this method again, so frames
		// download one after another. Example with 3 frames: calls at counts 0, 1 and 2 download
		// frames, and the call at count 3 starts synthesis.
		if ( mDelayPicInfos != null && mDelayPicInfos.size() == mDownloadDelayPicsCount.get() )
		{
			// 如果已经下载完毕了，则开始合成视频操作
			downloadTime = System.currentTimeMillis() - downloadTime;
			// Screen size is read only if it has not been filled yet.
			if ( mScreenHeight == 0 && mScreenWidth == 0 )
			{
				initScreenParams( this );
			}
			mSynthetizeAsyncTask = new SynthetizeAsyncTask();
			mSynthetizeAsyncTask.execute( mTargetDelayVideoPath );
		}
		else
		{
			HttpUtils httpUtils = new HttpUtils();
			if ( mDownloadDelayVideoHttpHandler != null )
			{
				// A previous frame transfer that has not succeeded is cancelled before the next
				// one takes the handler field.
				if ( !mIsDownloadDelayVideoSuccess )
				{
					mDownloadDelayVideoHttpHandler.cancel();
				}
			}
			final int downloadPicsCount = mDownloadDelayPicsCount.get();
			MediaInfo.DelayPicInfo pInfo = mDelayPicInfos.get( downloadPicsCount );
			if ( pInfo != null )
			{
				String pVideoUrl = pInfo.mediaUrl;
				// Each frame goes into the temporary folder as its file name plus ".tmp".
				final String pVideoPath = mDelayFileDir + File.separator + pInfo.fileName + ".tmp";
				Logger.i( TAG, "======pVideoUrl : " + pVideoUrl + " , pVideoPath : " + pVideoPath );
				try
				{
					mDownloadDelayVideoHttpHandler = httpUtils.download( pVideoUrl, pVideoPath, true, false, new RequestCallBack< File >()
					{
						@Override
						public void onSuccess( ResponseInfo< File > responseInfo )
						{
							// A rotation of 1 is left unwritten; any other value is stored as EXIF
							// so that synthesis loads each frame upright.
							if ( networkBitmapRoration != 1 )
							{
								try
								{
									CommonUtils.writeExif( pVideoPath, networkBitmapRoration );
								}
								catch ( IOException e )
								{
									e.printStackTrace();
								}
							}
							
							mIsDownloadDelayVideoSuccess = true;
							// The path is appended before the counter advances, so the order of
							// mOriImagePaths matches the frame list when synthetizeVideo reads it.
							mOriImagePaths.add( pVideoPath );
							mDownloadDelayPicsCount.incrementAndGet();

							downloadDelayPicFile();
						}

						@Override
						public void onFailure( HttpException error, String message )
						{
							hideSavingDialog();
							// A failed frame removes the whole temporary folder, including frames
							// that already arrived, so a new save starts from scratch.
							if ( mIsDownloadDelayVideoSuccess == false )
							{
								if ( mDelayVideoFolder != null && mDelayVideoFolder.exists() )
								{
									deleteDelayVideoTempDir();
								}
							}
							if ( !CommonUtils.isSDCardUnmounted( getApplicationContext() ) )
							{
								CommonUtils.showToast( getApplicationContext(), R.string.download_failed );
							}
						}

						@Override
						public void onCancelled()
						{
							super.onCancelled();
							if ( mIsDownloadDelayVideoSuccess == false )
							{
								if ( mDelayVideoFolder != null && mDelayVideoFolder.exists() )
								{
									Logger.i( TAG, "Video file cancel so delete" );
									deleteDelayVideoTempDir();
								}
							}
						}
						
						@Override
						public void onLoading( long total, long current, boolean isUploading )
						{
							super.onLoading( total, current, isUploading );
							// 此处需要根据偏移进行更新
							float perSize = 100.0f / mDelayPicCount;
							float basicSize = downloadPicsCount * 100.0f / mDelayPicCount;
							// Overall progress counts finished frames plus the fraction of the
							// current one. Example: 4 frames, 1 done, halfway through the second:
							// 25 * 0.5 + 25 = 37.5, truncated to 37%. A zero value is shown only
							// for the first frame, so the text does not drop back to 0%.
							int progressValue = (int) ( current * perSize / total + basicSize );
							//防止刚开始的0%的跳动
							if (progressValue != 0 || downloadPicsCount == 0 )
							{
								
								String loadingPercent = String.valueOf( progressValue ) + "%";
								mSaveDialogProgressTxt.setText( String.format( getResources().getString( R.string.dialog_saving_percentage ),
										loadingPercent ) );
							}
						}
						
						@Override
						public void onStart()
						{
							super.onStart();
							mIsDownloadDelayVideoSuccess = false;
						}
					} );
				}
				catch ( IllegalArgumentException ex )
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	private void deleteDelayVideoTempDir()
	{
		// Files are deleted before the folder, since File.delete does not remove a non-empty
		// directory.
		if (mDelayVideoFolder != null && mDelayVideoFolder.exists())
		{
			File[] files = mDelayVideoFolder.listFiles();
			for ( File file : files )
			{
				file.delete();
			}
			mDelayVideoFolder.delete();
		}
	}
	
	private void deleteDelayVideoFile(String filePath)
	{
		// An empty path and a missing file are both ignored.
		if (!TextUtils.isEmpty( filePath ) )
		{
			File delayVideoFile = new File(filePath);
			if ( delayVideoFile != null && delayVideoFile.exists() )
			{
				delayVideoFile.delete();
			}
		}
	}
	
	private void showSavingDialog()
	{
		// A new content view and progress text are inflated on every call, while the dialog itself
		// is created only when none exists.
		mSaveDialogView = View.inflate( this, R.layout.dialog_saving, null );
		mSaveDialogProgressTxt = (TextView) mSaveDialogView.findViewById( R.id.dialog_saving_txt_msgHint );
		if ( mSaveDialog == null )
		{
			mSaveDialog = new Dialog( this, R.style.Dialog );
			mSaveDialog.addContentView( mSaveDialogView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
			mSaveDialog.setContentView( mSaveDialogView );
		}
		mSaveDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss( DialogInterface dialog )
			{
				// Any dismissal, including the programmatic one after success, runs
				// cancelDownloadTask. That call only acts on downloads still running.
				cancelDownloadTask();
				// Any dismissal, including the ones hideSavingDialog makes after success or
				// failure, resets the synthesis state and clears the field, so the next save
				// builds a fresh dialog.
				mSynthetizeState = SYNTHETIZE_NORMAL;
				mSaveDialog = null;
			}
		} );
		mSaveDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				// A user cancel, such as the back key, also stops synthesis and deletes mPhotoFile
				// if it exists, on top of what the dismiss listener does.
				cancelDownloadTask();
				if ( mSynthetizeAsyncTask != null )
				{
					mSynthetizeAsyncTask.cancel( true );
				}
				mSynthetizeState = SYNTHETIZE_NORMAL;
				if ( mPhotoFile != null && mPhotoFile.exists() )
				{
					mPhotoFile.delete();
				}
			}
		} );
		mSaveDialog.setCancelable( true );
		mSaveDialog.setCanceledOnTouchOutside( false );
		mSaveDialog.show();
	}
	
	private void hideSavingDialog()
	{
		// Dismissing triggers the dismiss listener above, which also nulls the field and runs
		// cancelDownloadTask.
		if ( ( mSaveDialog != null ) && ( mSaveDialog.isShowing() ) )
		{
			mSaveDialog.dismiss();
			mSaveDialog = null;
		}
	}
	
	private void shareVideo()
	{
		// The panel is inflated on every call and shown full screen at the bottom; tapping the dim
		// background outside the buttons closes it.
		mVideoPopWinLayout = View.inflate( this, R.layout.view_share_panel_video, null );
		mShareViewMeipai = mVideoPopWinLayout.findViewById( R.id.view_share_panel_video_meipai );
		mShareImgViMeipai = (ImageView) mVideoPopWinLayout.findViewById( R.id.view_share_panel_video_imgvi_meipai );
		
		mShareViewVideoMore = mVideoPopWinLayout.findViewById( R.id.view_share_panel_video_more );
		mShareImgViVideoMore = (ImageView) mVideoPopWinLayout.findViewById( R.id.view_share_panel_video_imgvi_more );
		
		mShareImgViMeipai.setOnClickListener( mVideoShareClickListener );
		mShareImgViVideoMore.setOnClickListener( mVideoShareClickListener );
		mShareViewMeipai.setOnClickListener( mVideoShareClickListener );
		mShareViewVideoMore.setOnClickListener( mVideoShareClickListener );
		
		mPopWin = new PopupWindow( mVideoPopWinLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT );
		mVideoPopWinLayout.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				hidePopwin();
			}
			
		} );
		mPopWin.setOutsideTouchable( true );
		mPopWin.setBackgroundDrawable( getResources().getDrawable( R.drawable.popwin_darker_transparent_bg_color ) );
		mPopWin.setFocusable( true );
		mPopWin.setAnimationStyle( R.style.PopWinAnimation_top );
		mPopWin.showAtLocation( mRootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0 );
	}
	
	private void hidePopwin()
	{
		if ( mPopWin != null && mPopWin.isShowing() )
		{
			mPopWin.dismiss();
		}
	}
	
	private View.OnClickListener mVideoShareClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View pView )
		{
			switch ( pView.getId() )
			{
				// Meipai sharing first goes through switchNetwork, which waits for a connection
				// before calling shareToMeipai.
				case R.id.view_share_panel_video_meipai:
				case R.id.view_share_panel_video_imgvi_meipai:
					hidePopwin();
					switchNetwork( MSG_SHARE_TYPE_MEIPAI );
					break;
				case R.id.view_share_panel_video_more:
				case R.id.view_share_panel_video_imgvi_more:
					new Thread( new Runnable()
					{
						@Override
						public void run()
						{
							mWifiConnectionUtil.disconnectWifi();
						}
					} ).start();
					showShareDialog( mVideoFile.getAbsolutePath(), 0 );
					break;
				default:
					break;
			}
			hidePopwin();
		}
	};
	
	private void shareToMeipai()
	{
		// Only paths ending in "3gp" or "mp4", compared in lower case, are accepted; anything else
		// shows a toast instead of sending.
		if ( mVideoPath.toLowerCase().endsWith( "3gp" ) || mVideoPath.toLowerCase().endsWith( "mp4" ) )
		{
			// 初始化一个 IMeipiaAPI 实例
			IMeipaiAPI meipaiapi = MeipaiAPIFactory.createMeipaiApi( this, "YOUR_MEIPAI_APP_KEY" );
			
			// 先判断当前安装的美拍版本支持的 API 版本
			if ( !meipaiapi.isMeipaiAppSupportAPI() )
			{
				CommonUtils.showToast( getApplicationContext(), R.string.share_meipai_api_not_support );
			}
			else
			{
				MeipaiMessage message = new MeipaiMessage();
				// 初始化待操作的视频
				MeipaiVideoObject videoObject = new MeipaiVideoObject();
				// 设置待操作视频的本地路徑
				videoObject.videoPath = mVideoPath;
				// 在消息中设置视频的参数
				message.setMediaObject( videoObject );
				
				MeipaiSendMessageRequest request = new MeipaiSendMessageRequest();
				request.setMessage( message );
				// The current time in milliseconds serves as the transaction id of the request.
				request.setTransaction( String.valueOf( System.currentTimeMillis() ) );
				request.setScene( 0 );
				
				meipaiapi.setIErrorCallbackInterface( new IErrrorCallback()
				{
					@Override
					public void errorCall( String error )
					{
						CommonUtils.showToast( getApplicationContext(), error );
					}
				} );
				
				// 发送 request
				meipaiapi.sendRequest( this, request );
			}
		}
		else
		{
			CommonUtils.showToast( getApplicationContext(), R.string.share_meipai_not_support_mime_type );
		}
	}
	
	private void sharePhoto()
	{
		// Builds the photo panel the same way as shareVideo, with every icon and its surrounding
		// view wired to one listener.
		mPicPopWinLayout = View.inflate( this, R.layout.view_share_panel_pic, null );
		mShareImgViSina = (ImageView) mPicPopWinLayout.findViewById( R.id.view_share_panel_imgvi_sina );
		mShareViewSina = mPicPopWinLayout.findViewById( R.id.view_share_panel_pic_sina );
		mShareImgViWechatfriend = (ImageView) mPicPopWinLayout.findViewById( R.id.view_share_panel_imgvi_wechat_friend );
		mShareViewWechatfriend = mPicPopWinLayout.findViewById( R.id.view_share_panel_pic_friend );
		mShareImgViWechatCircle = (ImageView) mPicPopWinLayout.findViewById( R.id.view_share_panel_imgvi_wechat_circle );
		mShareViewWechatCircle = mPicPopWinLayout.findViewById( R.id.view_share_panel_pic_wechat_circle );
		mShareImgViQQfriend = (ImageView) mPicPopWinLayout.findViewById( R.id.view_share_panel_imgvi_qq_friend );
		mShareViewQQfriend = mPicPopWinLayout.findViewById( R.id.view_share_panel_pic_qq_friend );
		mShareImgViQQZone = (ImageView) mPicPopWinLayout.findViewById( R.id.view_share_panel_imgvi_qq_zone );
		mShareViewQQZone = mPicPopWinLayout.findViewById( R.id.view_share_panel_pic_qq_zone );
		mShareImgViPicMore = (ImageView) mPicPopWinLayout.findViewById( R.id.view_share_panel_imgvi_more );
		mShareViewPicMore = mPicPopWinLayout.findViewById( R.id.view_share_panel_pic_more );
		mShareImgViSina.setOnClickListener( mShareClickListener );
		mShareImgViWechatfriend.setOnClickListener( mShareClickListener );
		mShareImgViWechatCircle.setOnClickListener( mShareClickListener );
		mShareImgViQQfriend.setOnClickListener( mShareClickListener );
		mShareImgViQQZone.setOnClickListener( mShareClickListener );
		mShareImgViPicMore.setOnClickListener( mShareClickListener );
		mShareViewSina.setOnClickListener( mShareClickListener );
		mShareViewWechatfriend.setOnClickListener( mShareClickListener );
		mShareViewWechatCircle.setOnClickListener( mShareClickListener );
		mShareViewQQfriend.setOnClickListener( mShareClickListener );
		mShareViewQQZone.setOnClickListener( mShareClickListener );
		mShareViewPicMore.setOnClickListener( mShareClickListener );
		
		mPopWin = new PopupWindow( mPicPopWinLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT );
		mPicPopWinLayout.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				hidePopwin();
			}
			
		} );
		mPopWin.setOutsideTouchable( true );
		mPopWin.setBackgroundDrawable( getResources().getDrawable( R.drawable.popwin_darker_transparent_bg_color ) );
		mPopWin.setFocusable( true );
		mPopWin.setAnimationStyle( R.style.PopWinAnimation_top );
		mPopWin.showAtLocation( mRootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0 );
	}
	
	private View.OnClickListener mShareClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View pView )
		{
			switch ( pView.getId() )
			{
				
				case R.id.view_share_panel_pic_sina:
				case R.id.view_share_panel_imgvi_sina:
					hidePopwin();
					switchNetwork( MSG_SHARE_TYPE_SINA );
					break;
				case R.id.view_share_panel_pic_friend:
				case R.id.view_share_panel_imgvi_wechat_friend:
					hidePopwin();
					switchNetwork( MSG_SHARE_TYPE_WECHAT );
					break;
				case R.id.view_share_panel_pic_wechat_circle:
				case R.id.view_share_panel_imgvi_wechat_circle:
					hidePopwin();
					
					// Timeline sharing needs a WeChat client whose reported API level is at least
					// TIMELINE_SUPPORTED_VERSION; older clients get a toast.
					int wxSdkVersion = mWXShareAPI.getWXAppSupportAPI();
					if ( wxSdkVersion < TIMELINE_SUPPORTED_VERSION )
					{
						CommonUtils.showToast( getApplicationContext(), R.string.share_to_wecircle_not_support );
					}
					else
					{
						switchNetwork( MSG_SHARE_TYPE_CIRCLE );
					}
					break;
				case R.id.view_share_panel_pic_qq_friend:
				case R.id.view_share_panel_imgvi_qq_friend:
					hidePopwin();
					switchNetwork( MSG_SHARE_TYPE_QQ_FRIEND );
					break;
				case R.id.view_share_panel_pic_qq_zone:
				case R.id.view_share_panel_imgvi_qq_zone:
					hidePopwin();
					switchNetwork( MSG_SHARE_TYPE_QZone );
					break;
				case R.id.view_share_panel_pic_more:
				case R.id.view_share_panel_imgvi_more:
					// The "more" option skips the network wait and opens the system share list
					// directly.
					systemSharePic();
					break;
				default:
					break;
			}
			hidePopwin();
		}
	};
	
	private void switchNetwork( int pType )
	{
		// The counter is reset so that a new share gets the full 20 checks. Pending checks are
		// removed before the first one is sent, so only one polling chain runs, carrying the share
		// type in arg1.
		mNetSwitchCheckCount = 0;
		showLoadingDialog( R.string.network_switching );
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				mWifiConnectionUtil.disconnectWifi();
			}
		} ).start();
		Message msg = mHandler.obtainMessage( MSG_NET_WORK_SWITCH_CHECK );
		msg.arg1 = pType;
		mHandler.removeMessages( MSG_NET_WORK_SWITCH_CHECK );
		mHandler.sendMessage( msg );
	}
	
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			Bitmap bmp;
			switch ( msg.what )
			{
				case MSG_WXFRIEND_SHARE:
					// The decoded bitmap arrives in obj from a worker thread, so the SDK calls
					// below run on the main thread.
					bmp = (Bitmap) msg.obj;
					shareToWechat( bmp, false );
					break;
				case MSG_WXCIRCLE_SHARE:
					bmp = (Bitmap) msg.obj;
					shareToWechat( bmp, true );
					break;
				case MSG_SINA_SHARE:
					bmp = (Bitmap) msg.obj;
					shareImageToSina( bmp );
					break;
				case MSG_NET_WORK_SWITCH_CHECK:
					// 网络未连上时每300ms再检查一次，最多20次
					if ( CommonUtils.isNetConnected( getApplicationContext() ) )
					{
						hideLoadingDialog();
						typeShare( msg.arg1 );
						break;
					}
					mNetSwitchCheckCount++ ;
					// The first check runs at once and each later one waits 300 ms, so giving up
					// at the 20th check takes about 19 * 300 = 5700 ms.
					if ( mNetSwitchCheckCount >= 20 )
					{
						mNetSwitchCheckCount = 0;
						hideLoadingDialog();
						CommonUtils.showToast( getApplicationContext(), R.string.network_unusable );
						break;
					}
					mHandler.removeMessages( MSG_NET_WORK_SWITCH_CHECK );
					Message message = mHandler.obtainMessage( MSG_NET_WORK_SWITCH_CHECK );
					// The share type is copied into the next message so that the chain can still
					// dispatch it once a connection appears.
					message.arg1 = msg.arg1;
					mHandler.removeMessages( MSG_NET_WORK_SWITCH_CHECK );
					mHandler.sendMessageDelayed( message, 300l );
					break;
				default:
					break;
			}
		}
	};
	
	private void prepareSinaShare()
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				// The photo is decoded off the main thread and posted back to mHandler as an
				// MSG_SINA_SHARE message.
				Bitmap bmp = CommonUtils.getBitmapFromFile( new File( mPhotoPath ), 1500 );
				Message sinaMsg = mHandler.obtainMessage();
				sinaMsg.obj = bmp;
				sinaMsg.what = MSG_SINA_SHARE;
				mHandler.sendMessage( sinaMsg );
			}
		} ).start();
	}
	
	private void shareToSina()
	{
		// A stored, still valid token shares right away; otherwise SSO authorization starts, its
		// result reaches the handler through onActivityResult, and SinaAuthListener then shares.
		mAccessToken = AccessTokenKeeper
					  .readAccessToken( getApplicationContext() );
		mAuthInfo = new AuthInfo( this, "YOUR_SINA_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"" );
		if ( mAccessToken != null && mAccessToken.isSessionValid() )
		{
			Log.v( TAG, " mAccessToken is null or isSession not Valid" );
			prepareSinaShare();
		}
		else
		{
			mSsoHandler = new SsoHandler( GalleryItemActivity.this,
						 mAuthInfo );
			mSsoHandler.authorize( new SinaAuthListener() );
		}
	}
	
	/***
	 * 新浪微博分享
	 */
	private void shareImageToSina( Bitmap pBmp )
	{
		if ( pBmp != null )
		{
			Log.v( TAG, " shareImageToSina pBmp width:" + pBmp.getWidth() + "; height:" + pBmp.getHeight() + "; " );
		}
		// The request carries the decoded bitmap, the auth info and the current token, and
		// SinaShareAuthListener receives the share-time callbacks.
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息
		ImageObject imageObject = new ImageObject();
		imageObject.setImageObject( pBmp );
		weiboMessage.imageObject = imageObject;
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest(); // 初始化从第三方到微博的消息请求
		request.transaction = String.valueOf( System.currentTimeMillis() );
		request.multiMessage = weiboMessage;
		mWeiboShareAPI
		  .sendRequest( GalleryItemActivity.this, request, mAuthInfo, mAccessToken.getToken(), new SinaShareAuthListener() );
	}
	
	/**
	 * 分享图片到微信朋友圈或者好友
	 */
	private void shareToWechat( Bitmap pBmp, boolean pIsCircle )
	{
		if ( pBmp != null )
		{
			Log.v( TAG, " shareToWechat pBmp width:" + pBmp.getWidth() + "; height:" + pBmp.getHeight() + "; " + "isCircle:" + pIsCircle );
		}
		WXImageObject imgObj = new WXImageObject();
		// The full image goes by file path, and the decoded bitmap is used only for the 100x100
		// preview. It is recycled right after scaling, so it must not be used afterwards.
		imgObj.setImagePath( mPhotoPath );
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		// 缩略图缩放为100x100
		Bitmap thumbBmp = Bitmap.createScaledBitmap( pBmp, 100, 100, true );
		pBmp.recycle();
		msg.thumbData = CommonUtils.bmpToByteArray( thumbBmp, true );
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = CommonUtils.buildTransaction( "img" );
		req.message = msg;
		// The flag picks the timeline scene for circle shares and the chat session scene for
		// friend shares.
		req.scene = pIsCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mWXShareAPI.sendReq( req );
	}
	
	private void prepareWXShare( final boolean pIsCircle )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				// Same off-thread decode as prepareSinaShare; the message code tells mHandler
				// which WeChat scene to use.
				Bitmap bmp = CommonUtils.getBitmapFromFile( new File( mPhotoPath ), 1500 );
				Message wxMsg = mHandler.obtainMessage();
				wxMsg.obj = bmp;
				wxMsg.what = pIsCircle ? MSG_WXCIRCLE_SHARE : MSG_WXFRIEND_SHARE;
				mHandler.sendMessage( wxMsg );
			}
		} ).start();
	}
	
	private void shareToQQ( boolean pIsQZone )
	{
		// The bundle sends only the local image path and the app name; the cflag value is the only
		// difference between a Qzone share and a friend share.
		Bundle params = new Bundle();
		// 纯图片分享
		params.putString( "imageLocalUrl", mPhotoPath );
		params.putString( "appName", getString( R.string.app_name ) );
		params.putInt( "req_type", 5 );
		
		if ( pIsQZone )
		{
			params.putInt( "cflag", 1 );
		}
		else
		{
			params.putInt( "cflag", 2 );
		}
		doShareToQQ( params );
	}
	
	private void doShareToQQ( final Bundle params )
	{
		// Posting to mHandler makes the SDK call run on the main thread whatever thread called
		// this method.
		mHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				mTencentShare.shareToQQ( GalleryItemActivity.this, params, mQQShareListener );
			}
		} );
	}
	
	IUiListener mQQShareListener = new IUiListener()
	{
		// Each SDK outcome is reported with a toast only; no state changes.
		@Override
		public void onCancel()
		{
			Log.v( TAG, " mQQShareListener onCancel" );
			CommonUtils.showToast( getApplicationContext(), R.string.share_errcode_cancel );
		}
		
		@Override
		public void onComplete( Object response )
		{
			Log.v( TAG, " mQQShareListener onComplete" );
			CommonUtils.showToast( getApplicationContext(), R.string.share_errcode_success );
		}
		
		@Override
		public void onError( UiError e )
		{
			Log.v( TAG, " mQQShareListener onError:" + e.errorMessage );
			CommonUtils.showToast( getApplicationContext(), R.string.share_errcode_failed );
		}
	};
	
	private void systemSharePic()
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				mWifiConnectionUtil.disconnectWifi();
			}
		} ).start();
		
		// The full photo is preferred and the thumbnail is used as a fallback; with neither
		// present nothing is shown.
		if ( mPhotoFile != null && mPhotoFile.exists() )
		{
			showShareDialog( mPhotoFile.getAbsolutePath(), 1 );
		}
		else if ( mPhotoThumbFile != null && mPhotoThumbFile.exists() )
		{
			showShareDialog( mPhotoThumbFile.getAbsolutePath(), 1 );
		}
		
	}
	
	private void showShareDialog( final String filePath, int pType )
	{
		View contentView = View.inflate( getApplicationContext(), R.layout.dialog_share, null );
		GridView shareListView = (GridView) contentView.findViewById( R.id.dialog_share_gridview );
		mAppInfos = ShareMediaHelper.getInstance().getShareAppList( this, pType == 1 ? "image/*" : "video/*" );
		mShareAppAdapter = new ShareAppAdapter( this, mAppInfos );
		shareListView.setAdapter( mShareAppAdapter );
		shareListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
			{
				// Builds an explicit ACTION_SEND aimed at the chosen app, with the MIME type taken
				// from the file path and the file URI as the stream; the dialog closes before the
				// app starts.
				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				ShareAppInfo appInfo = mAppInfos.get( position );
				shareIntent.setComponent( new ComponentName( appInfo.mPackageName, appInfo.mAppLauncherClassName ) );
				shareIntent.setType( MimeTypeUtils.getMimeType( filePath ) );
				shareIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File( filePath ) ) );
				shareIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				mShareDialog.dismiss();
				startActivity( shareIntent );
			}
		} );
		Button cancelBtn = (Button) contentView.findViewById( R.id.dialog_share_negativeBtn );
		cancelBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if ( mShareDialog != null && mShareDialog.isShowing() )
				{
					mShareDialog.dismiss();
					mShareDialog = null;
				}
			}
		} );
		// While a dialog is still open it is reused; its dismiss listener clears the field so the
		// next call builds a new one.
		if ( mShareDialog == null )
		{
			mShareDialog = new Dialog( this, R.style.Dialog );
			mShareDialog.addContentView( contentView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
			mShareDialog.setContentView( contentView );
			mShareDialog.setCanceledOnTouchOutside( true );
			mShareDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss( DialogInterface dialog )
				{
					mShareDialog = null;
				}
			} );
		}
		mShareDialog.show();
	}
	
	private void showDelConfirDialog()
	{
		if ( mDelConfirDialog == null )
		{
			// The message is chosen by type only when the dialog is built; confirming dismisses it
			// and starts deleteMediaFile.
			int msgResId = mMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO ? R.string.del_confirm_msg_hint_photo : R.string.del_confirm_msg_hint_video;
			
			mDelConfirDialog = new CustomDialog.Builder( this )
					.setMessageWithoutTitle( msgResId )
					.setNegativeButton( R.string.dialog_cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							dialog.dismiss();
						}
					} )
					.setPositiveButton( R.string.dialog_confirm, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							dialog.dismiss();
							deleteMediaFile();
						}
					} ).create();
		}
		mDelConfirDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss( DialogInterface dialog )
			{
				mDelConfirDialog = null;
			}
		} );
		mDelConfirDialog.setCanceledOnTouchOutside( true );
		mDelConfirDialog.show();
	}
	
	private void deleteMediaFile()
	{
		// 区分是从本机过来还是从图库过来
		if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_CAMERA )
		{
			// For camera items the file is removed on the camera first, any transfer for the item
			// is cancelled, and the listener removes the local entry once the camera confirms.
			if ( !mIsFileDeleting )
			{
				mIsFileDeleting = true;
				showDelDialog();
				// 取消下载
				cancelDownloadTask();
				// 开始删除
				delFileSequent();
			}
		}
		else
		{
			// Phone items are deleted locally at once, without asking the camera.
			deleteListFile( null, null );
		}
	}
	
	private void showDelDialog()
	{
		// A fresh view is inflated on every call, and the dialog is created only if none exists.
		mDelDialogView = View.inflate( this, R.layout.dialog_gallery_media_delhint, null );
		if ( mDelDialog == null )
		{
			mDelDialog = new Dialog( this, R.style.Dialog );
			mDelDialog.addContentView( mDelDialogView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
			mDelDialog.setContentView( mDelDialogView );
		}
		mDelDialog.setCancelable( true );
		mDelDialog.setCanceledOnTouchOutside( false );
		mDelDialog.show();
	}
	
	private void delFileSequent()
	{
		// The listener is built once and reused, so its retry counter keeps counting across the
		// retries it triggers itself.
		if ( mDelMediaRequestListener == null )
		{
			mDelMediaRequestListener = new DelMediaRequestListener( mMediaInfo.getMediaKey(), mMediaInfo.getMediaFileNameSaved() );
		}

		mCameraController.removeMediaItem( mMediaInfo.getMediaUrl(), mDelMediaRequestListener );
		
	}
	
	private void hideDelDialog()
	{
		if ( ( mDelDialog != null ) && ( mDelDialog.isShowing() ) )
		{
			mDelDialog.dismiss();
			mDelDialog = null;
		}
	}
	
	private void deleteListFile( String pFileThumbName, String pFileSaveName )
	{
		// 删除外置卡和数据库里的数据
		if ( mIntentFrom != GalleryDataHelper.SOURCE_FROM_CAMERA )
		{
			// For phone items the file is deleted, its database key removed and the media scanner
			// told, so other gallery apps stop listing it.
			if ( mMediaInfo.getMediaType() == MediaInfo.TYPE_PHOTO )
			{
				if ( mPhotoFile != null && mPhotoFile.exists() )
				{
					String path = mPhotoFile.getAbsolutePath();
					mPhotoFile.delete();
					DownloadManager.getInstance( getApplicationContext() ).removeKey( mMediaInfo.getMediaKey() );
					CommonUtils.notifyMediaScanDeleteFile( getApplicationContext(), path );
				}
			}
			else
			{
				if ( mVideoFile != null && mVideoFile.exists() )
				{
					String path = mVideoFile.getAbsolutePath();
					mVideoFile.delete();
					DownloadManager.getInstance( getApplicationContext() ).removeKey( mMediaInfo.getMediaKey() );
					CommonUtils.notifyMediaScanDeleteFile( getApplicationContext(), path );
				}
			}
		}
		// 删除图库数据项
		if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_CAMERA )
		{
			// Camera and phone items live in separate helper lists, so each source removes its
			// entry from its own list.
			mGalleryDataHelper.removeItem( mMediaPos );
		}
		else
		{
			mGalleryDataHelper.removeItemAtLocalList( mMediaPos );
		}
		// 跳转回页面以及通知列表删除当前项和更新本地目录数据
		Intent intent = new Intent();
		// The caller is told to delete the entry; when a phone item was edited before, the deal
		// type becomes "update" so the local directory is reloaded instead.
		intent.putExtra( "intent_key_media_deal_type", "intent_media_deal_type_delete" );
		if ( mIntentFrom == GalleryDataHelper.SOURCE_FROM_PHONE && updateLocalData )
		{
			intent.putExtra( "intent_key_media_deal_type", "intent_media_deal_type_update" );
			intent.putExtra( "intent_key_media_update_local", updateLocalData );
		}
		setResult( RESULT_OK, intent );
		finishActivity();	
	}
	
	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		// The new intent replaces the current one, so later getIntent calls, including the result
		// in onBackPressed, see it; each share SDK that exists then reads any response it carries.
		setIntent( intent );
		if ( mWXShareAPI != null )
		{
			mWXShareAPI.handleIntent( intent, this );
		}
		if ( mWeiboShareAPI != null )
		{
			mWeiboShareAPI.handleWeiboResponse( intent, this );
		}
		if ( mMeipaiShareAPI != null )
		{
			mMeipaiShareAPI.handleIntent( intent, mMeipaiAPIEventHandler );
		}
	}
	
	@Override
	public void onReq( BaseReq req )
	{
		// Type 4 is handled as a WeChat request to show a message, and its description is
		// displayed as a toast; other requests are ignored.
		switch ( req.getType() )
		{
			// 微信请求显示消息
			case 4:
			{
				ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
				CommonUtils.showToast( getApplicationContext(), showReq.message.description );
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void onResp( BaseResp resp )
	{
		int result;
		
		// Known WeChat codes map to a success, cancel or denied message, and any other code shows
		// the unknown message.
		switch ( resp.errCode )
		{
			case BaseResp.ErrCode.ERR_OK:
				result = R.string.share_errcode_success;
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = R.string.share_errcode_cancel;
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = R.string.share_errcode_deny;
				break;
			default:
				result = R.string.share_errcode_unknown;
				break;
		}
		
		CommonUtils.showToast( getApplicationContext(), result );
	}
	
	// 新浪微博分享回调
	@Override
	public void onResponse( com.sina.weibo.sdk.api.share.BaseResponse baseResp )
	{
		// Codes other than these three show nothing.
		switch ( baseResp.errCode )
		{
			case com.sina.weibo.sdk.constant.WBConstants.ErrorCode.ERR_OK:
				CommonUtils.showToast( getApplicationContext(), R.string.share_errcode_success );
				break;
			case com.sina.weibo.sdk.constant.WBConstants.ErrorCode.ERR_CANCEL:
				CommonUtils.showToast( getApplicationContext(), R.string.share_errcode_cancel );
				break;
			case com.sina.weibo.sdk.constant.WBConstants.ErrorCode.ERR_FAIL:
				CommonUtils.showToast( getApplicationContext(), R.string.share_errcode_failed );
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean hasTitleBar()
	{
		// Tells the base class to build the title bar that setTitleBarTitle and the title buttons
		// rely on.
		return true;
	}
	
	@Override
	protected boolean isDealBackgroundWhenOnResume()
	{
		return false;
	}
	
	@Override
	protected boolean isDealBackgroundWhenOnPause()
	{
		return false;
	}
	
	@Override
	protected boolean needDealCameraDied()
	{
		// Only camera items ask the base class to react when the camera connection is lost.
		return mCurrentFromNetwork;
	}
	
	@Override
	protected boolean needDealCodeBlock()
	{
		// The base class calls this hook; any running download is stopped before it returns false.
		cancelDownloadTask();
		return false;
	}
	
	public class MediaItemAdapter extends PagerAdapter
	{
		/**
		 * Pages are plain views, so the page object and its view are the same instance.
		 */
		@Override
		public boolean isViewFromObject( View view, Object object )
		{
			return view == object;
		}

		@Override
		public int getCount()
		{
			// The count is read from the helper on every call, so notifyDataSetChanged reflects
			// items added or removed elsewhere; a null list counts as empty.
			List< MediaInfo > dataList = GalleryDataHelper.getInstance( GalleryItemActivity.this ).getMediaDataList( mIntentFrom );
			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public void destroyItem( ViewGroup container, int position, Object object )
		{
			View containView = (View) object;
			// 主要是针对大图进行回收处理
			PhotoView photoThumb = (PhotoView) containView.findViewById( R.id.act_gallery_item_photoviewImgVi );
			if ( photoThumb != null )
			{
				Drawable drawable = photoThumb.getDrawable();
				if ( drawable != null && drawable instanceof BitmapDrawable )
				{
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if ( bitmap != null && !bitmap.isRecycled() )
					{
						bitmap.recycle();
					}
				}
			}
			// 回收视频缩略图
			ImageView videoThumb = (ImageView) containView.findViewById( R.id.act_gallery_item_imgvi_videoThumb );
			if ( videoThumb != null )
			{
				Drawable drawable = videoThumb.getDrawable();
				if ( drawable != null && drawable instanceof BitmapDrawable )
				{
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if ( bitmap != null && !bitmap.isRecycled() )
					{
						bitmap.recycle();
					}
				}
			}
			container.removeView( containView );
		}

		@Override
		public Object instantiateItem( ViewGroup container, int position )
		{
			View pageItem = View.inflate( getApplicationContext(), R.layout.pageritem_gallery_media, null );

			// The position tag is how refreshView finds the current page with findViewWithTag.
			pageItem.setTag( String.valueOf( position ) );
			container.addView( pageItem );

			// Only the first page created after an adapter is set triggers refreshView; page
			// changes after that go through switchObj.
			if ( !mIsViewPageInit )
			{
				mIsViewPageInit = true;
				refreshView();
			}

			return pageItem;
		}

	}
	
	/**
	 * Weibo authorization state: the token is loaded or parsed by the share paths, and the SSO
	 * handler stays set so onActivityResult can finish authorization.
	 */
	private Oauth2AccessToken mAccessToken;
	private AuthInfo mAuthInfo;
	private SsoHandler mSsoHandler;
	
	private Tencent mTencentShare;
	private MeipaiApiImpl mMeipaiShareAPI;
	private IMeipaiAPIEventHandler mMeipaiAPIEventHandler = new IMeipaiAPIEventHandler()
	{
		@Override
		public void onResponse( BaseResponse response )
		{
			String responseMsg = "";
			// Known Meipai codes map to a message; any other code leaves the text empty, and the
			// toast is still shown.
			switch ( response.errCode )
			{
				case 0:
					Log.d( TAG, "meipai onResponse ERR_OK" + response.errStr );
					responseMsg = getString( R.string.share_errcode_success );
					break;
				case -2:
					Log.d( TAG, "meipai onResponse ERR_USER_CANCEL" + response.errStr );
					responseMsg = getString( R.string.share_errcode_cancel );
					break;
				case -3:
					Log.d( TAG, "meipai onResponse ERR_SENT_FAILED" + response.errStr );
					responseMsg = getString( R.string.share_errcode_failed );
					break;
				case -4:
					Log.d( TAG, "meipai onResponse ERR_AUTH_DENIED" + response.errStr );
					responseMsg = getString( R.string.share_errcode_auth_deny );
					break;
				case -5:
					Log.d( TAG, "meipai onResponse ERR_UNSUPPORT" + response.errStr );
					responseMsg = getString( R.string.share_errcode_unsupport );
					break;
				default:
					break;
			}
			CommonUtils.showToast( getApplicationContext(), responseMsg );
		}
	};
	
	private class DelDelayVideoMediaRequestListener implements CameraController.CameraRequestListener
	{
		/**
		 * Works like DelMediaRequestListener but on success only closes the dialog and clears the
		 * deleting flag, without removing the entry locally.
		 */
		private int mDelTryCount = 3;
		private String mFileThumbName;
		private String mFileSaveName;
		
		public DelDelayVideoMediaRequestListener( String pFileThumbName, String pFileSaveName )
		{
			mFileThumbName = pFileThumbName;
			mFileSaveName = pFileSaveName;
		}
		
		@Override
		public void OnRequestFinish( int error, int statusCode, Object data )
		{
			if ( error == 0 && statusCode == 200 && data != null )
			{
				int returnCode = (Integer) data;
				if ( returnCode == 0 )
				{
					hideDelDialog();
					mIsFileDeleting = false;
				}
				else if ( returnCode == -1 )
				{
					mDelTryCount-- ;
					if ( mDelTryCount > 0 )
					{
						delFileSequent();
					}
					else
					{
						CommonUtils.showToast( getApplicationContext(), R.string.delete_faild );
						hideDelDialog();
						mIsFileDeleting = false;
					}
				}
			}
			else
			{
				CommonUtils.showToast( getApplicationContext(), R.string.delete_faild );
				hideDelDialog();
				mIsFileDeleting = false;
			}
		}
	}
	
	private class DelMediaRequestListener implements CameraController.CameraRequestListener
	{
		/**
		 * A reply with code 0 removes the local entry and finishes. Code -1 decrements the counter
		 * and retries while it stays above zero, so the camera gets at most three requests in all.
		 * A failed request shows a toast and ends at once.
		 */
		private int mDelTryCount = 3;
		private String mFileThumbName;
		private String mFileSaveName;
		
		public DelMediaRequestListener( String pFileThumbName, String pFileSaveName )
		{
			mFileThumbName = pFileThumbName;
			mFileSaveName = pFileSaveName;
		}
		
		@Override
		public void OnRequestFinish( int error, int statusCode, Object data )
		{
			if ( error == 0 && statusCode == 200 && data != null )
			{
				int returnCode = (Integer) data;
				Logger.i( TAG, "delete item returnCode : " + returnCode );
				if ( returnCode == 0 )
				{
					// The local entry is removed only after the camera confirms, so a failed
					// camera delete leaves the list unchanged.
					deleteListFile( mFileThumbName, mFileSaveName );
					hideDelDialog();
					mIsFileDeleting = false;
				}
				else if ( returnCode == -1 )
				{
					mDelTryCount-- ;
					if ( mDelTryCount > 0 )
					{
						delFileSequent();
					}
					else
					{
						CommonUtils.showToast( getApplicationContext(), R.string.delete_faild );
						hideDelDialog();
						mIsFileDeleting = false;
					}
				}
			}
			else
			{
				CommonUtils.showToast( getApplicationContext(), R.string.delete_faild );
				hideDelDialog();
				mIsFileDeleting = false;
			}
		}
	}

	private void fetchImageRotation(String photoUrl)
	{
		// The rotation is reset to 1 before each fetch so that a failed request downloads the
		// thumbnail with the default value.
		networkBitmapRoration = 1;
		if ( !TextUtils.isEmpty( photoUrl ) && photoUrl.endsWith( "?act=scr" ) 
				&& photoUrl.startsWith( CameraController.MEIGO_HOST ) )
		{
			String host = CameraController.MEIGO_HOST;
			// Example: the URL MEIGO_HOST + "p/1.jpg?act=scr" becomes the request path "p/1.jpg",
			// which is the item's media URL; URLs without the host prefix or the suffix fetch
			// nothing.
			int startPos = photoUrl.indexOf( host ) + host.length();
			int endPos = photoUrl.indexOf( "?act=scr" );
			if (endPos != 0)
			{
				String requestUrl = photoUrl.substring( startPos, endPos );
				Logger.i( TAG, "requestUrl : " + requestUrl );
				CameraController.getSharedCameraController().fetchMediaExifInfo( requestUrl, new CameraController.CameraRequestListener()
				{
					
					@Override
					public void OnRequestFinish( int error, int statusCode, Object data )
					{
						Logger.i( TAG, "request networkBitmapRoration : " + data );
						if ( error == 0 && statusCode == 200 && data != null )
						{
							String strRotation = (String) data;
							// Whether or not the rotation arrived, the thumbnail download starts
							// afterwards, with the fetched value or the default 1.
							networkBitmapRoration = Integer.parseInt( strRotation );
						}
						else
						{
							Log.i( TAG, "fetch exif data is fail" );
							Toast.makeText( getApplicationContext(), "旋转信息未取到", Toast.LENGTH_SHORT ).show();
						}
						
						// 请求到旋转角度后开始加载图片
						downloadThumbFile( mThumbUrl, mThumbPath, networkBitmapRoration );
					}
				} );
			}
			else
			{
				Logger.i( TAG, "requestUrl : " + photoUrl );
			}
		}
	}
	
	private class SinaAuthListener implements WeiboAuthListener
	{
		/**
		 * Handles the SSO result started in shareToSina: a valid token is stored and sharing
		 * resumes after 500 ms; an invalid one only shows a toast.
		 */
		@Override
		public void onCancel()
		{
			Log.v( TAG, " SinaAuthListener onCancel" );
			CommonUtils.showToast( getApplicationContext(), R.string.share_weibosdk_toast_auth_canceled );
		}
		
		@Override
		public void onComplete( Bundle pBundle )
		{
			Log.v( TAG, " SinaAuthListener onComplete" );
			mAccessToken = Oauth2AccessToken.parseAccessToken( pBundle );
			if ( mAccessToken.isSessionValid() )
			{
				AccessTokenKeeper.writeAccessToken( GalleryItemActivity.this, mAccessToken );
				CommonUtils.showToast( getApplicationContext(), R.string.share_weibosdk_toast_auth_success );
				mHandler.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						prepareSinaShare();
					}
				}, 500l );
			}
			else
			{
				CommonUtils.showToast( getApplicationContext(), R.string.share_weibosdk_toast_auth_failed );
			}
		}
		
		@Override
		public void onWeiboException( WeiboException exception )
		{
			Log.v( TAG, " SinaAuthListener onWeiboException" + exception.getMessage() );
			CommonUtils.showToast( getApplicationContext(), exception.getMessage() );
		}
	}
	
	private class SinaShareAuthListener implements WeiboAuthListener
	{
		/**
		 * Callbacks for the share request itself; on completion the token returned with the share
		 * is parsed and stored for the next share.
		 */
		@Override
		public void onCancel()
		{
			Log.v( TAG, " SinaShareAuthListener onCancel" );
			CommonUtils.showToast( getApplicationContext(), R.string.share_errcode_cancel );
		}
		
		@Override
		public void onComplete( Bundle pBundle )
		{
			Log.v( TAG, " SinaShareAuthListener onComplete" );
			CommonUtils.showToast( getApplicationContext(), R.string.share_errcode_success );
			mAccessToken = Oauth2AccessToken.parseAccessToken( pBundle );
			AccessTokenKeeper.writeAccessToken( GalleryItemActivity.this, mAccessToken );
		}
		
		@Override
		public void onWeiboException( WeiboException exception )
		{
			Log.v( TAG, "SinaShareAuthListener onWeiboException:" + exception.getMessage() );
			CommonUtils.showToast( getApplicationContext(), R.string.share_errcode_failed );
		}
	}
	
}
