/*
 * Plays one video through IjkMediaPlayer and tracks two states: the state the player is in, and
 * the state that was asked for. Because of this, start, pause and seekTo calls made before
 * preparation take effect later, in onPrepared. setVideoPath turns the path into mUri. openVideo
 * then frees any old player, wires the listeners, hands over the surface if one exists and
 * prepares asynchronously. The surface callbacks bind and unbind the drawing Surface independently
 * of the player, so either may come first. Errors set both states to STATE_ERROR and, when an
 * activity is set and not finishing, show a dialog whose button finishes that activity.
 */
package com.renvozo.smartcamera.ijkplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.renvozo.smartcamera.BaseActivity;
import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.media.widget.MediaController;
import com.renvozo.smartcamera.utils.Logger;

import java.io.File;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one video through IjkMediaPlayer on a SurfaceView, or a TextureView when the player
 * settings ask for it. The player is opened as soon as a path is set and takes the surface whenever
 * one is there; the MediaController lies over the picture as a child of this view.
 */
public class IjkVideoView extends FrameLayout {

    private static final String TAG = "IjkVideoView";

    /**
     * isInPlaybackState counts PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED as states in which
     * the player is started, paused, sought or asked for position and duration. ERROR, IDLE and
     * PREPARING are not.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Read at construction for the kind of render view, and again at each surface loss for
     * background play.
     */
    private Settings mSettings;
    private Uri mUri;
    private IMediaPlayer mMediaPlayer = null;
    /** The state the player is in, and the one asked for (reached once the player is prepared). */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    /**
     * Position in ms kept by seekTo until onPrepared applies it; 0 means none. setVideoPath resets
     * it, so a new video starts at its beginning.
     */
    private int mSeekWhenPrepared = 0;
    /**
     * Last value from the buffering listener. openVideo resets it to 0 for each new player, and
     * getBufferPercentage reports it only while a player exists.
     */
    private int mCurrentBufferPercentage = 0;
    /**
     * Video size in pixels from the player. While either value is 0, onMeasure leaves the render
     * view at its default measure.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * A TextureView or a SurfaceView, fixed at construction; its surface callbacks fill mSurface.
     */
    private View mRenderView;
    /**
     * The surface currently available for drawing, or null while none exists. openVideo hands it
     * to a new player, and bindSurface hands it to an existing one.
     */
    private Surface mSurface = null;
    /** A TextureView's Surface is made here and released here; a SurfaceView's is not. */
    private boolean mOwnsSurface = false;

    private MediaController mMediaController;
    private View mBufferingView;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    /**
     * Needed only to show the error dialog and to finish the screen from it; resetAct clears it.
     */
    private BaseActivity mActivity;
    /**
     * At most one exists at a time, because a new error dismisses a dialog that is still showing.
     */
    private AlertDialog mErrorDialog;

    public IjkVideoView(Context pContext) {
        this(pContext, null);
    }

    public IjkVideoView(Context pContext, AttributeSet pAttrs) {
        this(pContext, pAttrs, 0);
    }

    /**
     * The choice of render view is read only here, so changing the setting affects only views
     * created later.
     */
    public IjkVideoView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
        mSettings = new Settings(pContext);
        setFocusable(true);
        setFocusableInTouchMode(true);
        if (mSettings.getEnableTextureView()) {
            TextureView textureView = new TextureView(pContext);
            textureView.setSurfaceTextureListener(mSurfaceTextureListener);
            mRenderView = textureView;
        } else {
            SurfaceView surfaceView = new SurfaceView(pContext);
            surfaceView.getHolder().addCallback(mSHCallback);
            mRenderView = surfaceView;
        }
        // The render view is added first, so a MediaController added later by setMediaController
        // is drawn above it.
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setActivity(BaseActivity pActivity) {
        mActivity = pActivity;
    }

