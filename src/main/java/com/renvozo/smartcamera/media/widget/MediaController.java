/*
 * Drives the player's controls through a main-thread Handler. MSG_SHOW_PROGRESS refreshes the seek
 * bar and the times every 500 ms while the bars show and no drag is under way, and MSG_FADE_OUT
 * hides the bars after a timeout. Play controls act only after setVideoView, which
 * IjkVideoView.setMediaController calls. Back, previous and next act only after setResourceData
 * has given the activity and the gallery position. Previous and next ask GalleryDataHelper for a
 * neighbouring position and set its path on the same IjkVideoView. The sound button mutes the
 * music stream and remembers the volume for resetVolume.
 */
package com.renvozo.smartcamera.media.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvozo.smartcamera.BaseActivity;
import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.data.MediaRelationInfo;
import com.renvozo.smartcamera.data.helper.DownloadManager;
import com.renvozo.smartcamera.data.helper.GalleryDataHelper;
import com.renvozo.smartcamera.ijkplayer.IjkVideoView;
import com.renvozo.smartcamera.utils.Constant;

import java.io.File;
import java.util.Locale;

/**
 * The player's controls, lying over the IjkVideoView: a top bar (back, title, sound) and a bottom
 * bar (time, seek bar, previous, play/pause, next). A tap on the picture shows or hides the bars;
 * they hide by themselves while the video plays. Previous and next play the neighbouring videos of
 * the same day in the gallery list the player was opened from.
 */
public class MediaController extends FrameLayout implements View.OnClickListener {

    /**
     * Default number of ms before the bars hide while the video plays.
     */
    private static final int SHOW_TIMEOUT = 3000;
    private static final int MSG_FADE_OUT = 1;
    private static final int MSG_SHOW_PROGRESS = 2;
    /**
     * Seek bar resolution: progress 0..1000 maps linearly onto 0..duration, so each step is a
     * thousandth of the video.
     */
    private static final int SEEK_MAX = 1000;

    private IjkVideoView mVideoView;
    private BaseActivity mActivity;
    /**
     * The gallery list that positions refer to. setResourceData reads it, so setIntentFrom must
     * come first.
     */
    private int mIntentFrom = GalleryDataHelper.SOURCE_FROM_CAMERA;
    private MediaRelationInfo mRelationInfo;
    /**
     * Taken from the configuration at construction; setOrientation changes only this field, and
     * refreshLayout applies it.
     */
    private int mOrientation;
    /**
     * Starts true because the inflated bars are visible; a tap on the centre area toggles on this
     * value.
     */
    private boolean mShowing = true;
    /**
     * True during a seek bar touch; setProgress then leaves the bar and times alone, so the user's
     * thumb is not moved.
     */
    private boolean mDragging = false;
    private AudioManager mAudioManager;
    /** The music volume before the sound was switched off; -1 while the sound is on. */
    private int mSavedVolume = -1;

    private View mActionBar;
    private ImageView mBackImgVi;
    private TextView mBackTxt;
    private TextView mTitleTxt;
    private ImageView mSoundImgVi;
    private View mBottomBar;
    private TextView mCurrentTimeTxt;
    private TextView mTotalTimeTxt;
    private SeekBar mSeekBar;
    private ImageView mPlayPauseImgVi;
    private ImageView mPrevImgVi;
    private ImageView mNextImgVi;
    /** The top bar's height and the back image's left padding as the layout gives them (landscape). */
    private int mActionBarHeight;
    private int mBackPaddingLeft;

