/*
 * Callbacks for an image load, keyed by URI and target view, that report the start, a failure with
 * its reason, completion with the bitmap, or cancellation.
 */
package com.renvozo.smartcamera.gallery.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

public interface ImageLoadingListener {

    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);

}
