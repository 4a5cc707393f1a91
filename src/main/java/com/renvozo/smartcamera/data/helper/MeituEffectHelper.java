/*
 * Creates a singleton that initialises the native imaging configuration and the face detector once
 * from a Context. It then offers thin wrappers around the beauty, filter and alpha-mix processors,
 * which work in place on NativeBitmap. loadImageToView scales a Bitmap down to fit the
 * sample-image dimensions before showing it in an ImageView. getInstance(Context) must be called
 * before the no-argument getInstance, which otherwise returns null.
 */
package com.renvozo.smartcamera.data.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.renvozo.core.JNIConfig;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.processor.SmartBeautyProcessor;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.util.MixingUtil;
import com.renvozo.facedetect.FaceDetector;
import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.photoeditor.SystemConfig;
import com.renvozo.smartcamera.utils.ImageUtils;
import com.renvozo.smartcamera.utils.Logger;

public class MeituEffectHelper {
    private final static String TAG = "MeituEffectHelper";
    private static MeituEffectHelper mInstance = null;
    public static final int MSG_SAVE_FINISHED = 1;
    public static final int MSG_UPDATE_VIEW = 2;
    private FaceData mFaceData = null;
    private InterPoint mInterpointObj = null;
    public Bitmap mProcBitmap = null;
    public Bitmap mOrgShowImage = null;
    public Bitmap mTempBitmap = null;
    public Bitmap mOrgImage = null;
    public int mShowWidth = 0;
    public int mShowHeight = 0;

    /**
     * Native setup happens once per process here: ndkInit with the cache root first, then face
     * detector initialisation.
     */
    private MeituEffectHelper(Context pContext) {
        // makeup_init
        makeupJNIConfig = JNIConfig.instance();
        makeupJNIConfig.ndkInit(pContext, SystemConfig.CACHE_ROOT);

        // facedetect_init
        FaceDetector faceDetector = FaceDetector.instance();
        faceDetector.faceDetect_init(pContext);
    }

    public static MeituEffectHelper getInstance(Context pContext) {
        if (mInstance == null) {
            mInstance = new MeituEffectHelper(pContext);
        }

        return mInstance;
    }

    /**
     * Returns null until getInstance(Context) has created the instance.
     */
    public static MeituEffectHelper getInstance() {
        return mInstance;
    }

    // 美人Bean
    public void smartBeautyTest(NativeBitmap pNativeBitmap) {
        // Runs the beauty processor in place on pNativeBitmap, using the face data and point
        // object held in this helper's fields.
        SmartBeautyProcessor.smartBeauty(pNativeBitmap, mFaceData, mInterpointObj, 1, 1.0f);
    }

    public void loadImageToView(Context pContext, Bitmap pImage, ImageView pView, final int pType) {

        // getDimension returns pixels as a float, and the cast truncates the fraction.
        final int imageWidth = (int) pContext.getResources()
                .getDimension(R.dimen.photo_editor_effects_sample_image_width);
        final int imageHeight = (int) pContext.getResources()
                .getDimension(R.dimen.photo_editor_effects_sample_image_height);
        Logger.i("panghu", "width : " + imageWidth + " , height : " + imageHeight);

        Bitmap showBitmap = getBitmap(imageWidth, imageHeight, pImage);

        pView.setImageBitmap(showBitmap);
    }

    private Bitmap getBitmap(int pWidth, int pHeight, Bitmap pImage) {
        // The larger ratio decides, so the image fits inside both bounds with its aspect ratio
        // kept. For example, 1000x500 into 200x200 gives scale 5, so the result is 200x100. Images
        // already within bounds give a scale of 1 or less and keep their size, so they are never
        // enlarged.
        float scale = Math.max((float) pImage.getWidth() / pWidth, (float) pImage.getHeight() / pHeight);
        int width = pImage.getWidth();
        int height = pImage.getHeight();
        if (scale > 1) {
            // Adding 0.5f before the int cast rounds to the nearest pixel instead of truncating.
            width  = (int) (pImage.getWidth() / scale + 0.5f);
            height = (int) (pImage.getHeight() / scale + 0.5f);
        }

        return ImageUtils.zoomImage(pImage, width, height);
    }

    // 滤镜效果
    public void filterApply(NativeBitmap pProcBitmap, int pFilterNumber, float pAlpha) {
        FilterProcessor.renderProc(pProcBitmap, pFilterNumber, pAlpha);
    }

    // ------------------------Other Effects ---------------------------
    public void alphaAdjust(NativeBitmap pProcBitmap, NativeBitmap pOrgImage,
                            float pAlpha/* 不透明度 */) {
        // Clamps the alpha to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        pAlpha = Math.max(0.0f, Math.min(1.0f, pAlpha));

        MixingUtil.alphaMix(pProcBitmap, pOrgImage, pAlpha );
    }

    /**
     * Assigned once in the constructor, after which the native library has been initialised.
     */
    private JNIConfig makeupJNIConfig;
}
