/*
 * Plays one video through IjkVideoView, choosing a local file when it exists and otherwise the URL
 * from the intent. The media controller gets the media info, position and origin from the same
 * intent. Lifecycle callbacks share state in a fixed order. onPause records whether playback was
 * running and pauses it. onStop stores the current position and tears the player down. onResume
 * resumes the view, seeks back to the stored position and restarts playback if it had been
 * playing. A configuration change only relayouts the controller when the orientation actually
 * differs.
 */
package com.renvozo.smartcamera;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.ijkplayer.IjkVideoView;
import com.renvozo.smartcamera.ijkplayer.Settings;
import com.renvozo.smartcamera.media.widget.MediaController;
import com.renvozo.smartcamera.utils.Logger;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlaybackVideoActivity extends BaseActivity implements IMediaPlayer.OnCompletionListener {

    private static final String TAG = "PlaybackVideoActivity";
    private IjkVideoView mVideoView;
    private View mBufferingIndicator;
    private String mVideoUrl;
    private String mVideoPath;
    private Settings mSettings;
    private MediaInfo mMediaInfo = null;
    /**
     * Index passed as media_pos to the controller together with mMediaInfo.
     */
    private int mMediaPos = 0;
    private int mIntentFrom = 0;
    private MediaController mMediaController;
    private boolean mBackPressed;
    /**
     * Position saved in onStop for onResume to seek to; -1 means nothing is pending.
     */
    private int mCurrentPos = -1;
    /**
     * Set in onPause from the real play state, so onResume restarts only a video that was playing,
     * not one the user had paused.
     */
    private boolean mIsPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_player);

        mSettings = new Settings(this);

        // The native libraries must be loaded before the view creates a player;
        // native_profileBegin is paired with native_profileEnd in onStop.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        mMediaInfo = (MediaInfo) getIntent().getSerializableExtra("media_info");
        mVideoUrl = getIntent().getStringExtra("video_url");
        mVideoPath = getIntent().getStringExtra("video_path");
        mMediaPos = getIntent().getIntExtra("media_pos", 0);
        mIntentFrom = getIntent().getIntExtra("intent_key_intent_from", 0);
        mMediaController = new MediaController(this);
        mMediaController.setIntentFrom(mIntentFrom);
        // The controller receives this activity, the media info and its position from the intent.
        mMediaController.setResourceData(this, mMediaInfo, mMediaPos);
        mVideoView.setActivity(this);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setBufferingView(mBufferingIndicator);
        mVideoView.setOnCompletionListener(this);

        // prefer the local file when it exists, otherwise stream from the url
        String videoPath = mVideoUrl;
        File vedioFile = null;
        if (!TextUtils.isEmpty(mVideoPath)) {
            vedioFile = new File(mVideoPath);
        }
        // An empty video_path, or a path to a missing file, leaves the URL in place; only an
        // existing file replaces it.
        if (vedioFile != null && vedioFile.exists()) {
            videoPath = mVideoPath;
        }

        mVideoView.setVideoPath(videoPath);
        mVideoView.requestFocus();
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        Logger.i("PlaybackVideoActivity", "PlaybackVideoActivity onPause");
        // Read before pause() is called, since after pausing the view would always report not
        // playing.
        mIsPlaying = mVideoView.isPlaying();
        mVideoView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.i("PlaybackVideoActivity", "PlaybackVideoActivity onResume");
        mVideoView.resume();

        // Only a positive saved position causes a seek, so neither the -1 marker nor position 0
        // triggers one. It is reset afterwards so a later resume does not seek again.
        if (mCurrentPos > 0) {
            mVideoView.seekTo(mCurrentPos);
            mCurrentPos = -1;
        }

        // Cleared before restarting so that the restart happens once per pause.
        if (mIsPlaying) {
            mIsPlaying = false;
            mVideoView.requestFocus();
            mVideoView.start();
        }
        super.onResume();
    }

    @Override
    public boolean hasTitleBar() {
        return false;
    }

    @Override
    public void initView() {
        mBufferingIndicator = findViewById(R.id.act_player_buffering_indicator);
        mVideoView = (IjkVideoView) findViewById(R.id.act_player_video_view);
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
        // Returns whatever GalleryItemActivity's static mCurrentFromNetwork holds at the moment of
        // the call.
        return GalleryItemActivity.mCurrentFromNetwork;
    }

    @Override
    protected boolean needDealCodeBlock() {
        return false;
    }

    @Override
    public void onBackPressed() {
        mBackPressed = true;
        finishActivity();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        Logger.i("IJKMEDIA", "onstop begin----------");
        super.onStop();

        // Captured before stopPlayback and release, which tear down the player that knows the
        // position.
        mCurrentPos = mVideoView.getCurrentPosition();

        Logger.i("IJKMEDIA", "onstop begin----------1");
        mVideoView.stopPlayback();
        Logger.i("IJKMEDIA", "onstop begin----------2");
        mVideoView.release(true);
        Logger.i("IJKMEDIA", "onstop begin----------3");
        mVideoView.stopBackgroundPlay();
        Logger.i("IJKMEDIA", "onstop begin----------4");
        IjkMediaPlayer.native_profileEnd();
        Logger.i("IJKMEDIA", "onstop end----------");
    }
    
    @Override
    protected void onDestroy() {
        mVideoView.resetAct();
        mMediaController.resetVolume();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        // The controller keeps its own orientation value. It is only updated and relaid out when
        // the new configuration differs, for example when the device turns from portrait to
        // landscape.
        if (mMediaController.getOrientation() != newOrientation) {
            mMediaController.setOrientation(newOrientation);
            mMediaController.refreshLayout();
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {

    }
}
