/*
 * Runs the live camera screen. onResume opens the session and, once it answers, registers this
 * activity for camera events, starts the event monitor, asks for the mode and both remaining
 * counts, and starts the live view; onPause stops the view and the monitor. Replies and events
 * land in the same state, mIsRecording and the two remaining strings. updateShutter and
 * showRemaining render that state against the mode the strip currently shows, not the camera's.
 * Shutter requests disable the button until their reply, and mode switches hold the strip's lock
 * until theirs.
 */
package com.renvozo.smartcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvedex.camplayer.VideoView;
import com.renvozo.smartcamera.controller.CameraConfig;
import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.controller.CameraHelper;
import com.renvozo.smartcamera.httplib.HttpError;
import com.renvozo.smartcamera.utils.AppActiveUtils;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Logger;
import com.renvozo.smartcamera.widget.ModeSwitchController;
import com.renvozo.smartcamera.widget.TransparentView;

/**
 * Live camera screen: opens the camera session and its event stream, shows the live view, the
 * mode, battery, remaining count and record time, and sends the mode, shutter, record and focus
 * requests. Gallery and settings are opened from here.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        CameraController.CameraEventListener, RectFrame.OnPositionChangeListener,
        RectFrame.OnModeChangeListener {

    /**
     * Also the key this screen gives AppActiveUtils on resume, pause and back.
     */
    private static final String TAG = "MainActivity";

    /**
     * Live view stream of the camera, built from the camera address setting.
     */
    private static final String LIVE_VIEW_URL = "rtsp://" + CameraController.EAGLE_SERVER_ADDR
            + "/live";

    private VideoView mVideoView;
    private RectFrame mRectFrame;
    private TransparentView mTransparentView;
    private ModeSwitchController mModeSwitch;
    private Button mShutterBtn;
    private TextView mBatteryTxt;
    private TextView mRemainTxt;
    private TextView mRecordTimeTxt;

    /**
     * Picks start or stop for the shutter in video mode and sets the button label; changed only
     * through setRecording.
     */
    private boolean mIsRecording = false;

    // Last remaining values the camera gave: pictures, and minutes of video.
    private String mStillRemaining;
    /**
     * Kept as received and null until the first reply or event; both are kept so a mode switch can
     * show the other one without a new query.
     */
    private String mRecordRemaining;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public void initView() {
        // Each id must name a view of the cast type in activity_main, or the lookup gives null or
        // throws ClassCastException.
        mVideoView = (VideoView) findViewById(R.id.act_main_centerContainer_videoview);
        mRectFrame = (RectFrame) findViewById(R.id.act_main_center_rectFrame);
        mTransparentView = (TransparentView) findViewById(R.id.viewTransparent);
        mModeSwitch = (ModeSwitchController) findViewById(R.id.act_main_controller_modeSwitch);
        mShutterBtn = (Button) findViewById(R.id.act_main_controller_btnGroup_startStopImgBtn);
        mBatteryTxt = (TextView) findViewById(R.id.act_main_actionbar_batteryLevel_percentageTxt);
        mRemainTxt = (TextView) findViewById(R.id.act_main_statusbar_takeable_pic_numTxt);
        mRecordTimeTxt = (TextView) findViewById(R.id.act_main_video_timeTxt);

        mShutterBtn.setOnClickListener(this);
        findViewById(R.id.act_main_controller_btnGroup_galleryImgBtn).setOnClickListener(this);
        findViewById(R.id.act_main_actionbar_settingImgBtn).setOnClickListener(this);
        findViewById(R.id.act_main_actionbar_backImgBtn).setOnClickListener(this);

        // One callback serves both modes and branches on selectedMode.
        mModeSwitch.setModeChangedCallback(ModeSwitchController.MODE_CAPTURE, mModeChange);
        mModeSwitch.setModeChangedCallback(ModeSwitchController.MODE_VIDEO, mModeChange);

        mRectFrame.setOnPositionChangeListener(this);
        mRectFrame.setOnModeChangeListener(this);
        mRectFrame.enableInteract(true);
        mRectFrame.enableSingleTap(true);

        // The URL is set before the surface callback is added, so a start from surfaceCreated
        // already has its target.
        mVideoView.setUrl(LIVE_VIEW_URL);
        // The player needs the surface, so the live view also starts once the surface exists.
        mVideoView.getHolder().addCallback(mSurfaceCallback);

        // mIsRecording is still false here, so the label follows the strip's starting mode.
        updateShutter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppActiveUtils.onActivityResume(TAG);
        // The grid setting may have changed in the settings screen.
        mTransparentView.invalidate();

        // A session is opened on every resume; everything else on this screen waits for this
        // reply.
        mCameraController.openSession(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200) {
                    // The listener goes in before the monitor starts, so this activity is the one
                    // that hears its events.
                    mCameraController.setmEventListener(MainActivity.this);
                    mCameraController.startEventMonitor();
                    // The three queries answer in any order; each stores or shows its own value
                    // and rerenders from the fields, so the order does not change the result.
                    queryMode();
                    queryStillRemaining();
                    queryRecordRemaining();
                    // Also started from surfaceCreated, so a start comes both after this reply and
                    // after the surface appears.
                    mVideoView.startLiveView();
                } else {
                    Logger.i(TAG, "openSession failed, error : " + error + " , statusCode : " + statusCode);
                    // On failure no listener or monitor is set up; the error dialog is the only
                    // result.
                    AlertErrorDialog(error, statusCode);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped here, while onResume opens a new session and starts them again after its reply.
        mVideoView.stopLiveView();
        mCameraController.stopEventMonitor();
        // Closes the session unless gallery or settings asked to keep it.
        AppActiveUtils.onActivityPause(TAG);
    }

    @Override
    public void onBackPressed() {
        AppActiveUtils.onBackKeyPress(TAG);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_main_controller_btnGroup_startStopImgBtn:
                // The shutter's meaning comes from the strip's mode: in video it starts or stops
                // by mIsRecording, otherwise it takes a picture.
                if (mModeSwitch.getCurrentMode() == ModeSwitchController.MODE_VIDEO) {
                    if (mIsRecording) {
                        stopRecord();
                    } else {
                        startRecord();
                    }
                } else {
                    capture();
                }
                break;
            case R.id.act_main_controller_btnGroup_galleryImgBtn:
                // Called before startActivity, so the onPause that follows keeps the session open.
                AppActiveUtils.keepSessionOn();
                startActivity(new Intent(this, GalleryActivity.class));
                break;
            case R.id.act_main_actionbar_settingImgBtn:
                openSettings();
                break;
            case R.id.act_main_actionbar_backImgBtn:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private void openSettings() {
        // Settings open only after this reply; on any failure or null data isSquare stays false
        // and the screen still opens.
        mCameraController.getConfig(CameraConfig.kConfigKeySQR_MOV_ON_ROT,
                new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, Object data) {
                        boolean isSquare = false;
                        if (error == 0 && statusCode == 200 && data != null) {
                            // The literal comes first, so a null mCurrentValue reads as not square
                            // instead of throwing.
                            isSquare = "1".equals(((CameraConfig) data).mCurrentValue);
                        }
                        AppActiveUtils.keepSessionOn();
                        Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                        intent.putExtra("intent_key_is_square", isSquare);
                        startActivity(intent);
                    }
                });
    }

    private void capture() {
        // Disabled until the reply so a second tap cannot send a second request.
        mShutterBtn.setEnabled(false);
        mCameraController.capture(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                // Enabled again before the result is checked, so a failed request also frees the
                // button.
                mShutterBtn.setEnabled(true);
                if (error == 0 && statusCode == 200 && data != null) {
                    // The picture count is asked for again after each capture.
                    queryStillRemaining();
                } else {
                    CommonUtils.showToast(getApplicationContext(), R.string.ctrl_fail_to_capture);
                }
            }
        });
    }

    private void startRecord() {
        mShutterBtn.setEnabled(false);
        mCameraController.startRecord(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                mShutterBtn.setEnabled(true);
                if (error == 0 && statusCode == 200 && data != null) {
                    // A new recording starts its time display at zero.
                    setRecording(true);
                } else {
                    CommonUtils.showToast(getApplicationContext(),
                            R.string.ctrl_fail_to_start_recording);
                }
            }
        });
    }

    private void stopRecord() {
        mShutterBtn.setEnabled(false);
        mCameraController.stopRecord(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                mShutterBtn.setEnabled(true);
                if (error == 0 && statusCode == 200 && data != null) {
                    setRecording(false);
                    // After a recording the time left is asked for again.
                    queryRecordRemaining();
                } else {
                    CommonUtils.showToast(getApplicationContext(),
                            R.string.ctrl_fail_to_stop_recording);
                }
            }
        });
    }

    private void queryMode() {
        mCameraController.getMode(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    // The mode string is turned into CameraHelper's code; on failure the strip
                    // keeps what it shows.
                    showCameraMode(CameraHelper.toStdCameraMode((String) data));
                }
            }
        });
    }

    private void queryStillRemaining() {
        mCameraController.getStillRemaining(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    mStillRemaining = (String) data;
                    showRemaining();
                }
            }
        });
    }

    private void queryRecordRemaining() {
        mCameraController.getRecordRemaining(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    mRecordRemaining = (String) data;
                    showRemaining();
                }
            }
        });
    }

    /**
     * Shows a camera mode code (CameraHelper's kCameraMode values) on the mode strip. Other modes,
     * such as playback, leave the strip as it is.
     */
    private void showCameraMode(int pMode) {
        // Any record mode selects video on the strip, but only kCameraModeRecording counts as
        // recording.
        if (CameraHelper.isRecordMode(pMode)) {
            mModeSwitch.displayMode(ModeSwitchController.MODE_VIDEO);
            setRecording(pMode == CameraHelper.kCameraModeRecording);
        } else if (CameraHelper.isCaptureMode(pMode)) {
            mModeSwitch.displayMode(ModeSwitchController.MODE_CAPTURE);
            setRecording(false);
        }
        // Runs after the strip changes, so the text matches the mode now shown; for other modes it
        // still redraws the current one.
        showRemaining();
    }

    private void setRecording(boolean pIsRecording) {
        // Only the change from not recording to recording zeroes the time, so when the startRecord
        // reply and asyncRecordStarted both call this, the second call does not reset a running
        // clock.
        if (pIsRecording && !mIsRecording) {
            mRecordTimeTxt.setText(CameraHelper.formatRecordingTiming(0));
        }
        mIsRecording = pIsRecording;
        // GONE also frees the text's space in the layout.
        mRecordTimeTxt.setVisibility(pIsRecording ? View.VISIBLE : View.GONE);
        updateShutter();
    }

    private void updateShutter() {
        if (mModeSwitch.getCurrentMode() == ModeSwitchController.MODE_VIDEO) {
            // For example video mode with mIsRecording true shows ctrl_stop_record; capture mode
            // always shows ctrl_capture.
            mShutterBtn.setText(mIsRecording ? R.string.ctrl_stop_record : R.string.ctrl_start_record);
        } else {
            mShutterBtn.setText(R.string.ctrl_capture);
        }
    }

    /**
     * Pictures left in capture mode, recording time left (hours and minutes) in video mode.
     */
    private void showRemaining() {
        // Capture mode shows mStillRemaining as it is, so before the first reply setText(null)
        // shows nothing; video mode passes mRecordRemaining through formatRecordingRemain.
        if (mModeSwitch.getCurrentMode() == ModeSwitchController.MODE_VIDEO) {
            mRemainTxt.setText(CameraHelper.formatRecordingRemain(mRecordRemaining));
        } else {
            mRemainTxt.setText(mStillRemaining);
        }
    }

    /**
     * The mode strip has already slid to the chosen mode and holds its lock. The lock is released
     * on every reply; on failure the previous mode is shown again.
     */
    private ModeSwitchController.ModeChange mModeChange = new ModeSwitchController.ModeChange() {
        @Override
        public void onModeChangedEventCallback(int selectedMode, final int previousMode) {
            CameraController.CameraRequestListener listener = new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        // After a good switch the screen shows no recording.
                        setRecording(false);
                    } else {
                        Logger.i(TAG, "switch mode failed, error : " + error + " , statusCode : " + statusCode);
                        // The strip goes back to previousMode, and the label follows it.
                        mModeSwitch.displayMode(previousMode);
                        updateShutter();
                        CommonUtils.showToast(getApplicationContext(), R.string.ctrl_fail_to_switch_mode);
                    }
                    // Runs on both paths so the remaining text matches the mode the strip ends on.
                    showRemaining();
                    // Released last, once the strip and text show their final mode.
                    mModeSwitch.releaseLock();
                }
            };
            // Any mode other than video goes to capture.
            if (selectedMode == ModeSwitchController.MODE_VIDEO) {
                mCameraController.toRecMode(listener);
            } else {
                mCameraController.toCaptureMode(listener);
            }
        }
    };

    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Also runs whenever the surface is made again, so the live view comes back after the
            // surface was lost.
            mVideoView.startLiveView();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    // ------------------ RectFrame ------------------

    @Override
    public void onTileChanged(View v, int tile) {
        // No reply listener is passed, so the reply is not handled here.
        mCameraController.doAFAtTile(tile, null);
    }

    @Override
    public void onPositionChanged(View v, float x, float y) {
    }

    @Override
    public void onPositionDoubleClick(View v, float x, float y) {
    }

    @Override
    public void onPositionConfirm(View v, int keycode) {
    }

    /**
     * A horizontal swipe on the live view moves the mode strip one step: left to video, right to
     * capture.
     */
    @Override
    public void onModeChanged(int which) {
        int mode = mModeSwitch.getCurrentMode();
        // From capture a left swipe goes to video; a left swipe in video or a right swipe in
        // capture changes nothing.
        if (which == RectFrame.OnModeChangeListener.LEFT && mode == ModeSwitchController.MODE_CAPTURE) {
            mModeSwitch.changeMode(ModeSwitchController.MODE_VIDEO);
        } else if (which == RectFrame.OnModeChangeListener.RIGHT && mode == ModeSwitchController.MODE_VIDEO) {
            mModeSwitch.changeMode(ModeSwitchController.MODE_CAPTURE);
        }
    }

    // ------------------ camera events ------------------

    @Override
    public void asyncModeChanged(int mode) {
        // Mode changes from the camera use the same rendering as the queried mode.
        showCameraMode(mode);
    }

    @Override
    public void asyncRecordStarted(int sec) {
        setRecording(true);
    }

    @Override
    public void asyncRecordStoped(int sec) {
        setRecording(false);
    }

    @Override
    public void asyncUpdateRecordDuration(int sec) {
        // Only the text changes; whether it shows is up to setRecording.
        mRecordTimeTxt.setText(CameraHelper.formatRecordingTiming(sec));
    }

    @Override
    public void asyncUpdateRecordRemaining(int sec) {
        // Stored as a string so the event and the query fill the same field.
        mRecordRemaining = String.valueOf(sec);
        showRemaining();
    }

    @Override
    public void asyncUpdateStillRemaining(int capture) {
        mStillRemaining = String.valueOf(capture);
        showRemaining();
    }

    @Override
    public void asyncUpdateBatteryLevel(int level) {
        // For example level 85 shows as 85%.
        mBatteryTxt.setText(level + "%");
    }

    @Override
    public void asyncUpdateAfResult(boolean isFocus, long status) {
        mRectFrame.setNormalFocusedTiles(status);
        mRectFrame.postFocusResultAnimation(!isFocus);
    }

    @Override
    public void asyncCardMounted() {
        // A mounted card hides the card error dialog that asyncCardEjected shows.
        HideSdcardErrorDialog();
    }

    @Override
    public void asyncCardEjected() {
        AlertSdcardErrorDialog(HttpError.SDCARD_EJECTED, 0);
    }

    @Override
    public void localEventMonitorStoped() {
        // Only logged; the monitor is not restarted here.
        Logger.i(TAG, "event monitor stopped");
    }

    @Override
    public void asyncHdmiEvent() {
    }

    @Override
    public void asyncUpdatePlaybackDuration(int sec) {
    }

    @Override
    public void asyncUsbCable() {
    }

    @Override
    public void asyncConfigChanged(int id) {
    }

    @Override
    public void asyncNewFileCreated() {
    }

    @Override
    public void localSessionXXXXX() {
    }

    @Override
    public void asyncPcUsbConnected() {
    }

    @Override
    public void asyncStillStreamingReady() {
    }

    @Override
    public void asyncEnterMagnify() {
    }

    @Override
    public void asyncExitMagnify() {
    }

    @Override
    public void asyncTimelapseStarted() {
    }

    @Override
    public void asyncTimelapseStoped() {
    }

    @Override
    public void asyncUpdatePhotoTimelapseDuration(int capture) {
    }

    // ------------------ BaseActivity ------------------

    @Override
    public boolean hasTitleBar() {
        return false;
    }

    @Override
    protected boolean isDealBackgroundWhenOnResume() {
        return true;
    }

    @Override
    protected boolean isDealBackgroundWhenOnPause() {
        return true;
    }

    @Override
    protected boolean needDealCameraDied() {
        return true;
    }

    /**
     * The camera is gone and its pending requests are about to be cancelled, so a pending mode
     * switch never answers: the strip's lock is released here.
     */
    @Override
    protected boolean needDealCodeBlock() {
        // Stops the live view and the event monitor before the lock is released, as onPause does
        // for the first two.
        mVideoView.stopLiveView();
        mCameraController.stopEventMonitor();
        mModeSwitch.releaseLock();
        return false;
    }
}
