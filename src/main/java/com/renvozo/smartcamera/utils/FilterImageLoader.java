package com.renvozo.smartcamera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.smartcamera.data.MeituEffect;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The filter previews of the photo editor: the source thumbnail rendered through FilterProcessor
 * with each effect, on a worker thread, kept in a cache until the source changes or clearCache.
 */
public class FilterImageLoader {

    private static final String TAG = "FilterImageLoader";

    private static FilterImageLoader mInstance = null;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /** Rendered previews by effect key; only touched on the main thread. */
    private final Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();

    /** The preview each view waits for, so a recycled view gets only its latest one. */
    private final Map<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();

    private NativeBitmap mSourceBmp = null;

    /** Counts source changes, so a render of an older source is dropped. */
    private int mSourceVersion = 0;

    private FilterImageLoader() {
    }

    /**
     * pContext is not used; one loader is shared by all callers.
     */
    public static synchronized FilterImageLoader getInstance(Context pContext) {
        if (mInstance == null) {
            mInstance = new FilterImageLoader();
        }
        return mInstance;
    }

    /**
     * The thumbnail every preview is rendered from; the previews of the last one are dropped.
     */
    public void setSourceBmp(NativeBitmap pBmp) {
        // Call on the main thread: mCache and mSourceVersion are read there without a lock.
        mSourceBmp = pBmp;
        // The bump makes renders already queued for the old source drop their result when it
        // arrives.
        mSourceVersion++;
        mCache.clear();
    }

    /**
     * Shows the preview of pEffect in pView: from the cache, else rendered on the worker thread.
     * While the list scrolls (pIsScroll) nothing is rendered; the list binds its views again when it
     * stops.
     */
    public void displayImage(ImageView pView, MeituEffect pEffect, boolean pIsScroll) {
        // The key holds the filter number and the alpha, so the same filter at another alpha is
        // another preview.
        final String key = pEffect.mEffectFilterNumber + "_" + pEffect.mAlpha;
        // Recorded before the cache lookup, so a render that lands later goes to this view only if
        // this is still its latest key.
        mWanted.put(pView, key);
        Bitmap cached = mCache.get(key);
        if (cached != null) {
            pView.setImageBitmap(cached);
            return;
        }
        // Cleared so a recycled view does not show its previous item's preview while this one
        // renders.
        pView.setImageBitmap(null);
        // Captured now, so a later setSourceBmp does not change what this render reads.
        final NativeBitmap source = mSourceBmp;
        if (pIsScroll || source == null) {
            return;
        }
        final int version = mSourceVersion;
        final int filterNumber = pEffect.mEffectFilterNumber;
        // Alpha comes as a percent: 80 becomes 0.8f for the renderer.
        final float alpha = pEffect.mAlpha / 100.0f;
        // One worker thread, so renders run one at a time in request order; a key displayed twice
        // before it lands is queued twice.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap preview = render(source, filterNumber, alpha);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed render is not cached, so the next display tries again; a render
                        // of an older source, or one from before clearCache, is dropped.
                        if (preview == null || version != mSourceVersion) {
                            return;
                        }
                        mCache.put(key, preview);
                        // Every view still waiting for this key gets the preview, not only the
                        // view that asked.
                        for (Map.Entry<ImageView, String> entry : mWanted.entrySet()) {
                            if (key.equals(entry.getValue())) {
                                entry.getKey().setImageBitmap(preview);
                            }
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        // Bumping the version also drops renders already queued or running.
        mSourceVersion++;
        mCache.clear();
        mWanted.clear();
    }

    /**
     * Filters the result of pSource.copy(), never pSource itself, and recycles it in every case; a
     * RuntimeException gives null.
     */
    private static Bitmap render(NativeBitmap pSource, int pFilterNumber, float pAlpha) {
        NativeBitmap work = null;
        try {
            work = pSource.copy();
            FilterProcessor.renderProc(work, pFilterNumber, pAlpha);
            return work.getImage();
        } catch (RuntimeException e) {
            Logger.w(TAG, "filter " + pFilterNumber + ": " + e);
            return null;
        } finally {
            if (work != null) {
                work.recycle();
            }
        }
    }
}
