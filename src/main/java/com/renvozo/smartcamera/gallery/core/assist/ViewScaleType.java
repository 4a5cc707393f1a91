/*
 * Reduces an ImageView's scale type to two cases: fitting the image inside the view, or cropping
 * it to fill the view.
 */
package com.renvozo.smartcamera.gallery.core.assist;

import android.widget.ImageView;

/**
 * imageview 对于缩放类型,适应ImageView大小；填充imageview大小
 */
public enum ViewScaleType {
    FIT_INSIDE,
    CROP;


    /**
     * Gives FIT_INSIDE for the FIT_ types and CENTER_INSIDE, and CROP for MATRIX, CENTER,
     * CENTER_CROP and any other value.
     */
    public static ViewScaleType fromImageView(ImageView imageView) {
        switch (imageView.getScaleType()) {
            case FIT_CENTER:
            case FIT_XY:
            case FIT_START:
            case FIT_END:
            case CENTER_INSIDE:
                return FIT_INSIDE;
            case MATRIX:
            case CENTER_CROP:
            case CENTER:
            default:
                return CROP;

        }
    }
}
