/*
 * Takes a bitmap and returns the bitmap that results from post-processing it.
 */
package com.renvozo.smartcamera.gallery.core.process;

import android.graphics.Bitmap;

/**
 * bitmap后期处理
 */
public interface BitmapProcessor {

    Bitmap process(Bitmap bitmap);

}
