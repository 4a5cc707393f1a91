/*
 * Rotates the input by drawing it through a rotation matrix into a new bitmap sized to the
 * bounding box of the turned photo, shifted so that box begins at the origin.
 */
package com.renvozo.smartcamera.photoeditor.filters;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.smartcamera.photoeditor.Photo;

/**
 * Turns the photo by an angle in degrees, positive clockwise; the result holds the whole turned
 * photo (a quarter turn swaps width and height).
 */
public class RotateFilter extends Filter {

    private float angle = 0;

    public void setAngle(float degrees) {
        angle = degrees;
    }

    @Override
    public boolean isValid() {
        // 0, 360, -360 and so on all leave remainder zero and count as no turn.
        return angle % 360 != 0;
    }

    @Override
    public void process(Photo in, Photo out) {
        Bitmap src = in.save();
        Matrix matrix = new Matrix();
        // Turns about the origin, so part of the picture lands at negative coordinates.
        matrix.setRotate(angle);
        RectF turned = new RectF(0, 0, src.getWidth(), src.getHeight());
        matrix.mapRect(turned);
        // E.g. 90 degrees on 400x300 maps the rectangle to -300..0 by 0..400; shifting by 300
        // fills a 300x400 bitmap.
        matrix.postTranslate(-turned.left, -turned.top);
        // Any other angle gives a larger box whose corners the turned photo leaves unpainted.
        out.update(transform(src, Math.round(turned.width()), Math.round(turned.height()), matrix));
    }

    @Override
    protected void writeToParcel(Parcel out) {
        out.writeFloat(angle);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        angle = in.readFloat();
    }

    public static final Parcelable.Creator<RotateFilter> CREATOR = creatorOf(RotateFilter.class);
}
