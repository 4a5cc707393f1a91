/*
 * Runs a dialog-styled screen that pushes a firmware file to the camera and then asks the camera
 * to upgrade. initView starts ConnectedHandler, which polls the camera's info up to 10 times at
 * 500 ms intervals. When the camera answers and mWifiConnection has a result, the upload is posted
 * on mHandler one second later through NetWorkAPI.postFwUpgrade. mPostFwUpgradeHandler retries a
 * failed upload every 500 ms until its attempt count passes 10. A successful upload leads to
 * reqUpgrade, and its result decides between the failure toast and the success path that returns
 * to HomeActivity. Pressing Back while uploading asks for confirmation, and confirming cancels the
 * requests and leaves.
 */
package com.renvozo.smartcamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.network.http.JsonHttpResponseHandler;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Constant;
import com.renvozo.smartcamera.utils.Logger;
import com.renvozo.smartcamera.utils.NetWorkAPI;
import com.renvozo.smartcamera.widget.CustomDialog;

import java.io.File;

import org.json.JSONObject;

public class PushFwDialogActivity extends BaseActivity {

    private final String TAG = "PushFwDialogActivity";
    private TextView mLoadingDialogTitleTxt;
    private boolean mIsUploading = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_loading);
        // Touching outside the dialog window does not finish the activity, so only Back and the
        // flows below end it.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void initView() {
        mLoadingDialogTitleTxt = (TextView) findViewById(R.id.dialog_common_loading_txtTitle);
        mLoadingDialogTitleTxt.setText(R.string.firmware_upgradeing);
        // Starting the camera check here means the upload chain begins as soon as the views exist.
        checkCameraConnect();
    }

    @Override
    public void onBackPressed() {
        // mIsUploading is true only between the upload handler's onStart and onFinish; outside
        // that window Back leaves directly.
        if (mIsUploading) {
            showContinuePushConfirDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending upload retries, camera polls and delayed posts are dropped so none run after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
        // The handler is created lazily in checkCameraConnect, so it may not exist yet.
        if (null != mConnectedHandler) {
            mConnectedHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private CustomDialog mContinuePushConfirmDialog = null;

    /**
     * The dialog is built only when the field is null, and the dismiss listener clears the field,
     * so each Back press after a dismissal builds a fresh dialog.
     */
    private void showContinuePushConfirDialog() {
        if (null == mContinuePushConfirmDialog) {
            mContinuePushConfirmDialog = new CustomDialog.Builder(this)
                    .setNoTitle().setMessage(R.string.continue_fw_push_msg_hint)
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling only closes the dialog; the upload in progress carries
                            // on.
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Drops any pending upload retry or delayed upload start, then cancels
                            // network requests tied to this activity, so nothing restarts the
                            // upload after finish.
                            mHandler.removeCallbacksAndMessages(null);
                            NetWorkAPI.cancelRequest(PushFwDialogActivity.this);
                            finish();
                        }
                    }).create();
        }
        mContinuePushConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mContinuePushConfirmDialog = null;
            }
        });
        mContinuePushConfirmDialog.setCanceledOnTouchOutside(false);
        mContinuePushConfirmDialog.show();
    }

    /**
     * Asks the camera to apply the pushed firmware; the activity finishes whichever branch is
     * taken.
     */
    private void updateFwRequest() {
        mCameraController.reqUpgrade(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                Logger.v(TAG, " fw upgrade request error:" + error + "; statusCode:" + statusCode + "; data:" + data);
                // Success needs error 0, status 200 and non-null data. A negative error shows the
                // failure toast. Any other result still takes the success path: for example error
                // 0 with status 500, or status 200 with null data.
                if (error == 0 && statusCode == 200 && data != null) {
                    Logger.v(TAG, " fw upgrade request success ");
                    upgradeSuccess();
                } else {
                    Logger.v(TAG, " fw upgrade request fail ");
                    if (error < 0) {
                        CommonUtils.showToast(getApplicationContext(), R.string.firmware_upgrade_failed);
                    } else {
                        upgradeSuccess();
                    }
                }
                finish();
            }

        });
    }

    /**
     * Shows the completion toast and deletes the local firmware file if it is present. It then
     * clears mNeedReconnect before opening HomeActivity.
     */
    private void upgradeSuccess() {
        CommonUtils.showToast(getApplicationContext(), R.string.firmware_upgrade_complete_hint);
        File downloadFile = new File(Constant.FW_UPGRADE_ABSOLUTE_PATH);
        if (downloadFile.exists()) {
            if (downloadFile.delete()) {
                Logger.v(TAG, " del fw file");
            }
        }
        Intent intent = new Intent(PushFwDialogActivity.this,
                HomeActivity.class);
        mNeedReconnect.set(false);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity forward and removes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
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

    private ConnectedHandler mConnectedHandler;
    private final int STATE_WIFI_ERROR = 0;
    private final int STATE_CAMERA_ERROR = 1;
    private final int STATE_CONNECT_SUCCESSED = 2;
    /**
     * Written by ConnectedHandler's request callback before each call to stop(), which chooses its
     * action from this value.
     */
    private int mWifiState = STATE_WIFI_ERROR;

    private void checkCameraConnect() {
        if (null == mConnectedHandler) {
            mConnectedHandler = new ConnectedHandler();
        }
        // Message 0 resets the retry budget to 10, while the internal retries send message 1 so
        // that the budget keeps counting down.
        mConnectedHandler.sendEmptyMessage(0);
    }

    class ConnectedHandler extends Handler {
        /**
         * Delay between failed camera info requests; with 10 tries this adds up to about 4.5
         * seconds of waiting plus the request times.
         */
        private final int CAMERA_RECONNECT_INTERVAL_MS = 500;
        private int mRetry = 10;

        /**
         * Ends polling by zeroing the budget. A camera error shows a toast and finishes. A
         * successful connection clears all of this handler's messages and schedules the upload one
         * second later on mHandler, which onDestroy and the confirm dialog clear. The upload is
         * scheduled only if mWifiConnection.mWifiResult is non-null.
         */
        void stop() {
            mRetry = 0;
            removeMessages(0);
            if (mWifiState == STATE_CAMERA_ERROR) {
                CommonUtils.showToast(getApplicationContext(), R.string.connect_camera_failed);
                finish();
            } else if (mWifiState == STATE_CONNECT_SUCCESSED) {
                removeCallbacksAndMessages(null);
                if (null != mWifiConnection.mWifiResult) {
                    mHandler.postDelayed(new Runnable() {

                                             @Override
                                             public void run() {
                                                 Logger.e(TAG, "Constant.FW_UPGRADE_ABSOLUTE_PATH =" + Constant.FW_UPGRADE_ABSOLUTE_PATH);
                                                 File f = new File(Constant.FW_UPGRADE_ABSOLUTE_PATH);
                                                 Logger.e(TAG, "file exist =" + f.exists());
                                                 // Uses mPostFwUpgradeHandler, so the upload's start,
                                                 // result and retry logic all run through that shared
                                                 // handler.
                                                 NetWorkAPI.postFwUpgrade(PushFwDialogActivity.this, Constant.FW_UPGRADE_ABSOLUTE_PATH, mPostFwUpgradeHandler);
                                             }
                                         }
                            , 1000);
                }
            }
        }

        @Override
        public void handleMessage(Message message) {
            // For example, message 0 sets 10. Each reply lowers the count, and a failure with 9
            // left sends message 1 after 500 ms. After the tenth failure the count reaches 0, so
            // stop() shows the connection toast and finishes.
            if (message.what == 0) {
                mRetry = 10;
            }
            Logger.i(TAG, "send info request");

            mCameraController.getInfo(new CameraController.CameraRequestListener() {

                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    // A reply that comes after the screen has been left polls no more and starts
                    // nothing.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    mRetry--;
                    Logger.i(TAG, "error : " + error + " , statusCode : " + statusCode);
                    if (error == 0 && statusCode == 200 && data != null) {
                        mWifiState = STATE_CONNECT_SUCCESSED;
                        stop();
                    } else {
                        mWifiState = STATE_CAMERA_ERROR;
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

    /**
     * Set by onSuccess or cleared by onFailure for the current attempt; onFinish reads it to
     * decide between retrying and requesting the upgrade.
     */
    private boolean mIsPostFwSuccess = false;
    /**
     * Counts upload attempts and is raised in each onStart without being reset in this code, so it
     * covers the whole screen's lifetime.
     */
    private int mFWPostRetryCount = 0;
    private JsonHttpResponseHandler mPostFwUpgradeHandler = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {
            Logger.e(TAG, " PostFwUpgrade --> onStart()");
            mIsUploading = true;
            // Resetting here keeps a success from an earlier attempt from being reused for this
            // one.
            mIsPostFwSuccess = false;
            mFWPostRetryCount++;
        }

        @Override
        public void onFinish() {
            mIsUploading = false;
            Logger.e(TAG, " PostFwUpgrade --> onFinish()");
            if (!mIsPostFwSuccess) {
                // Attempts 1 to 10 that fail are retried; when the 11th attempt fails, the count
                // is 11, which passes 10 and ends with the failure toast.
                if (mFWPostRetryCount > 10) {
                    finish();
                    CommonUtils.showToast(getApplicationContext(), R.string.firmware_upgrade_failed);
                } else {
                    // A retry is not scheduled once the activity is finishing, for example after
                    // the user confirmed leaving.
                    if (!isFinishing()) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NetWorkAPI.postFwUpgrade(PushFwDialogActivity.this, Constant.FW_UPGRADE_ABSOLUTE_PATH, mPostFwUpgradeHandler);
                            }
                        }, 500);
                    }
                }
            } else {
                Logger.e(TAG, " PostFwUpgrade --> success()");
                // The upload is over, so a pending "leave during upload" prompt is no longer
                // relevant and is closed before the upgrade request.
                if (null != mContinuePushConfirmDialog && mContinuePushConfirmDialog.isShowing()) {
                    mContinuePushConfirmDialog.dismiss();
                }
                updateFwRequest();
            }
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            Logger.e(TAG, " PostFwUpgrade --> success:statusCode:" + statusCode + ";");
            mIsPostFwSuccess = true;
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            Logger.e(TAG, " PostFwUpgrade --> failure errorResponse:" + errorResponse + ";");
            mIsPostFwSuccess = false;
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Logger.e(TAG, " PostFwUpgrade --> failure:" + content);
            mIsPostFwSuccess = false;
        }
    };
}
