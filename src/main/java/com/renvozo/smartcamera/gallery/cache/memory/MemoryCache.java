/*
 * Contract for an in-memory bitmap cache keyed by string: put, get and remove entries, list the
 * keys, and clear all.
 */
package com.renvozo.smartcamera.gallery.cache.memory;

import android.graphics.Bitmap;

import java.util.Collection;

public interface MemoryCache {

    //保存图片

    boolean put(String key, Bitmap value);

    Bitmap get(String key);

    Bitmap remove(String key);

    Collection<String> keys();

    void clear();
}
