/*
 * Caches five camera settings fetched from the shared CameraController and reports when a fetch
 * round completes. prepareSettingActData clears the ready flag, arms a countdown of
 * CAMERA_SETTING_COUNT and sends one getConfig request per setting. Each callback stores its
 * result on success and then calls checkResult. The callback that brings the countdown to zero
 * notifies the listener and sets the ready flag, which isPrepareReady exposes. Each config getter
 * returns what the last successful response stored, or null before any response has stored it.
 */
package com.renvozo.smartcamera.data;

import com.renvozo.smartcamera.controller.CameraConfig;
import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SettingConfigData {
	
	private static final String TAG = "SettingConfigData";
	private CameraController mCameraController = null;
	private CameraConfig mMeterConfig = null;
	private CameraConfig mBeepConfig = null;
	private CameraConfig mMovfmtConfig = null;
	/**
	 * prepareSettingActData never fills this field; only setBurstConfig writes it.
	 */
	private CameraConfig mBurstConfig = null;
	private CameraConfig mDelayIntervalConfig = null;
	private CameraConfig mDelayCapNumConfig = null;
	/**
	 * Counts the requests still outstanding in the current round. Each callback decrements it once
	 * through checkResult.
	 */
	private AtomicInteger mLoadTaskCount;
	/**
	 * Must equal the number of getConfig calls in prepareSettingActData. If it is higher, the
	 * count never reaches zero. If it is lower, the count hits zero before all replies arrive.
	 */
	private final int CAMERA_SETTING_COUNT = 5;
	private SettingDataPrepareCallback mListener = null;
	
	/**
	 * Atomic because callbacks may set it on another thread while callers poll isPrepareReady.
	 */
	private AtomicBoolean mIsPrepareReady = new AtomicBoolean(false);
	
	/**
	 * The holder class is initialized on the first getInstance call, and the JVM's
	 * class-initialization rules create INSTANCE exactly once.
	 */
	private static class SettingConfigDataHolder {
		static final SettingConfigData INSTANCE = 
				new SettingConfigData();
	}
	
	public static SettingConfigData getInstance() {
		return SettingConfigDataHolder.INSTANCE;
	}
	
	/**
	 * Binds to the shared controller at construction, so every request from this object goes
	 * through that one controller.
	 */
	public SettingConfigData(){
		mCameraController = CameraController.getSharedCameraController();
		mLoadTaskCount = new AtomicInteger(0);
	}
	
	public interface SettingDataPrepareCallback{
		public void onPrepareCallback(boolean pIsReady);
	}
	
	public void setListener(SettingDataPrepareCallback pListener){
		mListener = pListener;
	}
	
	public void prepareSettingActData() {
		mIsPrepareReady.set(false);
		// The count is armed before any request is sent, so a reply that arrives early still
		// decrements from 5 and not from a stale value.
		mLoadTaskCount.set(CAMERA_SETTING_COUNT);
        mCameraController.getConfig("movfmt", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object resultInfo) {
                // Success requires error 0 and status 200 together with a non-null result. On failure
                // the previous value is kept, and checkResult still runs so the countdown always
                // finishes.
                if(error == 0 && statusCode == 200){
                    if(resultInfo!=null){
                    	Logger.i(TAG, "getConfig movfmt success!!!");
                    	setMovfmtConfig((CameraConfig) resultInfo);
                    }else{
                    	Logger.i(TAG, "getConfig movfmt failed!!!");
                    }
                }else{
                	Logger.i(TAG, "getConfig movfmt failed!!!");
                }
                checkResult();
            }

        });
        // Same handling as movfmt; a successful meter_mode reply replaces the meter config.
        mCameraController.getConfig("meter_mode", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object resultInfo) {
                if(error == 0 && statusCode == 200){
                    if(resultInfo!=null){
                    	Logger.i(TAG, "getConfig meter success!!!");
                    	setMeterConfig((CameraConfig) resultInfo);
                    }else{
                    	Logger.i(TAG, "getConfig meter failed!!!");
                    }
                }else{
                	Logger.i(TAG, "getConfig meter failed!!!");
                }
                checkResult();
            }

        });
        // Same handling; a successful beep reply replaces the beep config.
        mCameraController.getConfig("beep", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object resultInfo) {
                if(error == 0 && statusCode == 200){
                    if(resultInfo!=null){
                    	Logger.i(TAG, "getConfig beep success!!!");
                    	setBeepConfig((CameraConfig) resultInfo);
                    }else{
                    	Logger.i(TAG, "getConfig beep failed!!!");
                    }
                }else{
                	Logger.i(TAG, "getConfig beep failed!!!");
                }
                checkResult();
            }

        });
        // Same handling; a successful photo_tl_interval reply fills the delay interval config.
        mCameraController.getConfig("photo_tl_interval", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object resultInfo) {
                if(error == 0 && statusCode == 200){
                    if(resultInfo!=null){
                    	Logger.i(TAG, "getConfig delay interval success!!!");
                    	setDelayIntervalConfig((CameraConfig) resultInfo);
                    }else{
                    	Logger.i(TAG, "getConfig delay interval failed!!!");
                    }
                }else{
                	Logger.i(TAG, "getConfig delay interval failed!!!");
                }
                checkResult();
            }

        });
        // Same handling; a successful photo_tl_num reply fills the delay capture-number config.
        mCameraController.getConfig("photo_tl_num", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object resultInfo) {
                if(error == 0 && statusCode == 200){
                    if(resultInfo!=null){
                    	Logger.i(TAG, "getConfig delay capnum success!!!");
                    	setDelayCapNumConfig((CameraConfig) resultInfo);
                    }else{
                    	Logger.i(TAG, "getConfig delay capnum failed!!!");
                    }
                }else{
                	Logger.i(TAG, "getConfig delay capnum failed!!!");
                }
                checkResult();
            }

        });
	}
	
	private void checkResult(){
		// decrementAndGet is atomic, so even if callbacks run at the same moment, exactly one of
		// them sees zero.
		int lTaskCount = mLoadTaskCount.decrementAndGet();
		if (lTaskCount==0){
			if (mListener != null){
				// The argument is true whenever the count reaches zero, however many of the five
				// requests failed.
				mListener.onPrepareCallback(true);
			}
			// This is set after the listener returns, so a listener that calls isPrepareReady
			// inside onPrepareCallback still sees false.
			mIsPrepareReady.set(true);
		}else{
			mIsPrepareReady.set(false);
		}
	}

	public CameraConfig getMeterConfig() {
		return mMeterConfig;
	}

	public void setMeterConfig(CameraConfig pMeterConfig) {
		this.mMeterConfig = pMeterConfig;
	}

	public CameraConfig getBeepConfig() {
		return mBeepConfig;
	}

	public void setBeepConfig(CameraConfig pBeepConfig) {
		this.mBeepConfig = pBeepConfig;
	}

	public CameraConfig getMovfmtConfig() {
		return mMovfmtConfig;
	}

	public void setMovfmtConfig(CameraConfig pMovfmtConfig) {
		this.mMovfmtConfig = pMovfmtConfig;
	}

	public CameraConfig getBurstConfig() {
		return mBurstConfig;
	}

	public void setBurstConfig(CameraConfig pBurstConfig) {
		this.mBurstConfig = pBurstConfig;
	}

	public CameraConfig getDelayIntervalConfig() {
		return mDelayIntervalConfig;
	}

	public void setDelayIntervalConfig(CameraConfig pDelayIntervalConfig) {
		this.mDelayIntervalConfig = pDelayIntervalConfig;
	}

	public CameraConfig getDelayCapNumConfig() {
		return mDelayCapNumConfig;
	}

	public void setDelayCapNumConfig(CameraConfig pDelayCapNumConfig) {
		this.mDelayCapNumConfig = pDelayCapNumConfig;
	}
	
	public boolean isPrepareReady(){
		return mIsPrepareReady.get();
	}
}
