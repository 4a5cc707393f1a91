/*
 * Hosts a CamPlayer on this view's surface: the surface callbacks keep track of the current
 * SurfaceHolder, startLiveView builds, prepares and starts a new player for the set url, and
 * stopLiveView or the surface being destroyed stops and releases it. Player events are passed on
 * to the stream and size listeners set by the caller. The url and histogram callback must be set
 * before startLiveView, because openVideo reads them only when it creates the player, and
 * startLiveView fails until the surface exists.
 */
package com.jalvedex.camplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoView extends SurfaceView implements CamPlayer.OnEventListener,
        CamPlayer.OnVideoSizeChangedListener {
	public static final String TAG = "VideoView";
	
	public interface OnStreamEventListener {
		void onEos();
		void onResourceUnavailable();
	}
	
	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(int width, int height);
	}
	
	private String mUrl;
	private SurfaceHolder mSurfaceHolder;
	private CamPlayer mPlayer;
	private OnStreamEventListener mOnStreamEventListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
        private CamPlayer.HistogramCallback mHistogramCallback;
	
	/**
	 * The holder stored by these callbacks is what openVideo needs; until surfaceCreated runs it
	 * is null and startLiveView returns false.
	 */
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "surfaceDestroyed");
			mSurfaceHolder = null;
			// The player is stopped, released and dropped, so stopLiveView, openVideo and
			// surfaceCreated never act on a released player.
			if (mPlayer != null) {
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "surfaceCreated");
			mSurfaceHolder = holder;
			if (mPlayer != null) {
				mPlayer.setDisplay(holder);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			Log.d(TAG, "surfaceChanged size changed " + w + "," + h);
			// The display is set again on each change so an existing player draws to the holder
			// that is current now.
			mSurfaceHolder = holder;
			if (mPlayer != null) {
				mPlayer.setDisplay(holder);
			}
		}
	};
	
	public VideoView(Context context) {
		super(context);
		initVideoView();
	}
	
	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVideoView();
	}
	
	public void setOnStreamEventListener(OnStreamEventListener l) {
		mOnStreamEventListener = l;
	}
	
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		mOnVideoSizeChangedListener = l;
	}

         public void setHistogramCallback(CamPlayer.HistogramCallback cb) {
             mHistogramCallback = cb;
         }
	
	private void initVideoView() {
		// Registered from every constructor, so surface lifecycle events are tracked from the
		// moment the view exists.
		getHolder().addCallback(mSHCallback);
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public boolean startLiveView() {
		// A negative result means the url or surface was missing or prepareUrl failed; in either
		// case start is never called.
		if (openVideo() < 0) return false;
		// After openVideo succeeds the player is non-null, so the outcome rests on start: any
		// negative value makes this return false.
		return (mPlayer != null ? mPlayer.start() : 0) >= 0;
	}
	
	public void stopLiveView() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	/**
	 * Creates a new player for the current url and surface.
	 * @return -1 if the url or surface is missing, otherwise the result of prepareUrl
	 */
	private int openVideo() {
		if (mUrl == null
			|| mSurfaceHolder == null) {
			return -1;
		}
		
		// A player left from an earlier startLiveView is released before it is replaced, so two
		// players never hold the same surface.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		
		mPlayer = new CamPlayer();
		mPlayer.setDisplay(mSurfaceHolder);
		mPlayer.setScreenOnWhilePlaying(true);
		mPlayer.setOnEosListener(this);
		mPlayer.setOnVideoSizeChangedListener(this);
                // The callback is read only here, so changing it later affects only the next
                // player created.
                mPlayer.setHistogramCallback(mHistogramCallback);
		return mPlayer.prepareUrl(mUrl);
	}
	
	@Override
	public void onVideoSizeChanged(int w, int h) {
		Log.d(TAG, "size changed " + w + " " + h);
		// Without a registered listener the size change is only logged.
		if (mOnVideoSizeChangedListener != null) {
			mOnVideoSizeChangedListener.onVideoSizeChanged(w, h);
		}
	}
	
	@Override
	public void onEos() {
		if (mOnStreamEventListener != null) {
			mOnStreamEventListener.onEos();
		}
	}

	@Override
	public void onResourceUnavailable() {
		// Without a stream listener this event is dropped.
		if (mOnStreamEventListener != null) {
			mOnStreamEventListener.onResourceUnavailable();
		}
	}
}
