/*
 * Shows the app version and checks a store server for a newer APK, then either installs a file
 * already on disk or passes the download to DownloadDialogActivity. A check drops Wi-Fi on a
 * background thread and calls NetWorkAPI.getStoreUpdateInfo with one shared response handler,
 * which re-sends the request 300 ms after each failure. The retry counter, success flag and
 * in-progress flag are fields shared by checkUpdate and the handler callbacks. Leaving the screen
 * reconnects the earlier camera Wi-Fi and polls the camera through ConnectedHandler before the
 * activity finishes or returns home.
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
import android.widget.TextView;

import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.data.UpdateDataInfo;
import com.renvozo.smartcamera.network.http.JsonHttpResponseHandler;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Logger;
import com.renvozo.smartcamera.utils.NetWorkAPI;
import com.renvozo.smartcamera.widget.CustomDialog;

import java.io.File;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = AboutActivity.class.getSimpleName();

	private Button mCheckUpdateBtn;
	private TextView mVersionTxt;

	private String mAPKVersion;
	private UpdateDataInfo mUpdateInfo;
	/**
	 * Counts requests within one check; checkUpdate resets it to 0 so onStart can tell the first
	 * attempt from a retry.
	 */
	private int mRetryCount = 0;
	private boolean mIsSuccess = false;
	private CustomDialog mUpdateConfirDialog = null;
	/**
	 * Set on the first attempt's onStart and cleared when the check ends in success or final
	 * failure; while it is true, checkUpdate refuses to start another check.
	 */
	private boolean mIsCheckStart = false;

	private ConnectedHandler mConnectedHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

	@Override
	public void initView() {
		setTitleBarTitle(R.string.setting_about);

		mCheckUpdateBtn = (Button) findViewById(R.id.activity_about_checkUpdateBtn);
		mCheckUpdateBtn.setOnClickListener(this);
		mBackImgBtn.setOnClickListener(this);

		mVersionTxt = (TextView) findViewById(R.id.activity_about_appVersionTxt);

		mAPKVersion = CommonUtils.getVersion(this);
		mVersionTxt.setText(getString(R.string.about_version, mAPKVersion));
	}

	@Override
	public void onClick(View pView) {
		switch (pView.getId()) {
		case R.id.view_titlebar_txt_leftImgBtn:
			finishAct();
			break;
		case R.id.activity_about_checkUpdateBtn:
			checkUpdate();

			break;
		}
	}

	@Override
	public void onBackPressed() {
		finishAct();
	}

	private JsonHttpResponseHandler mCheckUpdateHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			// Only the first attempt resets the flags, so retries keep mIsCheckStart true and the
			// dialog stays up.
			if (mRetryCount == 0) {
				mIsSuccess = false;
				mIsCheckStart = true;
			}
			mRetryCount += 1;
		};

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			Logger.v(TAG, "check update --> success:statusCode:" + statusCode
					+ "; response :" + response.toString());
			mIsSuccess = true;
			mUpdateInfo = UpdateDataInfo.getUpdateInfoData(response);
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			Logger.v(TAG, "check update --> failure" + " errorResponse:"
					+ errorResponse + ";");
			mIsSuccess = false;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Logger.v(TAG, "check update --> failure:" + content);
			mIsSuccess = false;
		}

		@Override
		public void onFinish() {
			if (!mIsSuccess) {
				// onStart increments the counter before onFinish reads it, so attempts 1 to 10 are
				// retried and the 11th failure gives up, for 11 requests in all.
				if (mRetryCount > 10) {
					// The toast appears only when no network is connected; any other final failure
					// only hides the dialog.
					if (!CommonUtils.isNetConnected(AboutActivity.this)) {
						CommonUtils.showToast(AboutActivity.this,
								R.string.network_unusable);
					}
					hideLoadingDialog();
					mIsCheckStart = false;
				} else {
					// No retry is posted once the activity is finishing.
					if (!isFinishing()) {
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								NetWorkAPI.getStoreUpdateInfo(null,
										mCheckUpdateHandler);
							}
						}, 300);
					}
				}
			} else {
				mIsCheckStart = false;
				hideLoadingDialog();
				// The update is offered only when the response had both a version and a URL and
				// isUpdateVersion, given the installed version code as a string and the server
				// version, returns true.
				if (mUpdateInfo != null
						&& !TextUtils.isEmpty(mUpdateInfo.getVersion())
						&& !TextUtils.isEmpty(mUpdateInfo.getUrl())
						&& CommonUtils.isUpdateVersion(
								String.valueOf(CommonUtils
										.getVersionCode(AboutActivity.this)),
								mUpdateInfo.getVersion())) {
					showUpdateConfirDialog();
				} else {
					CommonUtils.showToast(getApplicationContext(),
							R.string.this_is_the_latest_version);
					// With no update to offer, the camera Wi-Fi that checkUpdate dropped is
					// reconnected off the UI thread.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							mWifiConnectionUtil.reconnectPreCameraWifi();
						}
					}).start();
				}
			}
		};
	};

	private void checkUpdate() {
		// A second tap while a check is running only shows a toast.
		if (mIsCheckStart) {
			CommonUtils.showToast(getApplicationContext(),
					R.string.check_version_update);
		} else {
			mRetryCount = 0;
			showLoadingDialog(R.string.check_version_update);
			// The disconnect runs on its own thread and the request below is sent at once; nothing
			// waits for the disconnect to finish.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					mWifiConnectionUtil.disconnectWifi();
				}
			}).start();
			NetWorkAPI.getStoreUpdateInfo(null, mCheckUpdateHandler);
		}
	}

	private void showUpdateConfirDialog() {
		if (!isFinishing()) {
			// The dialog object is reused only while it is still showing, because onDismiss clears
			// the field and the next call builds a new one.
			if (mUpdateConfirDialog == null) {
				mUpdateConfirDialog = new CustomDialog.Builder(this)
						.setMessageWithoutTitle(getString(R.string.detect_the_latest_version_update_now))
						.setNegativeButton(R.string.dialog_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.dialog_confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										toDownloadAct();
									}
								}).create();
			}
			mUpdateConfirDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							mUpdateConfirDialog = null;
						}
					});
			mUpdateConfirDialog.setCanceledOnTouchOutside(true);
			mUpdateConfirDialog.show();
		}
	}

	private void toDownloadAct() {
		// The file name is derived from the server version, so an APK of that version downloaded
		// earlier is installed directly without a new download.
		String fileName = CommonUtils.constructApkUpdateName(mUpdateInfo
				.getVersion());
		String filePath = CommonUtils.constructApkUpdatePath(fileName);
		File apkFile = new File(filePath);
		if (apkFile.exists()) {
			CommonUtils.installApk(getApplicationContext(), filePath);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					mWifiConnectionUtil.reconnectPreCameraWifi();
				}
			}).start();
		} else {
			Intent intent = new Intent(this, DownloadDialogActivity.class);
			intent.putExtra("download_file_name", fileName);
			intent.putExtra("download_file_url", mUpdateInfo.getUrl());
			intent.putExtra("download_type", "type_apk");
			// Request code 1 matches the case handled in onActivityResult.
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Only RESULT_OK carries the downloaded file's path; whatever the outcome of request
			// 1, the camera Wi-Fi is reconnected.
			if (resultCode == RESULT_OK) {
				String filePath = data
						.getStringExtra("download_file_absolute_path");
				CommonUtils.installApk(getApplicationContext(), filePath);
			}
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					mWifiConnectionUtil.reconnectPreCameraWifi();
				}
			}).start();
			break;
		default:
			break;
		}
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
		return false;
	}

	@Override
	protected boolean needDealCodeBlock() {
		return false;
	}

	private void finishAct() {
		// The reconnect runs on a background thread while message 0 is sent at once, so camera
		// polling starts without waiting for it; failed polls are retried 500 ms apart.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mWifiConnectionUtil.reconnectPreCameraWifi();
			}
		}).start();
		// The handler is created on first use and reused after that.
		if (mConnectedHandler == null) {
			mConnectedHandler = new ConnectedHandler();
		}
		mConnectedHandler.sendEmptyMessage(0);
	}

	private final int STATE_WIFI_ERROR = 0;
	private final int STATE_CAMERA_ERROR = 1;
	private final int STATE_CONNECT_SUCCESSED = 2;
	private int mWifiState = STATE_WIFI_ERROR;

	// Polls the camera for its info until it answers or the retries run out
	class ConnectedHandler extends Handler {
		/**
		 * Attempts left in the current polling round; message 0 resets it to 10.
		 */
		private int mRetry = 10;
		private final int CAMERA_RECONNECT_INTERVAL_MS = 500;

		/**
		 * On camera error it returns to HomeActivity with CLEAR_TOP after clearing mNeedReconnect;
		 * on success it drops all pending messages and finishes this activity.
		 */
		void stop() {
			hideLoadingDialog();
			mRetry = 0;
			removeMessages(0);
			if (mWifiState == STATE_CAMERA_ERROR) {
				CommonUtils.showToast(getApplicationContext(),
						R.string.connect_camera_failed);
				Intent intent = new Intent(AboutActivity.this,
						HomeActivity.class);
				mNeedReconnect.set(false);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if (mWifiState == STATE_CONNECT_SUCCESSED) {
				removeCallbacksAndMessages(null);
				finishActivity();
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Message 0 starts a fresh round with the loading dialog and 10 attempts; message 1 is
			// a retry that keeps the remaining count.
			if (msg.what == 0) {
				showLoadingDialog(R.string.dialog_connecting_camera);
				mRetry = 10;
			}
			Logger.i(TAG, "send info request");
			mCameraController
					.getInfo(new CameraController.CameraRequestListener() {

						@Override
						public void OnRequestFinish(int error, int statusCode,
								Object data) {
							// Ten failures in a row take mRetry from 10 to 0, and the tenth calls
							// stop, so a round makes at most 10 getInfo requests.
							mRetry--;
							Logger.i(TAG, "error : " + error
									+ " , statusCode : " + statusCode);
							// Success needs error 0, HTTP status 200 and non-null data; anything
							// else counts as a camera error.
							if (error == 0 && statusCode == 200 && data != null) {
								mWifiState = STATE_CONNECT_SUCCESSED;
								stop();
							} else {
								mWifiState = STATE_CAMERA_ERROR;
								if (mRetry > 0) {
									sendEmptyMessageDelayed(1,
											CAMERA_RECONNECT_INTERVAL_MS);
								} else {
									stop();
								}
							}
						}
					});
		}
	};
}
