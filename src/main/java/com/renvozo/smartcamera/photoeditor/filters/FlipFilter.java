/*
 * Mirrors the input bitmap by drawing it, through a scale of -1 about the centre on each flipped
 * axis, into a new bitmap of the same size, with flags from setFlip or a parcel.
 */
package com.renvozo.smartcamera.photoeditor.filters;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.smartcamera.photoeditor.Photo;

/**
 * Mirrors the photo: left and right swapped, top and bottom swapped, or both.
 */
public class FlipFilter extends Filter {

    /**
     * Both false at first, which isValid rejects, so a fresh filter does nothing until setFlip.
     */
    private boolean flipLeftAndRight = false;

    private boolean flipTopAndBottom = false;

    public void setFlip(boolean leftAndRight, boolean topAndBottom) {
        flipLeftAndRight = leftAndRight;
        flipTopAndBottom = topAndBottom;
    }

    @Override
    public boolean isValid() {
        return flipLeftAndRight || flipTopAndBottom;
    }

    @Override
    public void process(Photo in, Photo out) {
        Bitmap src = in.save();
        int width = src.getWidth();
        int height = src.getHeight();
        Matrix matrix = new Matrix();
        // Pivoting at the centre maps x to width - x, e.g. at width 100 a pixel at 10 lands at 90,
        // keeping the image inside the bitmap.
        matrix.setScale(flipLeftAndRight ? -1 : 1, flipTopAndBottom ? -1 : 1, width / 2f, height / 2f);
        out.update(transform(src, width, height, matrix));
    }

    @Override
    protected void writeToParcel(Parcel out) {
        // Booleans stored as 1 or 0 and read back as non-zero, in the same order.
        out.writeInt(flipLeftAndRight ? 1 : 0);
        out.writeInt(flipTopAndBottom ? 1 : 0);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        flipLeftAndRight = in.readInt() != 0;
        flipTopAndBottom = in.readInt() != 0;
    }

    public static final Parcelable.Creator<FlipFilter> CREATOR = creatorOf(FlipFilter.class);
}
