/*
 * Stands in for the native half of com.renvozo.core.MakePhotoMvJNI (the photo-to-video recorder
 * of the native libraries ffmpeg and phototovideo): a Robolectric shadow of its native methods
 * only; the static initialiser is left alone.
 * The video file is a Motion JPEG elementary stream: each frame a complete baseline JPEG
 * (quality 90) written straight after the one before, as ffmpeg's "mjpeg" format reads it. Such a
 * stream has no header, so the start parameters (ratio, rate, length) are not stored; each frame
 * keeps its own size. Each frame moves the timestamp on by 1 / frame rate seconds; a frame that
 * cannot be written answers 0. Finishing closes the file and succeeds when it holds a frame.
 */
package com.renvozo.shadows;

import android.graphics.Bitmap;

import com.renvozo.core.MakePhotoMvJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@Implements(value = MakePhotoMvJNI.class, isInAndroidSdk = false)
public class ShadowMakePhotoMvJNI {
    private static int sNextRecorder = 1;

    private int mRecorder;
    private OutputStream mOut;
    private int mFrames;

    @Implementation
    protected int nativeCreate() {
        synchronized (ShadowMakePhotoMvJNI.class) {
            mRecorder = sNextRecorder++;
        }
        return mRecorder;
    }

    @Implementation
    protected boolean nativeFinalize(int recorderInstance) {
        return close();
    }

    @Implementation
    protected boolean nativeRecodeStart(int recorderInstance, int videoRatio,
                                        int videoRate, float videoLength, String fileName) {
        close();
        mFrames = 0;
        try {
            mOut = new BufferedOutputStream(new FileOutputStream(fileName));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected double nativeRecoding(int recorderInstance, Bitmap bmp, double nTimeStamp, int nFrameRate) {
        if (mOut == null || bmp == null || bmp.isRecycled() || nFrameRate <= 0
                || !bmp.compress(Bitmap.CompressFormat.JPEG, 90, mOut)) {
            return 0;
        }
        mFrames++;
        return nTimeStamp + 1.0 / nFrameRate;
    }

    @Implementation
    protected boolean nativeRecordeFinish(int recorderInstance) {
        return close() && mFrames > 0;
    }

    private boolean close() {
        if (mOut == null) {
            return false;
        }
        try {
            mOut.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            mOut = null;
        }
    }
}
