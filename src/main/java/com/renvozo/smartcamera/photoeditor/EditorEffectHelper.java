/*
 * Coordinates photo edits: rotate, flip and crop each wrap their parameters in a new filter and
 * send it through notifyFilterChanged, which pushes a valid filter onto the shared FilterStack
 * once and then signals a top-filter change. Cropping is interactive: startCropAction builds a
 * CropView whose listener feeds bounds into mCropFilter, and finishing the crop commits that
 * filter and reopens a fresh crop session. initFilterStack must run before any action, since the
 * factory and stack are set only there. Static helpers run native rendering on bitmaps.
 */
package com.renvozo.smartcamera.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.smartcamera.PhotoEditorActivity;
import com.renvozo.smartcamera.photoeditor.actions.CropView;
import com.renvozo.smartcamera.photoeditor.actions.EditorEffectFactory;
import com.renvozo.smartcamera.photoeditor.actions.EffectAction;
import com.renvozo.smartcamera.photoeditor.filters.CropFilter;
import com.renvozo.smartcamera.photoeditor.filters.Filter;
import com.renvozo.smartcamera.photoeditor.filters.FlipFilter;
import com.renvozo.smartcamera.photoeditor.filters.RotateFilter;
import com.renvozo.smartcamera.utils.Logger;

import java.io.ByteArrayOutputStream;

public class EditorEffectHelper {
    private static final float DEFAULT_CROP = 0.2f;

    private Context mContext;
    private EditorEffectFactory mFactory;
    private FilterStack mFilterStack;

    private CropView mCropView;
    private LayoutInflater inflater;
    private View mEffectList;
    private EffectAction mActiveEffect;

    /**
     * Lets one filter be pushed by a call that is not finished and then committed by a later
     * finished call, without being pushed twice.
     */
    private boolean pushedFilter;  //是否已经add了filter

    /**
     * Created on the first getInstance call; later calls ignore their context argument and return
     * this object.
     */
    private static EditorEffectHelper mInstance = null;

    private PhotoView mPhotoView;

    private CropFilter mCropFilter;
    private final String TAG = "EditorEffectHelper";
    /**
     * Kept so restartCropAction can reopen cropping with the same listener.
     */
    private PhotoEditorActivity.RectChangedListener mRectChangedListener = null;

    private EditorEffectHelper(Context context) {
        mCropView = null;
        mFactory = null;
        pushedFilter = false;
        mPhotoView = null;
        mCropFilter = null;
        mContext = context;
    }

