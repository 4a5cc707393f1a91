/*
 * Stand-in for tv.danmaku.ijk.media.player.IjkMediaPlayer, ijkplayer's FFmpeg-based player with its
 * native libraries (libijkffmpeg, libijksdl, libijkplayer). Here it hands every call on to
 * android.media.MediaPlayer; only the members the app's code uses.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * Each call goes straight to one framework MediaPlayer created with this object, so its state
 * rules and errors are MediaPlayer's rather than ijkplayer's native player's, and each listener is
 * rewrapped so that callbacks receive this wrapper.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    private static final String TAG = "IjkMediaPlayer";

    private static boolean sLibrariesLoaded = false;
    private static String sProfiledLib = null;
    private static long sProfileBegin = 0;

    private final MediaPlayer mPlayer = new MediaPlayer();

    /**
     * The real player loads its native libraries here, through the given loader or
     * System.loadLibrary when it is null. The framework's MediaPlayer needs none, so this only
     * records that the player is ready to be used.
     */
    public static synchronized void loadLibrariesOnce(Object pLibLoader) {
        if (!sLibrariesLoaded) {
            sLibrariesLoaded = true;
            Log.i(TAG, "player ready: android.media.MediaPlayer");
        }
    }

    /**
     * Profiling of the named native library: this stand-in times the span from begin to end and
     * logs it.
     */
    public static synchronized void native_profileBegin(String pLibName) {
        sProfiledLib = pLibName;
        sProfileBegin = SystemClock.elapsedRealtime();
    }

    public static synchronized void native_profileEnd() {
        if (sProfiledLib != null) {
            Log.i(TAG, "profile " + sProfiledLib + ": "
                    + (SystemClock.elapsedRealtime() - sProfileBegin) + " ms");
            sProfiledLib = null;
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mPlayer.setDataSource(context, uri);
    }

    @Override
    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mPlayer.setAudioStreamType(streamType);
    }

    @Override
    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mPlayer.start();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public void seekTo(long msec) {
        // ijkplayer's own seekTo takes the full long; this stub narrows it to int because
        // MediaPlayer.seekTo takes int milliseconds, so a position beyond the int range wraps
        // here.
        mPlayer.seekTo((int) msec);
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        mPlayer.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(IjkMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(IjkMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mPlayer.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(IjkMediaPlayer.this, percent);
            }
        });
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        mPlayer.setOnVideoSizeChangedListener(listener == null ? null : new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                listener.onVideoSizeChanged(IjkMediaPlayer.this, width, height);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mPlayer.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        mPlayer.setOnInfoListener(listener == null ? null : new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return listener.onInfo(IjkMediaPlayer.this, what, extra);
            }
        });
    }
}
