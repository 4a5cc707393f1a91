/*
 * Shows the picture whose path comes from the launching intent's data, runs an automatic
 * face-aware beautify on it behind a progress dialog, and lets the user save the result or leave.
 * The dialog's process() builds two native bitmaps and hands the result back through mHandler,
 * whose MSG_UPDATE_VIEW puts it on screen. mIsProcessing is set before the dialog starts and
 * cleared by that message, and it decides whether onDestroy or the message frees the bitmaps.
 * Saving writes the processed bitmap as a JPEG, passes it to CommonUtils.insertContent and returns
 * its path to the caller.
 */
package com.renvozo.smartcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.processor.SmartBeautyProcessor;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.facedetect.FaceDetector;
import com.renvozo.smartcamera.photoeditor.BitmapUtils;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.ImageUtils;
import com.renvozo.smartcamera.widget.EffectProcessDialog;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

/** 美人模式. */
public class SmartBeautyActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * The only message mHandler handles; it is sent once the beautify work has finished.
	 */
	private static final int MSG_UPDATE_VIEW = 0;

	private Uri mImgSourceUri;
	private FaceData mFaceData = null;
	private InterPoint mInterpointObj = null;
	/**
	 * The decoded source image, kept unedited so that InterPoint reads untouched pixels while
	 * mProcBitmap is changed.
	 */
	private NativeBitmap mOrginalNativeBmp = null;

	/**
	 * The working copy that receives the beautify, is shown when the work ends and is the one
	 * written out on save.
	 */
	private NativeBitmap mProcBitmap = null;
	private String mBeautyfyFileName = null;

	private ImageView mCancelImgVi;
	private ImageView mSaveImgVi;
	private ImageView mShowImgVi;

	/** Set while the beautify work runs on its thread; it uses the native bitmaps till then. */
	private boolean mIsProcessing = false;

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it handles
	 * messages on the main thread's looper; that is how the dialog's result reaches the views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_VIEW:
				mIsProcessing = false;
				// A screen destroyed while the work ran frees the bitmaps now that it is done.
				if (isDestroyed()) {
					recycleNativeBmp();
				} else {
					mShowImgVi.setImageBitmap(mProcBitmap.getImage());
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_beauty);
	}

	@Override
	public void initView() {
		Intent intent = getIntent();
		// The image is read from this Uri's path, so the intent needs non-null data whose path
		// names the image file.
		mImgSourceUri = intent.getData();

		mCancelImgVi = (ImageView) findViewById(R.id.act_smart_beauty_imgVi_cancel);
		mSaveImgVi = (ImageView) findViewById(R.id.act_smart_beauty_imgVi_save);
		mCancelImgVi.setOnClickListener(this);
		mSaveImgVi.setOnClickListener(this);

		mShowImgVi = (ImageView) findViewById(R.id.act_smart_beauty_showImgVi);
		ImageUtils imgUtils = ImageUtils.getInstance(getApplicationContext());
		// The original is shown at once, and MSG_UPDATE_VIEW replaces it when processing ends.
		imgUtils.loadLocalImage(this, mShowImgVi, mImgSourceUri.getPath());
		autoBeautyfy();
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
	public boolean hasTitleBar() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// While the work runs, its MSG_UPDATE_VIEW frees the bitmaps instead.
		if (!mIsProcessing) {
			recycleNativeBmp();
		}
	}

	private void autoBeautyfy() {
		EffectProcessDialog proc = new EffectProcessDialog(SmartBeautyActivity.this,
				false) {
			@Override
			public void process() {
				processAndSaveImage();
				// The work posts a message instead of touching views itself, so that the result is
				// applied on the main thread.
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_UPDATE_VIEW;
				mHandler.sendMessage(msg);
			}
		};
		// Set before show() so that an onDestroy arriving during the work leaves the bitmaps for
		// the handler to free.
		mIsProcessing = true;
		proc.show();
	}

	private void processAndSaveImage() {
		mOrginalNativeBmp = NativeBitmap.createBitmap(mImgSourceUri.getPath(),
				1500);
		// Face detection and beautify run on the copy, while the original stays intact for
		// InterPoint.
		mProcBitmap = mOrginalNativeBmp.copy();
		mFaceData = FaceDetector.instance().faceDetect_NativeBitmap(
				mProcBitmap);
		// InterPoint is built only when at least one face is found; with none, smartBeauty gets a
		// null mInterpointObj and mFaceData as detected, which may be null.
		if (mFaceData != null && mFaceData.getFaceCount() > 0) {
			mInterpointObj = new InterPoint();
			mInterpointObj.run(mOrginalNativeBmp, mFaceData);
		}
		// No file is written here: the handler shows mProcBitmap afterwards, and saving waits for
		// the save button.
		SmartBeautyProcessor.smartBeauty(mProcBitmap, mFaceData,
				mInterpointObj, 1, 1.0f);
	}

	/**
	 * Both native bitmaps are recycled and nulled, so a second call does nothing; it runs from
	 * onDestroy, or once the work ends if the screen was destroyed during it.
	 */
	private void recycleNativeBmp() {
		if (mOrginalNativeBmp != null) {
			mOrginalNativeBmp.recycle();
			mOrginalNativeBmp = null;
		}
		if (mProcBitmap != null) {
			mProcBitmap.recycle();
			mProcBitmap = null;
		}
	}

	private void saveBeautyFile() {
		// The name is IMG_ followed by the date and time digits of this pattern, so two saves
		// within the same second produce the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		mBeautyfyFileName = sdf.format(new Date(System.currentTimeMillis()));
		// The bucket string is appended to the storage root with no separator added, so it has to
		// supply its own leading separator.
		String destPath = Environment.getExternalStorageDirectory().toString()
				+ getString(R.string.edited_photo_bucket_name);

		BitmapUtils bmpUtils = new BitmapUtils(this);
		File saveFile = bmpUtils.saveBitmap(mProcBitmap.getImage(), destPath,
				mBeautyfyFileName, Bitmap.CompressFormat.JPEG);
		// When saveFile is null nothing is reported or returned, yet the activity still finishes
		// below with its default result.
		if (saveFile != null) {
			CommonUtils.showToast(this,
					getString(R.string.photo_saved, saveFile.getAbsolutePath()));
			CommonUtils.insertContent(getApplicationContext(),
					Uri.fromFile(saveFile), saveFile, mBeautyfyFileName);
			Intent retData = new Intent();
			// The saved file's absolute path is returned under the editor_path extra.
			retData.putExtra("editor_path", saveFile.getAbsolutePath());
			this.setResult(Activity.RESULT_OK, retData);
		}
		this.finishActivity();
	}

	@Override
	public void onClick(View pView) {
		switch (pView.getId()) {
		case R.id.act_smart_beauty_imgVi_cancel:
			this.finishActivity();
			break;
		case R.id.act_smart_beauty_imgVi_save:
			saveBeautyFile();
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean needDealCameraDied() {
		return false;
	}

	@Override
	protected boolean needDealCodeBlock() {
		return false;
	}
}
