package com.renvozo.smartcamera.photoeditor;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The editor's image view: shows the FilterStack's output whole and centred.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Where the photo is drawn, in this view's coordinates; empty when there is none.
     */
    public RectF getPhotoBounds() {
        RectF bounds = new RectF();
        Drawable drawable = getDrawable();
        // With no drawable the bounds stay at 0, 0, 0, 0.
        if (drawable != null) {
            bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The image matrix holds the FIT_CENTER scale and offset inside the padding, so the
            // padding is added after.
            getImageMatrix().mapRect(bounds);
            bounds.offset(getPaddingLeft(), getPaddingTop());
        }
        return bounds;
    }
}