    /**
     * Drops the activity (called from its onDestroy), with the error dialog shown on it.
     */
    public void resetAct() {
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }
        mErrorDialog = null;
        mActivity = null;
    }

    /**
     * Setting a new controller removes the old one first, so at most one is a child; passing null
     * only removes it.
     */
    public void setMediaController(MediaController pController) {
        if (mMediaController != null) {
            removeView(mMediaController);
        }
        mMediaController = pController;
        if (mMediaController != null) {
            mMediaController.setVideoView(this);
            addView(mMediaController, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setBufferingView(View pBufferingView) {
        mBufferingView = pBufferingView;
        // The buffering view is shown at once if a preparation is already running, because
        // openVideo's showBuffering call came before this view was known.
        showBuffering(mCurrentState == STATE_PREPARING);
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener pListener) {
        mOnCompletionListener = pListener;
    }

    /**
     * A local file path or a stream URL; the player is opened at once.
     */
    public void setVideoPath(String pPath) {
        // An empty or null path leaves mUri null, and openVideo then returns without touching a
        // player that is already open.
        if (TextUtils.isEmpty(pPath)) {
            mUri = null;
        } else if (Uri.parse(pPath).getScheme() == null) {
            mUri = Uri.fromFile(new File(pPath));
        } else {
            mUri = Uri.parse(pPath);
        }
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        // The old player is freed but mTargetState is kept, so a video that was asked to play
        // starts once the new one is prepared.
        release(false);
        try {
            mMediaPlayer = new IjkMediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mCurrentBufferPercentage = 0;
            mMediaPlayer.setDataSource(getContext(), mUri);
            // With no surface yet, the player prepares without one; bindSurface attaches the
            // surface when it appears.
            if (mSurface != null) {
                mMediaPlayer.setSurface(mSurface);
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once, and mPreparedListener moves the state to PREPARED
            // later.
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
            showBuffering(true);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Logger.w(TAG, "Unable to open " + mUri + ": " + e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public void start() {
        // Before preparation only the target is recorded; onPrepared calls start again, and then
        // the player really starts. The screen stays on while the state is PLAYING.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            setKeepScreenOn(true);
        }
        mTargetState = STATE_PLAYING;
        if (mMediaController != null) {
            mMediaController.show();
        }
    }

    public void pause() {
        // The target is recorded as PAUSED even during preparation, so a video paused while
        // preparing stays paused after onPrepared.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
            setKeepScreenOn(false);
        }
        mTargetState = STATE_PAUSED;
        if (mMediaController != null) {
            mMediaController.show();
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * Reopens the video after stopPlayback or release; a player still open goes on as it is.
     */
    public void resume() {
        // openVideo reuses the kept mUri. After stopPlayback the target is IDLE, so the reopened
        // video waits for start; after release(false), a kept PLAYING target starts it.
        if (mMediaPlayer == null) {
            openVideo();
        }
    }

    /**
     * Before the player is prepared the position is kept and sought once it is.
     */
    public void seekTo(int pMsec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(pMsec);
            // Clearing the pending seek stops a later onPrepared from repeating it.
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = pMsec;
        }
    }

    public int getCurrentPosition() {
        // Returns 0 outside a playback state, so the controller shows 00:00 during preparation.
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : 0;
    }

    public int getBufferPercentage() {
        return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
    }

    public void stopPlayback() {
        // Unlike release, this stops a player that is in a playback state before freeing it, and
        // it always clears the target.
        if (mMediaPlayer != null) {
            if (isInPlaybackState()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
            setKeepScreenOn(false);
            showBuffering(false);
        }
    }

    /**
     * Frees the player; with pClearTargetState the wish to play is dropped too, else a later open
     * plays again.
     */
    public void release(boolean pClearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (pClearTargetState) {
                mTargetState = STATE_IDLE;
            }
            setKeepScreenOn(false);
            showBuffering(false);
        }
    }

    /**
     * Ends a playback that went on without a surface (background play, see Settings).
     */
    public void stopBackgroundPlay() {
        // Applies only when no surface is bound, that is, when the player was left running after
        // its surface went away.
        if (mMediaPlayer != null && mSurface == null) {
            release(true);
        }
    }

    private void showBuffering(boolean pShow) {
        if (mBufferingView != null) {
            mBufferingView.setVisibility(pShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The picture keeps the video's aspect ratio, as large as fits in this view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // The frame takes the size its parent allows; only the render view is resized, and
            // Gravity.CENTER centres it. For example, take a 1920x1080 view and a 640x480 video:
            // 640*1080 = 691200 is not greater than 1920*480 = 921600, so width becomes
            // 1080*640/480 = 1440 and the picture is 1440x1080. The long casts keep the cross
            // products from overflowing.
            if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
                height = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else {
                width = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
            mRenderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Records whether the surface is owned, so unbindSurface releases only a TextureView's
     * surface. A player that is already open switches to it now; one opened later gets it in
     * openVideo.
     */
    private void bindSurface(Surface pSurface, boolean pOwned) {
        mSurface = pSurface;
        mOwnsSurface = pOwned;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(pSurface);
        }
    }

    /**
     * The player is detached before the surface is released. Without background play, a playing
     * video is paused, which also sets the target to PAUSED, so it does not resume by itself when
     * a surface returns.
     */
    private void unbindSurface() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
            if (!mSettings.getEnableBackgroundPlay() && isPlaying()) {
                pause();
            }
        }
        if (mSurface != null && mOwnsSurface) {
            mSurface.release();
        }
        mSurface = null;
    }

    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The SurfaceView owns this surface, so it is bound as not owned and unbindSurface
            // will not release it.
            bindSurface(holder.getSurface(), false);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            unbindSurface();
        }
    };

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A new Surface wraps the texture, is owned here and is released in unbindSurface.
            bindSurface(new Surface(surface), true);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            unbindSurface();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Applies what was asked during preparation: first the pending seek, then start if the
            // target is PLAYING; otherwise it shows the controller so the user can start.
            mCurrentState = STATE_PREPARED;
            showBuffering(false);
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            // The now-known video size makes onMeasure fit the render view.
            requestLayout();
            // The pending position is copied first because seekTo clears mSeekWhenPrepared; the
            // state is already PREPARED, so seekTo reaches the player.
            int seekToPosition = mSeekWhenPrepared;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
            } else if (mMediaController != null) {
                mMediaController.show();
            }
        }
    };

    private IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            requestLayout();
        }
    };

    private IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // PLAYBACK_COMPLETED still counts as a playback state, so start and seekTo from the
            // controller still reach this player.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            setKeepScreenOn(false);
            if (mMediaController != null) {
                mMediaController.show();
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Only buffering start and end are handled; every info code is reported as handled.
            if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                showBuffering(true);
            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                showBuffering(false);
            }
            return true;
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            mCurrentBufferPercentage = percent;
        }
    };

    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Logger.e(TAG, "Error: " + what + "," + extra);
            // Both states become ERROR, so start and the getters ignore this player until a new
            // one is opened. The controller's image is updated because isPlaying is now false.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            setKeepScreenOn(false);
            showBuffering(false);
            if (mMediaController != null) {
                mMediaController.updatePausePlay();
            }
            showErrorDialog(what, extra);
            return true;
        }
    };

    /**
     * Tells what went wrong; its button leaves the player screen.
     */
    private void showErrorDialog(int pWhat, int pExtra) {
        // With no activity (never set, or cleared by resetAct) or a finishing one, the error is
        // only logged.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        int messageId;
        // what is checked first for two specific errors; otherwise extra picks the message. For
        // example, what MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO gives the I/O text.
        if (pWhat == IMediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            messageId = R.string.ijk_videoview_error_text_invalid_progressive_playback;
        } else if (pWhat == IMediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            messageId = R.string.ijk_videoview_error_text_server_died;
        } else if (pExtra == IMediaPlayer.MEDIA_ERROR_IO) {
            messageId = R.string.ijk_videoview_error_text_io;
        } else if (pExtra == IMediaPlayer.MEDIA_ERROR_MALFORMED) {
            messageId = R.string.ijk_videoview_error_text_malformed;
        } else if (pExtra == IMediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            messageId = R.string.ijk_videoview_error_text_unsupported;
        } else if (pExtra == IMediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            messageId = R.string.ijk_videoview_error_text_time_out;
        } else {
            messageId = R.string.ijk_videoview_error_text_unknown;
        }
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }
        // The dialog is not cancelable, so OK is the only way out, and OK finishes the activity.
        mErrorDialog = new AlertDialog.Builder(mActivity)
                .setMessage(messageId)
                .setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The activity is checked again because resetAct may have cleared it while
                        // the dialog was up.
                        if (mActivity != null) {
                            mActivity.finishActivity();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }
}