    public static EditorEffectHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new EditorEffectHelper(context);
        }

        return mInstance;
    }

    /**
     * Creates the factory that builds crop views against this photo view.
     */
    public void initFilterStack(FilterStack filterStack, PhotoView photoView) {
        mFilterStack = filterStack;
        mPhotoView = photoView;

        inflater = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mFactory = new EditorEffectFactory(mPhotoView, inflater);
    }

    /**
     * Each call builds a new RotateFilter and commits it at once, so every rotation becomes its
     * own stack entry.
     */
    public void rotateAction(float degrees) {
        RotateFilter rotateFilter = new RotateFilter();
        updateRotateFilter(rotateFilter, true, degrees);
    }

    private void updateRotateFilter(RotateFilter rotateFilter, boolean isFinished,
                                    float degrees) {
        rotateFilter.setAngle(degrees);
        notifyFilterChanged(rotateFilter, isFinished, new OnDoneCallback() {
            @Override
            public void onDone() {
            }
        });
    }

    public void flipAction(boolean flipLeftAndRight, boolean flipTopAndBottom) {
        FlipFilter flipFilter = new FlipFilter();
        updateFlipFilter(flipFilter, /*isFinished*/true, flipLeftAndRight, flipTopAndBottom);
    }

    private void updateFlipFilter(FlipFilter flipFilter, boolean isFinished,
                                  boolean flipLeftAndRight, boolean flipTopAndBottom) {
        flipFilter.setFlip(flipLeftAndRight, flipTopAndBottom);
        notifyFilterChanged(flipFilter, isFinished, new OnDoneCallback() {
            @Override
            public void onDone() {
            }
        });
    }

    /**
     * Needs startCropAction to have run first, because updateCropFilter dereferences mCropView;
     * the crop session restarts only if the filter was pushed and committed.
     */
    public void endCropAction() {
        updateCropFilter(mCropFilter, /*isFinished*/true, null);
    }

    /**
     * Commits with a null callback, so no new crop session is opened.
     */
    public void endCropActionWithoutRestart() {
        mCropView.setOnCropChangeListener(null);
        notifyFilterChanged(mCropFilter, true, null);
    }

    public void startCropAction(PhotoEditorActivity.RectChangedListener rectChangedListener) {
        Logger.i(TAG, "begin startCropAction");
        mRectChangedListener = rectChangedListener;
        // Tears down any earlier crop view so only one is active.
        if (mCropView != null) {
            destoryCropView();
        }

        mCropFilter = new CropFilter();

        mCropView = mFactory.createCropView();

        mCropView.setOnCropChangeListener(new CropView.OnCropChangeListener() {
            @Override
            public void onCropChanged(RectF bounds, boolean updateCropFilter) {
                Logger.w(TAG, "mCropFilter : " + mCropFilter);
                // The null check matters because destoryCropView clears mCropFilter while a view
                // may still report changes.
                if (updateCropFilter && mCropFilter != null) {
                    mCropFilter.setCropBounds(bounds);
                    mRectChangedListener.onRectChanged(bounds);
                }
            }
        });

        // The view and the filter start from the same rectangle from (0,0) to (1,1), so they agree
        // before the user moves anything.
        RectF defaultBounds = new RectF(0, 0, 1, 1);
        mCropView.setCropBounds(defaultBounds);
        mCropFilter.setCropBounds(defaultBounds);
        Logger.i(TAG, "end startCropAction");
    }

    private void updateCropFilter(CropFilter cropFilter, boolean isFinished, RectF bounds) {
        // Detaching the listener first stops later view changes from altering the filter being
        // committed.
        mCropView.setOnCropChangeListener(null);
        notifyFilterChanged(cropFilter, isFinished, new OnDoneCallback() {
            @Override
            public void onDone() {
                restartCropAction();
            }
        });
    }

    public void restartCropAction() {
        startCropAction(mRectChangedListener);
    }

    /**
     * Example: a rotate call with a valid filter and isFinished true pushes it, calls
     * topFilterChanged, and resets the flag in the same call. An invalid filter is never pushed,
     * so topFilterChanged is skipped and the callback never runs.
     */
    protected void notifyFilterChanged(Filter filter, boolean isFinished,
                                       OnDoneCallback onDoneCallback) {
        if (!pushedFilter && filter.isValid()) {
            mFilterStack.pushFilter(filter);
            pushedFilter = true;
        }

        if (pushedFilter && isFinished) {
            mFilterStack.topFilterChanged(onDoneCallback);
            pushedFilter = false;
        }
    }

    /**
     * Undoes a crop only when the top of the apply stack is a valid CropFilter, then refreshes
     * with no callback.
     */
    public void delTopFilterIfCropView() {
        Filter filter = mFilterStack.fetchApplyStackTopFilter();
        if (filter != null && filter.isValid()) {
            if (filter instanceof CropFilter) {
                mFilterStack.popApplyStackTopFilter();
                mFilterStack.topFilterChanged(null);
            }
        }
    }

    public void destoryCropView() {
        Logger.i(TAG, "begin destoryCropView");
        // The view is detached only while shown; the references below are cleared in every case.
        if (mCropView != null && mCropView.isShown()) {
            mCropView.setVisibility(View.GONE);
            Logger.i(TAG, "process mCropView.setVisibility(View.GONE)");
            ViewGroup group = (ViewGroup) mCropView.getParent();
            if (group != null) {
                group.removeView(mCropView);
                Logger.i(TAG, "process  group.removeView(mCropView)");
            }
            Logger.i(TAG, "process end removeView");
        }
        mCropView = null;
        mCropFilter = null;
        Logger.i(TAG, "end destoryCropView");
    }

    public static void applyFilter(Bitmap bitmapSrc, int filterType, float filterAlpha) {
        byte[] jpegBytes = Bitmap2Bytes(bitmapSrc);
        NativeBitmap nativeBitmap = NativeBitmap.createBitmap(jpegBytes, SystemConfig.MAX_IMAGE_SIZE);
        FilterProcessor.renderProc(bitmapSrc, filterType, filterAlpha);
    }

    public static void applyFilter(NativeBitmap bitmapSrc, int filterType, float filterAlpha) {
        FilterProcessor.renderProc(bitmapSrc, filterType, filterAlpha);
    }

    /**
     * Encodes at JPEG quality 100 into memory; JPEG has no alpha channel, so transparency is lost
     * in the bytes.
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
}
