/*
 * Lets the user check the camera firmware against a store version, download a newer image and hand
 * it to the camera, then reconnect to the camera before leaving. A check first drops the camera
 * Wi-Fi on a worker thread, then queries the update service through mCheckUpdateHandler, retrying
 * every 500 ms until a reply succeeds or the retry cap is hit. A newer version with a URL opens a
 * confirm dialog. Confirming either pushes an already-stored image through PushFwDialogActivity or
 * first fetches it through DownloadDialogActivity. Leaving the screen reconnects the camera Wi-Fi
 * and polls the camera with ConnectedHandler, finishing on a good reply or returning home after
 * ten failures.
 */
package com.renvozo.smartcamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.controller.CameraInfo;
import com.renvozo.smartcamera.data.UpdateDataInfo;
import com.renvozo.smartcamera.network.http.JsonHttpResponseHandler;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Constant;
import com.renvozo.smartcamera.utils.Logger;
import com.renvozo.smartcamera.utils.NetWorkAPI;
import com.renvozo.smartcamera.widget.CustomDialog;

import java.io.File;

import org.json.JSONObject;

/**
 * 版本更新页面
 */

public class DeviceUpdateActivity extends BaseActivity implements View.OnClickListener
{
	private final String TAG="DeviceUpdateActivity";
	private Button mCheckUpdateBtn = null;
	private ImageButton mDevBackImgBtn;
	private ImageView mDeviceImgVi;
	private TextView mDeviceVersionTxt;
	/**
	 * Counts requests started in the current check. onStart raises it, so it reads 1 after the
	 * first attempt, and onFinish compares it against the retry cap.
	 */
	private int mRetryCount=0;
	private ConnectedHandler mConnectedHandler;
	/**
	 * Set by onSuccess and both onFailure callbacks of each attempt, and read in onFinish to
	 * choose between showing the result and retrying.
	 */
	private boolean mIsSuccess = false;
	private UpdateDataInfo mUpdateInfo;
	private CustomDialog mUpdateConfirDialog = null;
	private boolean mIsSnap = true;// 标志设备类型是否是快拍

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_update);
	}

	@Override
	public void initView() {
		mCheckUpdateBtn = (Button) findViewById(R.id.activity_device_update_checkUpdateBtn);
		mDevBackImgBtn = (ImageButton) findViewById(R.id.act_device_update_leftImgBtn);
		mDeviceImgVi = (ImageView) findViewById(R.id.activity_device_update_deviceImgVi);
		mDeviceVersionTxt = (TextView) findViewById(R.id.activity_device_appVersionTxt);
		mDeviceVersionTxt.setText(getString(R.string.about_version, CameraInfo.softwareVersion));
		if(mIsSnap){
			mDeviceImgVi.setImageResource(R.drawable.meitu_ic_device_snap);
		}else{
			mDeviceImgVi.setImageResource(R.drawable.meitu_ic_device_bf);
		}
		mCheckUpdateBtn.setOnClickListener(this);
		mDevBackImgBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.act_device_update_leftImgBtn:
			finishAct();
			break;
		case R.id.activity_device_update_checkUpdateBtn:
			checkUpdate();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finishAct();
	}
	
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	/**
	 * A second tap while a check is running only shows a toast, because mIsCheckStart stays true
	 * across all retries until onFinish ends the check.
	 */
	private void checkUpdate(){
		if(mIsCheckStart){
			CommonUtils.showToast(getApplicationContext(), R.string.check_version_update);
		}else{
			mRetryCount = 0;
			// Runs on a worker thread so the main thread is not blocked. The no-update path and
			// the push or download paths later reconnect with reconnectPreCameraWifi.
			new Thread(new Runnable() {

				@Override
				public void run() {
					mWifiConnectionUtil.disconnectWifi();
				}
			}).start();

			showLoadingDialog(R.string.check_version_update);
			NetWorkAPI.getStoreUpdateInfo(null, mCheckUpdateHandler);
		}
	}
	/**
	 * True from the first attempt's onStart until onFinish either gets a successful reply or gives
	 * up at the retry cap.
	 */
	private boolean mIsCheckStart = false;
	private JsonHttpResponseHandler mCheckUpdateHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			// Only the first attempt of a check resets the flags, so retries keep mIsCheckStart
			// set and do not reopen the check.
			if(mRetryCount == 0){
				mIsSuccess = false;
				mIsCheckStart = true;
			}
			mRetryCount ++;
		}
		@Override
		public void onFinish() {
			if(mIsSuccess){
				mIsCheckStart = false;
				// hide loading dialog
				hideLoadingDialog();
				// Offers the update only when the reply parsed into a non-empty version and URL
				// and CommonUtils.isUpdateVersion rates the store version against
				// CameraInfo.softwareVersion as an update. Anything else counts as already up to
				// date.
				if(mUpdateInfo != null && !TextUtils.isEmpty(mUpdateInfo.getVersion()) && !TextUtils.isEmpty(mUpdateInfo.getUrl())
						&& CommonUtils.isUpdateVersion(CameraInfo.softwareVersion, mUpdateInfo.getVersion())){
					// show dialog 
					showUpdateConfirDialog();
				}
				else {
					// 如果本地镜像文件存在，删除镜像文件
					File file = new File(Constant.FW_UPGRADE_ABSOLUTE_PATH);
					if(file.exists()){
						if (file.delete()) {
							Logger.v(TAG, " del fw file");
						}
					}
					CommonUtils.showToast(getApplicationContext(), R.string.this_is_the_latest_version);
					// 检查完成后，再次连接到设备
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							mWifiConnectionUtil.reconnectPreCameraWifi();
						}
					}).start();
				}
			}else{
				// onStart increments the count before each attempt, so it exceeds 10 only after
				// the eleventh failure. One check therefore makes at most 11 requests, spaced 500
				// ms apart.
				if(mRetryCount > 10){
					// The network toast appears only when the device has no connection; otherwise
					// the loading dialog just closes.
					if(!CommonUtils.isNetConnected(DeviceUpdateActivity.this)){
						CommonUtils.showToast(DeviceUpdateActivity.this, R.string.network_unusable);
					}
					hideLoadingDialog();
					mIsCheckStart = false;
				}else{
					// Skips the retry once the activity is finishing. onDestroy also clears
					// pending callbacks on mHandler, so a queued retry does not fire after
					// teardown.
					if(!isFinishing()){
						// retry 
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								NetWorkAPI.getStoreUpdateInfo(null, mCheckUpdateHandler);
							}
						}, 500);
					}
				}
			}
		}
		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			Logger.v(TAG, "check update --> success:statusCode:" + statusCode + ";");
			mIsSuccess = true;
			// Kept in a field because onFinish, not this callback, decides whether to offer the
			// update.
			mUpdateInfo = UpdateDataInfo.getOtaInfoData(response);
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			Logger.v(TAG, "check update --> failure errorResponse:" + errorResponse + ";");
			mIsSuccess = false;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Logger.v(TAG, "check update --> failure:" + content);
			mIsSuccess = false;
		}
	};

	/**
	 * 弹出版本更新对话框
	 */
	private void showUpdateConfirDialog() {
		// Built lazily. The dismiss listener clears the field, so each dismissal leads to a fresh
		// build on the next call.
		if (mUpdateConfirDialog == null) {
			mUpdateConfirDialog = new CustomDialog.Builder(this)
			.setMessageWithoutTitle(getString(R.string.detect_the_latest_version_update_now))
			.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.dialog_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									toDownloadAct();
								}
							}).create();
		}

		mUpdateConfirDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mUpdateConfirDialog = null;
			}
		});
		mUpdateConfirDialog.setCanceledOnTouchOutside(true);
		mUpdateConfirDialog.show();
	}
	private static final int REQUEST_DOWNLOAD_MIRROR = 2;
	/**
	 * 跳转到下载镜像文件Activity
	 */
	private void toDownloadAct() {

		// An image already stored at the fixed firmware path is pushed directly instead of being
		// downloaded again.
		File file = new File(Constant.FW_UPGRADE_ABSOLUTE_PATH);
		if(file.exists()){
			// 连接到设备
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					mWifiConnectionUtil.reconnectPreCameraWifi();
				}
			}).start();

			pushFwToCamera();
		}else {
			// With type "type_device_update", DownloadDialogActivity saves to
			// FW_UPGRADE_ABSOLUTE_PATH, the same file checked above.
			Intent intent = new Intent(this, DownloadDialogActivity.class);
			intent.putExtra("download_file_url", mUpdateInfo.getUrl());
			intent.putExtra("download_type", "type_device_update");
			startActivityForResult(intent, REQUEST_DOWNLOAD_MIRROR);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The push activity is started with request code 0, which falls to default, so only the
		// download result reaches this case.
		switch (requestCode) {
		case REQUEST_DOWNLOAD_MIRROR:

			// 连接到设备
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Reconnects whether the download succeeded or was cancelled; only RESULT_OK
					// moves on to pushing the image.
					mWifiConnectionUtil.reconnectPreCameraWifi();
				}
			}).start();

			if(resultCode == RESULT_OK){
				pushFwToCamera();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 打开PushFwDialogActivity把镜像文件传输到相机
	 */
	private void pushFwToCamera() {
		Intent intent = new Intent(this, PushFwDialogActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	public boolean hasTitleBar() {
		return false;
	}

	@Override
	protected boolean isDealBackgroundWhenOnResume() {
		return false;
	}

	@Override
	protected boolean isDealBackgroundWhenOnPause() {
		return false;
	}
	
	/**
	 * Both the back arrow and the system back key come here, so leaving always reconnects the
	 * camera Wi-Fi and then waits for the camera to answer.
	 */
	private void finishAct(){

		new Thread(new Runnable() {

			@Override
			public void run() {
				mWifiConnectionUtil.reconnectPreCameraWifi();
			}
		}).start();
		
		if(mConnectedHandler == null){
			mConnectedHandler = new ConnectedHandler();
		}
		// Message 0 starts a polling round, showing the loading dialog and resetting the retry
		// budget to 10.
		mConnectedHandler.sendEmptyMessage(0);
		
	}
	
	/**
	 * States read by ConnectedHandler.stop to choose how to leave. STATE_WIFI_ERROR is only the
	 * starting value, and for it stop just hides the dialog.
	 */
	private final int STATE_WIFI_ERROR = 0;
	private final int STATE_CAMERA_ERROR = 1;
	private final int STATE_CONNECT_SUCCESSED = 2;
	
	private int mWifiState= STATE_WIFI_ERROR;
	
	/**
	 * Polls the camera with getInfo until a reply has error 0, status 200 and non-null data, or
	 * until mRetry reaches zero. Message 1 is a follow-up retry that keeps the current budget.
	 */
	class ConnectedHandler extends Handler{

		private int mRetry = 10;
		private final int CAMERA_RECONNECT_INTERVAL_MS = 500;
		/**
		 * Zeroes the budget and drops queued start messages before acting on mWifiState. A camera
		 * failure shows a toast and clears back to HomeActivity with mNeedReconnect set false;
		 * success finishes this screen.
		 */
		void stop(){
			mRetry = 0;
			hideLoadingDialog();
			removeMessages(0);
			if(mWifiState == STATE_CAMERA_ERROR){
				CommonUtils.showToast(getApplicationContext(), R.string.connect_camera_failed);
				//回到首页
				Intent intent = new Intent(DeviceUpdateActivity.this,HomeActivity.class);
				mNeedReconnect.set(false);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else if(mWifiState == STATE_CONNECT_SUCCESSED){
				removeCallbacksAndMessages(null);
				finishActivity();
			}
		}
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				showLoadingDialog(R.string.dialog_connecting_camera);
				mRetry = 10;
			}
			Logger.i(TAG, "send info request");
			mCameraController.getInfo(new CameraController.CameraRequestListener() {
				@Override
				public void OnRequestFinish(int error, int statusCode, Object data) {
					mRetry -- ;
					Logger.i(TAG, "error : " + error + " , statusCode : " + statusCode);
					if (error == 0 && statusCode == 200 && data != null) {
						mWifiState = STATE_CONNECT_SUCCESSED;
						stop();
					} else {
						mWifiState = STATE_CAMERA_ERROR;
						// For example, ten failed replies bring mRetry from 10 to 0, so the tenth
						// failure calls stop instead of queuing another try 500 ms later.
						if (mRetry > 0) {
							sendEmptyMessageDelayed(1, CAMERA_RECONNECT_INTERVAL_MS);
						} else {
							stop();
						}
					}
				}
			});
		}
	}

	@Override
	protected boolean needDealCameraDied() {
		return false;
	}

	@Override
	protected boolean needDealCodeBlock() {
		return false;
	}
}
