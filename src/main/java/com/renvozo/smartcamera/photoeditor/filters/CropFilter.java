/*
 * Turns the fractional bounds into whole pixels of the input bitmap and draws just that region
 * into a new bitmap of the cropped size, with bounds coming from setCropBounds or a parcel.
 */
package com.renvozo.smartcamera.photoeditor.filters;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.smartcamera.photoeditor.Photo;

/**
 * Cuts the photo to a rectangle given in fractions of its width and height.
 */
public class CropFilter extends Filter {

    /**
     * Empty until set, which isValid rejects.
     */
    private final RectF bounds = new RectF();

    public void setCropBounds(RectF cropBounds) {
        bounds.set(cropBounds);
    }

    @Override
    public boolean isValid() {
        return bounds.width() > 0 && bounds.height() > 0;
    }

    @Override
    public void process(Photo in, Photo out) {
        Bitmap src = in.save();
        int width = src.getWidth();
        int height = src.getHeight();
        // Rounding and clamping keep at least one pixel: e.g. width 1000 with bounds 0.25 to 0.75
        // gives left 250, right 750, a 500 px wide result.
        int left = clamp(Math.round(bounds.left * width), 0, width - 1);
        int top = clamp(Math.round(bounds.top * height), 0, height - 1);
        int right = clamp(Math.round(bounds.right * width), left + 1, width);
        int bottom = clamp(Math.round(bounds.bottom * height), top + 1, height);

        Matrix matrix = new Matrix();
        // Puts the crop's top-left corner at the new bitmap's origin; the rest falls outside it.
        matrix.setTranslate(-left, -top);
        out.update(transform(src, right - left, bottom - top, matrix));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void writeToParcel(Parcel out) {
        // Order must match readFromParcel.
        out.writeFloat(bounds.left);
        out.writeFloat(bounds.top);
        out.writeFloat(bounds.right);
        out.writeFloat(bounds.bottom);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        bounds.set(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
    }

    public static final Parcelable.Creator<CropFilter> CREATOR = creatorOf(CropFilter.class);
}