    /**
     * MSG_SHOW_PROGRESS posts itself again every 500 ms and stops once the bars hide or a drag
     * starts; show starts it again.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FADE_OUT:
                    hide();
                    break;
                case MSG_SHOW_PROGRESS:
                    setProgress();
                    if (mShowing && !mDragging) {
                        sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 500);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public MediaController(Context pContext) {
        super(pContext);
        mAudioManager = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
        mOrientation = getResources().getConfiguration().orientation;
        View.inflate(pContext, R.layout.player_media_controller, this);

        mActionBar = findViewById(R.id.player_media_controller_actionbarRelLay);
        mBackImgVi = (ImageView) findViewById(R.id.player_media_ctrl_actionbar_imgViBack);
        mBackTxt = (TextView) findViewById(R.id.player_media_ctrl_actionbar_txtBack);
        mTitleTxt = (TextView) findViewById(R.id.player_media_ctrl_actionbar_txtTitle);
        mSoundImgVi = (ImageView) findViewById(R.id.player_media_ctrl_actionbar_imgViSound);
        mBottomBar = findViewById(R.id.player_media_controller_bottombarRelLay);
        mCurrentTimeTxt = (TextView) findViewById(R.id.player_media_controller_txt_currentTime);
        mTotalTimeTxt = (TextView) findViewById(R.id.player_media_controller_txt_totalTime);
        mSeekBar = (SeekBar) findViewById(R.id.player_media_controller_seekbar);
        mPlayPauseImgVi = (ImageView) findViewById(R.id.player_media_controller_imgvi_playPause);
        mPrevImgVi = (ImageView) findViewById(R.id.player_media_controller_imgvi_prev);
        mNextImgVi = (ImageView) findViewById(R.id.player_media_controller_imgvi_next);

        // The layout's values are read before refreshLayout changes them, so landscape can restore
        // them after portrait.
        mActionBarHeight = mActionBar.getLayoutParams().height;
        mBackPaddingLeft = mBackImgVi.getPaddingLeft();

        mBackImgVi.setOnClickListener(this);
        mBackTxt.setOnClickListener(this);
        mSoundImgVi.setOnClickListener(this);
        mPlayPauseImgVi.setOnClickListener(this);
        mPrevImgVi.setOnClickListener(this);
        mNextImgVi.setOnClickListener(this);
        findViewById(R.id.player_media_controller_centerArea).setOnClickListener(this);
        mSeekBar.setMax(SEEK_MAX);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);

        // With no relation info yet, both previous and next start disabled.
        updatePrevNext();
        refreshLayout();
    }

    public void setIntentFrom(int pIntentFrom) {
        mIntentFrom = pIntentFrom;
    }

    /**
     * The media being played and its position in the gallery list (of the source set by
     * setIntentFrom), from which previous and next are found.
     */
    public void setResourceData(BaseActivity pActivity, MediaInfo pMediaInfo, int pPos) {
        mActivity = pActivity;
        // requestTitle gives the day's counts and the neighbour positions for pPos; the title and
        // the buttons are both derived from it.
        mRelationInfo = GalleryDataHelper.getInstance(pActivity).requestTitle(pMediaInfo, pPos, mIntentFrom);
        updateTitle();
        updatePrevNext();
    }

    public void setVideoView(IjkVideoView pVideoView) {
        mVideoView = pVideoView;
        updatePausePlay();
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int pOrientation) {
        mOrientation = pOrientation;
    }

    /**
     * Portrait takes the vertical bar height and the vertical button images, landscape the
     * layout's own bar and the horizontal images.
     */
    public void refreshLayout() {
        boolean portrait = (mOrientation == Configuration.ORIENTATION_PORTRAIT);
        ViewGroup.LayoutParams params = mActionBar.getLayoutParams();
        params.height = portrait ? getResources().getDimensionPixelSize(R.dimen.video_player_vertical_actionbar_height)
                : mActionBarHeight;
        mActionBar.setLayoutParams(params);
        int paddingLeft = portrait ? getResources().getDimensionPixelSize(R.dimen.video_player_vertical_actionbar_backImg_padding_left)
                : mBackPaddingLeft;
        mBackImgVi.setPadding(paddingLeft, mBackImgVi.getPaddingTop(), mBackImgVi.getPaddingRight(),
                mBackImgVi.getPaddingBottom());
        mPrevImgVi.setImageResource(portrait ? R.drawable.selector_videoplay_vertical_prev
                : R.drawable.selector_videoplay_horizon_prev);
        mNextImgVi.setImageResource(portrait ? R.drawable.selector_videoplay_vertical_next
                : R.drawable.selector_videoplay_horizon_next);
        // The play/pause image also depends on orientation, so it is refreshed here.
        updatePausePlay();
    }

