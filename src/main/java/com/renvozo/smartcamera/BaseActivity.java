/*
 * Base class for the app's screens. On creation it takes the Wi‑Fi helper, camera controller,
 * Wi‑Fi connection and background manager from their static getters, configures the global image
 * loader with three display option sets, prepares the loading-dialog view and registers on the
 * EventBus; onDestroy unregisters. Subclasses answer four abstract questions that steer lifecycle
 * work: whether onResume sends the camera-reconnect message, whether onStop sends the other
 * reconnect message, and whether a CameraExceptionEvent cancels requests, closes the session and
 * alerts. setContentView binds the optional title bar before calling the subclass's initView, so
 * initView can use those views.
 */
package com.renvozo.smartcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.data.WifiConnection;
import com.renvozo.smartcamera.data.helper.BackgroundManager;
import com.renvozo.smartcamera.eventbus.event.CameraExceptionEvent;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.renvozo.smartcamera.httplib.HttpError;
import com.renvozo.smartcamera.utils.ContextUtils;
import com.renvozo.smartcamera.utils.Logger;
import com.renvozo.smartcamera.utils.WifiConnectionUtil;
import com.renvozo.smartcamera.widget.CustomSingleBtnDialog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";

    /**
     * Static, so one value is shared by every subclass instance; in this class it is only ever
     * cleared, by the loading dialog's dismiss listener.
     */
    protected static AtomicBoolean mIsContinueConnect = new AtomicBoolean(false);

    /**
     * Starts true; this class sets it false when the loading dialog is dismissed and when the
     * error dialog's OK button is pressed.
     */
    protected static AtomicBoolean mNeedReconnect = new AtomicBoolean(true);

    //是否正在从后台搜索的任务
    protected static AtomicBoolean mConnectingWifiTask = new AtomicBoolean(false);
    /**with title*/
    public ImageButton mBackImgBtn;
    private TextView mTitleBarTitleTxt;
    public ImageButton mTitleBarRightImgBtn;
    public TextView mTitleBarRightTxt;
    public TextView mTitleBarLeftTxt;

    private Dialog mLoadingDialog;
    private View mLoadingDialogView;
    private TextView mLoadingDialogTitleTxt;
    protected WifiConnectionUtil mWifiConnectionUtil = null;
    protected CameraController mCameraController = null;
    protected WifiConnection mWifiConnection = null;
    protected ImageLoader mImageLoader = null;
    protected BackgroundManager mBackgroundManager = null;
    protected CustomSingleBtnDialog mSdcardDialog;

    /**------------display options redefine------------*/
    protected DisplayImageOptions mDisplayImageOptions = null;
    protected DisplayImageOptions mDisplayGalleryImageOptions = null;//default gallery option
    protected DisplayImageOptions mDisplayCaptureImageOptions = null;

    /**
     * Built during construction, so it posts to the looper of the thread that created the
     * activity.
     */
    public Handler mHandler = new Handler();

    /**
     * True from onPause until the next onResume; starts false. Error dialogs are skipped while it
     * is true.
     */
    private boolean mBaseActivityPause;

    protected CustomSingleBtnDialog mAlertDialog;

    /**
     * Non-null only while a message dialog is up; its dismiss listener clears it, which is how
     * showMsgCofirmDialog tells whether one is showing.
     */
    private CustomSingleBtnDialog mMsgDialog;

    /**
     * Returning true makes onEventMainThread react to a CameraExceptionEvent; false ignores the
     * event apart from logging.
     */
    protected abstract boolean needDealCameraDied();

    /**
     * Called only for its side effects before the camera session is closed; its return value is
     * not read.
     */
    protected abstract boolean needDealCodeBlock();

    /**
     * True makes every onResume ask the background manager to send the reconnect-camera message.
     */
    protected abstract boolean isDealBackgroundWhenOnResume();

    /**
     * Read in onStop, not onPause: true makes every onStop send the other reconnect message.
     */
    protected abstract boolean isDealBackgroundWhenOnPause();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so the helpers fetched below can rely on the application context.
        ContextUtils.setApplicationContext(getApplicationContext());
        mWifiConnectionUtil = WifiConnectionUtil.getInstance(getApplicationContext());
        mCameraController = CameraController.getSharedCameraController();
        mWifiConnection = WifiConnection.getInstance();

        // The disk cache below writes into this folder with no size limit.
        File cacheFolder = this.getApplicationContext().getCacheDir();

        mImageLoader = ImageLoader.getInstance();
        // No placeholder images here. RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888,
        // so a 1000×1000 bitmap takes about 2 MB rather than 4 MB.
        mDisplayGalleryImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        // Placeholder shown both while loading and on failure; also set as the loader's default
        // options below.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_default_media)
                .showImageOnFail(R.drawable.ic_default_media)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        // Unlike the default set, no loading placeholder, only the failure image.
        mDisplayCaptureImageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_default_media)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        // Memory cache limit 8 × 1024 × 1024 = 8,388,608 bytes; two worker threads at priority
        // NORM_PRIORITY − 2 = 3, taking tasks in FIFO order.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(2)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCache(new LruMemoryCache(8 * 1024 * 1024))
                .discCache(new UnlimitedDiskCache(cacheFolder))
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .defaultDisplayImageOptions(mDisplayImageOptions)
                .writeDebugLogs()
                .build();
        // Runs on every activity creation; Universal Image Loader keeps its first configuration
        // and only logs a warning on later init calls.
        mImageLoader.init(configuration);

        mBackgroundManager = BackgroundManager.getInstance();
        mBackgroundManager.initContext(getApplicationContext());
        mBackgroundManager.initWifiConnectionUtil(mWifiConnectionUtil);
        initLoadingView();

        // Paired with the unregister in onDestroy; EventBus calls onEventMainThread on the main
        // thread by name.
        EventBus.getDefault().register(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Without a title bar these fields stay null; setTitleBarTitle checks for that, the public
        // buttons are left null for subclasses to handle.
        if (hasTitleBar()) {
            mBackImgBtn = (ImageButton) findViewById(R.id.view_titlebar_txt_leftImgBtn);
            mTitleBarTitleTxt = (TextView) findViewById(R.id.view_titlebar_txt_title);
            mTitleBarRightImgBtn = (ImageButton) findViewById(R.id.view_titlebar_rightImgBtn);
            mTitleBarRightTxt = (TextView) findViewById(R.id.view_titlebar_rightTxt);
            mTitleBarLeftTxt = (TextView) findViewById(R.id.view_titlebar_txt_leftTxt);
            mBackImgBtn.setOnClickListener(mBackClickListener);
        }
        // Called after the layout is set, so subclass lookups find their views; it runs again on
        // every setContentView call.
        initView();
    }

    public abstract void initView();

    public abstract boolean hasTitleBar();

    /**
     * Shows nothing if a message dialog is already up, even when the new message differs; the next
     * call after dismissal builds a fresh dialog.
     */
    public void showMsgCofirmDialog(int pMsgId) {
        if (mMsgDialog == null) {
            CustomSingleBtnDialog.Builder builder = new CustomSingleBtnDialog.Builder(this);
            builder.setNoTitle();
            builder.setMessage(pMsgId);
            mMsgDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            mMsgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field lets the next showMsgCofirmDialog call build a new
                    // dialog.
                    mMsgDialog = null;
                }
            });
            mMsgDialog.setCancelable(true);
            mMsgDialog.show();
        }
    }

    /**
     * Inflates a fresh view each time, so a rebuilt loading dialog never reuses a view from a
     * dismissed one.
     */
    private void initLoadingView() {
        mLoadingDialogView = View.inflate(this, R.layout.dialog_common_loading, null);
        mLoadingDialogTitleTxt = (TextView) mLoadingDialogView
                .findViewById(R.id.dialog_common_loading_txtTitle);
    }

    /**
     * 显示请等待对话框
     */
    public void showLoadingDialog(String pTitle) {
        // The view is inflated again only for a new dialog; a dialog still up keeps its view, so
        // the new title shows on it.
        if (mLoadingDialog == null) {
            initLoadingView();
        }
        mLoadingDialogTitleTxt.setText(pTitle);
        loadingDialogShow();
    }

    /**
     * Same as the String version, taking a string resource id for the title.
     */
    public void showLoadingDialog(int pTitle) {
        if (mLoadingDialog == null) {
            initLoadingView();
        }
        mLoadingDialogTitleTxt.setText(pTitle);
        loadingDialogShow();
    }

    public void setTitleBarTitle(String pString) {
        if (mTitleBarTitleTxt != null) {
            mTitleBarTitleTxt.setText(pString);
        }
    }

    public void setTitleBarTitle(int pStrId) {
        if (mTitleBarTitleTxt != null) {
            mTitleBarTitleTxt.setText(pStrId);
        }
    }

    /**
     * Builds the dialog only when none exists and reuses it until it is dismissed, so repeated
     * show calls just update the title.
     */
    private void loadingDialogShow() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new Dialog(this, R.style.Dialog);
            mLoadingDialog.addContentView(mLoadingDialogView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mLoadingDialog.setContentView(mLoadingDialogView);
            // Touches outside do not close it, but it stays cancelable, so the back key still
            // dismisses it and runs the listener below.
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal, by hideLoadingDialog or by the back key, clears the three
                    // shared flags and drops the dialog so the next show starts from a new view.
                    mIsContinueConnect.set(false);
                    mConnectingWifiTask.set(false);
                    mNeedReconnect.set(false);
                    mLoadingDialog = null;
                }
            });
        }
        mLoadingDialog.show();
    }

    /**
     * 隐藏过度对话框
     */
    public void hideLoadingDialog() {
        // Skipped while the activity is finishing; the shared flags are then not cleared by this
        // path.
        if (mLoadingDialog != null && mLoadingDialog.isShowing() && !isFinishing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * 过度对话框是否显示
     */
    public boolean isLoadingDialogShow() {
        return mLoadingDialog != null && mLoadingDialog.isShowing();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every startActivity through this class, including the one in the error dialog, gets the
        // fade transition.
        overridePendingTransition(R.anim.base_activity_fade_in, R.anim.base_activity_fade_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back presses and finishActivity use the same back transition pair.
        overridePendingTransition(R.anim.base_activity_back_fade_in, R.anim.base_activity_back_fade_out);
    }

    public void finishActivity() {
        finish();
        overridePendingTransition(R.anim.base_activity_back_fade_in, R.anim.base_activity_back_fade_out);
    }

    public CameraController getController() {
        return mCameraController;
    }

    /**
     * Title-bar back button closes the screen with the back animation rather than the default one.
     */
    private View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishActivity();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the reconnect check so dialogs are allowed again once the activity is in
        // front.
        mBaseActivityPause = false;
        if (isDealBackgroundWhenOnResume()) {
            Logger.w(TAG, "isDealBackgroundWhenOnResume : -------onStart");
            mBackgroundManager.sendReconnectCameraMessage();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isDealBackgroundWhenOnPause()) {
            Logger.w(TAG, "isDealBackgroundWhenOnPause : -------onStart");
            // Sent from onStop, so it fires only once the activity is no longer visible.
            mBackgroundManager.sendReconnectOtherMessage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBaseActivityPause = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    //    ***********************************EVENTBUS BEGIN*********************************

    public void onEventMainThread(CameraExceptionEvent event) {
        // Logs the code for every event, even when the subclass chooses not to handle it.
        Logger.i(TAG, "event : " + event.mErrorExceptionCode);
        if (needDealCameraDied()) {
            needDealCodeBlock();
            // Outstanding requests are cancelled before the session is closed.
            if (mCameraController != null) {
                mCameraController.cancelAllRequest();
                mCameraController.closeSession(null);
            }
            // Only a foreground activity alerts; a paused one just closes the session.
            if (!mBaseActivityPause) {
                AlertErrorDialog(HttpError.NO_ROUTE_TO_HOST, 0);
            }
        }
    }
//    *********************************EVENTBUS END***********************************

    /**
     * 弹出错误提示
     */
    protected void AlertErrorDialog(int error, int statusCode) {
        // A paused activity shows nothing, and the alert is not queued for later.
        if (!mBaseActivityPause) {// no frontground
            // Any earlier error dialog is closed so only the newest one stays on screen.
            if (mAlertDialog != null)
                mAlertDialog.dismiss();
            if (error != 0)
                Log.d(TAG, "alert error>>" + HttpError.getMsg(error));
            CustomSingleBtnDialog.Builder builder = new CustomSingleBtnDialog.Builder(this);
            builder.setNoTitle();
            // A nonzero error picks its message from HttpError; otherwise the status code decides:
            // 409 gives the camera-occupied text, 200 and any other code the request-failed text.
            // Example: error 0, status 409 shows the occupied message.
            if (error != 0) {
                builder.setMessage(HttpError.getMsgResId(error));
            } else {
                switch (statusCode) {
                    case 200:
                        builder.setMessage(R.string.home_alert_msg_request_failed);
                        break;
                    case 409:
                        builder.setMessage(R.string.dialog_msg_camera_is_occupied);
                        break;
                    default:
                        builder.setMessage(R.string.home_alert_msg_request_failed);
                        break;
                }
            }
            // OK stops reconnecting, returns to HomeActivity with CLEAR_TOP, which removes
            // activities above an existing HomeActivity in the task, and finishes this one.
            mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mNeedReconnect.set(false);
                            Intent intent = new Intent(BaseActivity.this, HomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }).create();
            // Not cancelable, so the back key cannot skip the return to the home screen.
            mAlertDialog.setCancelable(false);
            mAlertDialog.show();
        }
    }

    /**
     * Also skipped while paused and replaces any earlier SD-card dialog; a message is set only
     * when error is nonzero.
     */
    protected void AlertSdcardErrorDialog(int error, int statusCode) {
        if (!mBaseActivityPause) {// no frontground
            if (mSdcardDialog != null)
                mSdcardDialog.dismiss();
            CustomSingleBtnDialog.Builder builder = new CustomSingleBtnDialog.Builder(this);
            builder.setNoTitle();
            if (error != 0)
                builder.setMessage(HttpError.getMsgResId(error));
            mSdcardDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            mSdcardDialog.setCancelable(false);
            mSdcardDialog.show();
        }
    }

    /**
     * Dismisses the dialog but keeps the reference; dismissing an already closed dialog again has
     * no effect.
     */
    protected void HideSdcardErrorDialog() {
        if (mSdcardDialog != null)
            mSdcardDialog.dismiss();
    }
}
