package com.renvozo.smartcamera.photoeditor;

import android.graphics.Bitmap;

/**
 * A photo the filters read and write: a plain Bitmap holder.
 */
public class Photo {

    private Bitmap bitmap;

    private Photo(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * A photo with no bitmap yet (null) serves as a filter's empty output.
     */
    public static Photo create(Bitmap bitmap) {
        return new Photo(bitmap);
    }

    /**
     * Returns the photo's own bitmap, not a copy: a filter may change its pixels in place.
     */
    public Bitmap save() {
        return bitmap;
    }

    /**
     * Filters put their result here; the bitmap held before is not recycled.
     */
    public void update(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
