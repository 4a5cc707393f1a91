/*
 * Shows a loaded bitmap in an image-aware target, and is told whether it came from network, disk
 * or memory.
 */
package com.renvozo.smartcamera.gallery.core.display;

import android.graphics.Bitmap;

import com.renvozo.smartcamera.gallery.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public interface BitmapDisplayer {

    void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom);

}
