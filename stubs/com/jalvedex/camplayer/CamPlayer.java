// Stand-in for the camera live-view player (com.jalvedex.camplayer.CamPlayer, a native library that
// decodes the camera's live stream onto a surface). Written from its caller, VideoView. It decodes
// nothing: it keeps the player's state, draws a plain frame on the surface it is given while it
// plays and reports that frame's size; starting with no surface reports onResourceUnavailable.
// With no stream read there is no end of stream, so onEos is never reported.
package com.jalvedex.camplayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.SurfaceHolder;

public class CamPlayer {

    public interface OnEventListener {
        void onEos();
        void onResourceUnavailable();
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    /** Receives the stream's histogram: nothing in the app implements one. */
    public interface HistogramCallback {
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_STOPPED = 3;
    private static final int STATE_RELEASED = 4;

    private int mState = STATE_IDLE;
    private String mUrl;
    private SurfaceHolder mHolder;
    private boolean mScreenOnWhilePlaying;
    private OnEventListener mOnEventListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private int mFrameWidth;
    private int mFrameHeight;

    /** A released player has no native side left to draw with: giving it a display throws. */
    public void setDisplay(SurfaceHolder pHolder) {
        if (mState == STATE_RELEASED) {
            throw new IllegalStateException("setDisplay on a released player");
        }
        mHolder = pHolder;
        updateScreenOn();
        if (mState == STATE_STARTED) {
            drawFrame();
        }
    }

    public void setScreenOnWhilePlaying(boolean pScreenOn) {
        mScreenOnWhilePlaying = pScreenOn;
        updateScreenOn();
    }

    public void setOnEosListener(OnEventListener pListener) {
        mOnEventListener = pListener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener pListener) {
        mOnVideoSizeChangedListener = pListener;
    }

    /** Without decoding there is no histogram to hand on. */
    public void setHistogramCallback(HistogramCallback pCallback) {
    }

    /** @return 0 when the url names a stream (scheme and host), -1 otherwise or once released */
    public int prepareUrl(String pUrl) {
        if (mState == STATE_RELEASED || pUrl == null) {
            return -1;
        }
        Uri uri = Uri.parse(pUrl);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return -1;
        }
        mUrl = pUrl;
        mState = STATE_PREPARED;
        return 0;
    }

    /**
     * @return 0 when playing, -1 when not prepared or there is no display to play on (then
     *         onResourceUnavailable is reported)
     */
    public int start() {
        if (mState == STATE_STARTED) {
            return 0;
        }
        if (mState != STATE_PREPARED && mState != STATE_STOPPED || mUrl == null) {
            return -1;
        }
        if (mHolder == null) {
            if (mOnEventListener != null) {
                mOnEventListener.onResourceUnavailable();
            }
            return -1;
        }
        mState = STATE_STARTED;
        updateScreenOn();
        drawFrame();
        return 0;
    }

    public void stop() {
        if (mState == STATE_STARTED) {
            mState = STATE_STOPPED;
            updateScreenOn();
        }
    }

    public void release() {
        stop();
        mState = STATE_RELEASED;
        mHolder = null;
        mOnEventListener = null;
        mOnVideoSizeChangedListener = null;
    }

    private void updateScreenOn() {
        if (mHolder != null) {
            mHolder.setKeepScreenOn(mScreenOnWhilePlaying && mState == STATE_STARTED);
        }
    }

    // A plain dark frame in place of the decoded picture; its size is the frame size reported.
    private void drawFrame() {
        Canvas canvas = mHolder.lockCanvas();
        if (canvas == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        canvas.drawColor(Color.DKGRAY);
        mHolder.unlockCanvasAndPost(canvas);
        if (width == mFrameWidth && height == mFrameHeight) {
            return;
        }
        mFrameWidth = width;
        mFrameHeight = height;
        if (mOnVideoSizeChangedListener != null) {
            mOnVideoSizeChangedListener.onVideoSizeChanged(width, height);
        }
    }
}