    /**
     * Gives the music stream back the volume it had before the sound was switched off here.
     */
    public void resetVolume() {
        // Acts only when this controller muted the sound. Flags 0 restore the volume without
        // showing the system volume UI.
        if (mSavedVolume >= 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume, 0);
            mSavedVolume = -1;
            mSoundImgVi.setSelected(false);
        }
    }

    private void switchSound() {
        // mSavedVolume doubles as the mute flag. For example, with volume 7 a press saves 7 and
        // sets the stream to 0; a second press restores 7 and sets mSavedVolume back to -1.
        if (mSavedVolume < 0) {
            mSavedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            mSoundImgVi.setSelected(true);
        } else {
            resetVolume();
        }
    }

    public void show() {
        show(SHOW_TIMEOUT);
    }

    /**
     * Shows the bars; while the video plays they hide after pTimeout ms (0: they stay).
     */
    public void show(int pTimeout) {
        mShowing = true;
        mActionBar.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
        updatePausePlay();
        // Removing before sending keeps a single progress loop running, however often show is
        // called.
        mHandler.removeMessages(MSG_SHOW_PROGRESS);
        mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        mHandler.removeMessages(MSG_FADE_OUT);
        // A paused or stopped video keeps the bars up, and pTimeout 0, used while dragging, keeps
        // them up too.
        if (pTimeout != 0 && mVideoView != null && mVideoView.isPlaying()) {
            mHandler.sendEmptyMessageDelayed(MSG_FADE_OUT, pTimeout);
        }
    }

    public void hide() {
        mShowing = false;
        mActionBar.setVisibility(View.GONE);
        mBottomBar.setVisibility(View.GONE);
        mHandler.removeMessages(MSG_SHOW_PROGRESS);
        mHandler.removeMessages(MSG_FADE_OUT);
    }

    public void updatePausePlay() {
        boolean portrait = (mOrientation == Configuration.ORIENTATION_PORTRAIT);
        boolean playing = mVideoView != null && mVideoView.isPlaying();
        if (playing) {
            mPlayPauseImgVi.setImageResource(portrait ? R.drawable.selector_videoplay_vertical_pause
                    : R.drawable.selector_videoplay_horizon_pause);
        } else {
            mPlayPauseImgVi.setImageResource(portrait ? R.drawable.selector_videoplay_vertical_play
                    : R.drawable.selector_videoplay_horizon_play);
        }
    }

    private int setProgress() {
        if (mVideoView == null || mDragging) {
            return 0;
        }
        // For example, position 30000 of duration 120000 gives 1000*30000/120000 = 250, and 40%
        // buffered gives a secondary progress of 400. The long cast keeps 1000*position from
        // overflowing for videos longer than about 35 minutes.
        int position = mVideoView.getCurrentPosition();
        int duration = mVideoView.getDuration();
        // Duration is 0 before preparation, and dividing by it would fail, so the bar is set to 0.
        if (duration > 0) {
            mSeekBar.setProgress((int) ((long) SEEK_MAX * position / duration));
        } else {
            mSeekBar.setProgress(0);
        }
        mSeekBar.setSecondaryProgress(mVideoView.getBufferPercentage() * SEEK_MAX / 100);
        mCurrentTimeTxt.setText(stringForTime(position));
        mTotalTimeTxt.setText(stringForTime(duration));
        return position;
    }

    private static String stringForTime(int pMillis) {
        // Negative values show as 00:00, and hours appear only when nonzero: 3725000 ms gives
        // 1:02:05 and 65000 ms gives 01:05.
        int totalSeconds = Math.max(pMillis, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // show(0) keeps the bars from hiding during the drag, and the progress loop is stopped
            // so it does not move the thumb.
            show(0);
            mDragging = true;
            mHandler.removeMessages(MSG_SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && mVideoView != null) {
                // Only the time text follows the thumb; the seek itself waits for the release. For
                // example, progress 500 of a 120000 ms video shows 01:00.
                long position = (long) mVideoView.getDuration() * progress / SEEK_MAX;
                mCurrentTimeTxt.setText(stringForTime((int) position));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            if (mVideoView != null) {
                // Converts the final thumb place to ms. Before preparation the duration is 0, so
                // this asks for position 0.
                mVideoView.seekTo((int) ((long) mVideoView.getDuration() * bar.getProgress() / SEEK_MAX));
            }
            // show restarts the progress loop and the hide timer that onStartTrackingTouch
            // stopped.
            show();
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.player_media_ctrl_actionbar_imgViBack || id == R.id.player_media_ctrl_actionbar_txtBack) {
            if (mActivity != null) {
                // Back goes through the activity's own back handling, as the hardware key would.
                mActivity.onBackPressed();
            }
        } else if (id == R.id.player_media_ctrl_actionbar_imgViSound) {
            switchSound();
            show();
        } else if (id == R.id.player_media_controller_imgvi_playPause) {
            if (mVideoView != null) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mVideoView.start();
                }
            }
            // Calling show after toggling also re-evaluates the fade-out, so the hide timer
            // follows the new play state.
            show();
        } else if (id == R.id.player_media_controller_imgvi_prev) {
            playRelated(MediaRelationInfo.PRE_VIDEO);
        } else if (id == R.id.player_media_controller_imgvi_next) {
            playRelated(MediaRelationInfo.NEXT_VIDEO);
        } else if (id == R.id.player_media_controller_centerArea) {
            if (mShowing) {
                hide();
            } else {
                show();
            }
        }
    }

    /**
     * GalleryDataHelper.getMediaRelationInfo moves to the video before the current one (direction
     * 0, MediaRelationInfo.PRE_VIDEO) or after it (1, NEXT_VIDEO) within the same day, and leaves
     * the position as it is when there is none.
     */
    private void playRelated(int pDirection) {
        // Does nothing before setResourceData and setVideoView.
        if (mRelationInfo == null || mActivity == null || mVideoView == null) {
            return;
        }
        GalleryDataHelper helper = GalleryDataHelper.getInstance(mActivity);
        int oldPos = mRelationInfo.mPosition;
        // When there is no neighbour the position is unchanged and no new video is loaded, but the
        // title, buttons and bars are still refreshed.
        mRelationInfo = helper.getMediaRelationInfo(mRelationInfo, pDirection, mIntentFrom);
        if (mRelationInfo.mPosition != oldPos) {
            MediaInfo info = helper.getPosMediaInfo(mRelationInfo.mPosition, mIntentFrom);
            if (info != null) {
                // setVideoPath opens the new file at once, and start sets the target so it plays
                // as soon as it is prepared.
                mVideoView.setVideoPath(getPlayPath(info));
                mVideoView.start();
            }
        }
        updateTitle();
        updatePrevNext();
        show();
    }

    /**
     * As the player screen does: a local item plays its file; a camera item plays its downloaded
     * copy when there is one, else the stream from the camera.
     */
    private String getPlayPath(MediaInfo pInfo) {
        // Any source other than the camera plays the local path directly.
        if (mIntentFrom != GalleryDataHelper.SOURCE_FROM_CAMERA) {
            return pInfo.getMediaLocalPath();
        }
        String savedName = pInfo.getMediaFileNameSaved();
        // If the item carries no saved name, the DownloadManager record for its media key is asked
        // for one.
        if (TextUtils.isEmpty(savedName)) {
            MediaInfo dbInfo = DownloadManager.getInstance(mActivity.getApplicationContext()).getMediaInfo(pInfo.getMediaKey());
            if (dbInfo != null) {
                savedName = dbInfo.getMediaFileNameSaved();
            }
        }
        if (!TextUtils.isEmpty(savedName)) {
            File savedFile = new File(Constant.VIDEO_DOWNLOAD_DIR, savedName);
            // A saved name whose file no longer exists falls through to streaming from the camera.
            if (savedFile.exists()) {
                return savedFile.getAbsolutePath();
            }
        }
        return CameraController.MEIGO_HOST + pInfo.getMediaUrl();
    }

    /**
     * The place in the day's group, as the viewer's title: "5/12".
     */
    private void updateTitle() {
        if (mRelationInfo != null) {
            // mPreCount items come before this one, so it is number mPreCount+1 of mCategoryCount;
            // 4 before, out of 12, gives 5/12.
            mTitleTxt.setText((mRelationInfo.mPreCount + 1) + "/" + mRelationInfo.mCategoryCount);
        } else {
            mTitleTxt.setText("");
        }
    }

    private void updatePrevNext() {
        // A neighbour needs both a nonzero count on that side and a known position, not -1.
        boolean hasPrev = mRelationInfo != null && mRelationInfo.mPreCount != 0 && mRelationInfo.mPreVideoPos != -1;
        boolean hasNext = mRelationInfo != null && mRelationInfo.mAfterCount != 0 && mRelationInfo.mNextVideoPos != -1;
        mPrevImgVi.setEnabled(hasPrev);
        mNextImgVi.setEnabled(hasNext);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping pending messages stops the progress loop and the fade-out from touching the
        // views after detach.
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
