/*
 * Supplies weak references to the library's reference-based memory cache, so the garbage collector
 * may reclaim a cached bitmap once nothing else holds it strongly.
 */
package com.renvozo.smartcamera.gallery.cache.memory.impl;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.BaseMemoryCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class WeakMemoryCache extends BaseMemoryCache {

    @Override
    protected Reference<Bitmap> createReference(Bitmap value) {
        return new WeakReference<>(value);
    }

}
