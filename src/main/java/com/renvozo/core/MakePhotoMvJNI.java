/*
 * Wraps a native photo-to-video recorder that is identified by an int handle created in the
 * constructor and released at finalization. Callers start a recording, feed bitmaps through
 * Recoding, which carries each returned timestamp into the next call, and then finish.
 */
package com.renvozo.core;

import android.graphics.Bitmap;

public class MakePhotoMvJNI {
	/**
	 * Handle returned by nativeCreate and passed as the first argument of every native call.
	 */
	private int nativeRecoderInstance = 0;
	
	
	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("phototovideo");
	}
	
	private native int nativeCreate();
	private native boolean nativeFinalize(int recorderInstance);
	private native boolean nativeRecodeStart(int recorderInstance,int videoRatio, 
			int videoRate, float videoLength, String fileName);
	private native double nativeRecoding(int recorderInstance,Bitmap bmp,double nTimeStamp, int nFrameRate);
	private native boolean nativeRecordeFinish(int recorderInstance);
		
	/**
	 * Timestamp returned by the previous frame; it is the input for the next frame.
	 */
	private double mCurrentTimeStamp = 0.0;

	public MakePhotoMvJNI() {
		this.nativeRecoderInstance = this.nativeCreate();
	}
	
	/*
	*  开始录制
	* filename: 目标文件地址
	*/
	public boolean recorderStart(int nVideoRatio, 
								int nFrameRate, float videoLength, String filename) {
		boolean ret = nativeRecodeStart(nativeRecoderInstance,nVideoRatio, 
										nFrameRate, videoLength, filename);
		// Reset after starting so the first frame of each recording is sent timestamp 0.0.
		mCurrentTimeStamp = 0.0;
		return ret;
	}
	
	/*
	* 录制视频流
	* bmp: 图片句柄
	* 时间戳为0表示失败
	*/
	public boolean Recoding(Bitmap bmp, int nFrameRate) {
		// The returned value is stored even when it is 0, so the call after a failure again passes
		// 0.0, just like the first frame after recorderStart.
		mCurrentTimeStamp = nativeRecoding(nativeRecoderInstance,bmp, 
										mCurrentTimeStamp, nFrameRate);
		return (0 != mCurrentTimeStamp);
	}
	
	/*
	* 结束录制
	*/
	public boolean recorderFinish() {
		return nativeRecordeFinish(nativeRecoderInstance);
	}

	/*
	* java 垃圾回收
	*/
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Runs after super.finalize, so the native recorder is released on the collector's
		// finalization pass.
		nativeFinalize(nativeRecoderInstance);
	}   

}
