/*
 * Callback that hands back a Bitmap when an asynchronous step finishes.
 */
package com.renvozo.smartcamera.photoeditor;

import android.graphics.Bitmap;

public interface OnDoneBitmapCallback {

    void onDone(Bitmap bmp);

}
