package com.renvozo.smartcamera.photoeditor.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.smartcamera.photoeditor.Photo;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

/**
 * One edit of the FilterStack, applied to plain Bitmaps. A filter writes its result into the out
 * photo; a filter that changes the pixels of in.save() in place may leave out empty, and the
 * stack then goes on with in.
 */
public abstract class Filter implements Parcelable {

    /**
     * Only a valid filter is pushed onto the stack.
     */
    public boolean isValid() {
        return true;
    }

    public abstract void process(Photo in, Photo out);

    /**
     * readFromParcel must read the same values in the same order as writeToParcel writes them.
     */
    protected abstract void writeToParcel(Parcel out);

    protected abstract void readFromParcel(Parcel in);

    /**
     * The filters work on plain Bitmaps and hold no rendering context between runs, so there is
     * nothing to release.
     */
    public static void releaseContext() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are not used; each filter writes only its own fields.
        writeToParcel(dest);
    }

    /**
     * Draws src through the matrix into a new mutable bitmap of the given size.
     */
    protected static Bitmap transform(Bitmap src, int width, int height, Matrix matrix) {
        // Areas of the new bitmap that the matrix leaves uncovered stay transparent.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Smooths pixels that the matrix scales or turns.
        canvas.drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * The filter is built with its constructor of fewest arguments, given zero values, and then
     * reads its fields from the parcel.
     */
    protected static <T extends Filter> Parcelable.Creator<T> creatorOf(final Class<T> filterClass) {
        return new Parcelable.Creator<T>() {

            @Override
            public T createFromParcel(Parcel source) {
                T filter = newInstance(filterClass);
                filter.readFromParcel(source);
                return filter;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // An array of the filter's own class, so the cast to T[] holds.
                return (T[]) Array.newInstance(filterClass, size);
            }
        };
    }

    private static <T extends Filter> T newInstance(Class<T> filterClass) {
        Constructor<?> chosen = null;
        for (Constructor<?> constructor : filterClass.getDeclaredConstructors()) {
            // A later constructor replaces the chosen one only if it has strictly fewer
            // parameters.
            if (chosen == null || constructor.getParameterTypes().length < chosen.getParameterTypes().length) {
                chosen = constructor;
            }
        }
        // A class always declares at least one constructor, so chosen is set here.
        Class<?>[] types = chosen.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // A one-element primitive array holds that type's zero value.
            args[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
        }
        try {
            // Lets a private or package constructor be used.
            chosen.setAccessible(true);
            return filterClass.cast(chosen.newInstance(args));
        } catch (Exception e) {
            // createFromParcel cannot throw checked exceptions, so a failure is wrapped.
            throw new RuntimeException("cannot create " + filterClass.getName(), e);
        }
    }
}
