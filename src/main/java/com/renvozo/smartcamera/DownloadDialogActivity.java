/*
 * Downloads one update file, either an app package or a camera firmware image, to a local path and
 * reports the outcome to the caller through setResult. onCreate reads the URL, type and file name
 * from the intent extras, picks the target path and title from the type, and starts the download
 * at once. The download callbacks show progress and track a downloading flag. On failure or cancel
 * they delete the partial file; they finish with RESULT_OK plus the path, or with RESULT_CANCELED.
 * Pressing back during a download asks for confirmation before cancelling.
 */
package com.renvozo.smartcamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.renvozo.smartcamera.download.exception.HttpException;
import com.renvozo.smartcamera.download.http.HttpHandler;
import com.renvozo.smartcamera.download.http.ResponseInfo;
import com.renvozo.smartcamera.download.http.callback.RequestCallBack;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Constant;
import com.renvozo.smartcamera.utils.HttpUtils;
import com.renvozo.smartcamera.utils.Logger;
import com.renvozo.smartcamera.widget.CustomDialog;

import java.io.File;

/**
 * 用于版本升级时下载新版安装包或镜像包
 */
public class DownloadDialogActivity extends BaseActivity {

	private static final String TAG = "DownloadDialogActivity";
	private TextView mDownloadTitleTxt;
	private TextView mDownloadPercentageTxt ;
	// 文件网络url
	private String mDownloadUrl;
	private String mFileName;
	private HttpHandler<File> mDownloadAPKHttpHandler = null;

	private boolean mIsDownloading = false;
	// 文件绝对路径
	private String mFilePath;
	// 下载类型
	private String mDownloadType = null;
	// 继续下载确认对话框
	private CustomDialog mContinueDLConfirmDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_download_dialog);
		// Touches outside the dialog-style window do not close it, so a running download can only
		// be abandoned through the back-key confirmation.
		setFinishOnTouchOutside(false);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mFileName = bundle.getString("download_file_name");
		mDownloadUrl = bundle.getString("download_file_url");
		mDownloadType = bundle.getString("download_type");

		// mDownloadTitleTxt is assigned only in initView, so initView must already have run by
		// this point. Any type other than the two below leaves mFilePath null.
		if (mDownloadType.equals("type_apk")) {

			mFilePath = CommonUtils.constructApkUpdatePath(mFileName);

			mDownloadTitleTxt.setText(R.string.act_download_dialog_title_apk);
		} else if (mDownloadType.equals("type_device_update")) {

			// This is the same fixed path that DeviceUpdateActivity checks and pushes from after a
			// RESULT_OK.
			mFilePath = Constant.FW_UPGRADE_ABSOLUTE_PATH;

			mDownloadTitleTxt.setText(R.string.act_download_dialog_title_fw);
		}
		downloadUpdateFile();
	}

	@Override
	public void initView() {

		mDownloadTitleTxt = (TextView) findViewById(R.id.act_download_dialog_txtTitle);
		mDownloadPercentageTxt = (TextView) findViewById(R.id.act_download_dialog_txtPercentage);
	}

	@Override
	public void onBackPressed() {
		// While a transfer is active, back only opens the confirmation; otherwise the normal back
		// handling closes the screen.
		if (mIsDownloading) {
			showContinueDLConfirDialog();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 继续下载确认对话框
	 */
	private void showContinueDLConfirDialog() {
		// Built lazily and cleared on dismiss, so each showing uses a fresh dialog. onSuccess also
		// dismisses it if the download ends while it is open.
		if (mContinueDLConfirmDialog == null) {
			mContinueDLConfirmDialog = new CustomDialog.Builder(DownloadDialogActivity.this)
			.setNoTitle()
			.setMessage(R.string.continue_download_file_msg_hint)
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

									// 停止下载
									mDownloadAPKHttpHandler.cancel();
									resultCancel();
								}
							}).create();
		}

		mContinueDLConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mContinueDLConfirmDialog = null;
			}
		});
		mContinueDLConfirmDialog.setCanceledOnTouchOutside(false);
		mContinueDLConfirmDialog.show();
	}

	private void downloadUpdateFile(){

		HttpUtils http = new HttpUtils();
		// An IllegalArgumentException thrown while setting up the download ends the screen at once
		// with RESULT_CANCELED.
		try {
			mDownloadAPKHttpHandler = http.download(mDownloadUrl, mFilePath, true, false, new RequestCallBack<File>() {

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {

					mIsDownloading = false;
					if (mContinueDLConfirmDialog != null) {
						mContinueDLConfirmDialog.dismiss();
					}

					// Both types end the same way; the caller distinguishes them itself.
					if (mDownloadType.equals("type_apk")) {

						resultOK();
					} else if (mDownloadType.equals("type_device_update")) {
						resultOK();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					mIsDownloading = false;
					delTempFile();
					CommonUtils.showToast(getApplicationContext(), R.string.download_failed);
					resultCancel();
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
					// 100*512/2048 = 25%, whereas 512/2048*100 would give 0.
					mDownloadPercentageTxt.setText(100 * current / total + "%");
				}

				@Override
				public void onCancelled() {
					super.onCancelled();
					mIsDownloading = false;
					delTempFile();
					resultCancel();
				}

				@Override
				public void onStart() {
					super.onStart();
					mIsDownloading = true;
				}

			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			resultCancel();
		}
	}

	/**
	 * Deletes whatever was written at mFilePath, so a failed or cancelled download leaves no
	 * partial file. Otherwise DeviceUpdateActivity, which pushes any existing file at that path,
	 * would treat it as a complete image.
	 */
	private void delTempFile() {

		File tempFile = new File(mFilePath);
		if(tempFile.exists()){
			if(tempFile.delete()){
				Logger.v(TAG, " del temp file");
			}
		}
	}

	private void resultOK(){

		Intent resultIntent = new Intent();
		// Returned under "download_file_absolute_path"; DeviceUpdateActivity only checks RESULT_OK
		// and pushes from its own fixed path.
		resultIntent.putExtra("download_file_absolute_path", mFilePath);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void resultCancel(){

		setResult(RESULT_CANCELED);
		finish();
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

	@Override
	protected boolean needDealCameraDied() {
		return false;
	}

	@Override
	protected boolean needDealCodeBlock() {
		return false;
	}
}
