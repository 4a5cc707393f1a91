package com.renvozo.smartcamera.photoeditor.filters;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.smartcamera.photoeditor.EditorEffectHelper;
import com.renvozo.smartcamera.photoeditor.Photo;

/**
 * {@link Filter} 用于对图片应用特定效果<br/>
 * 该类仅是对{@link EditorEffectHelper}的一些封装
 */
public class EffectFilter extends Filter {

	/**
	 * Index passed unchanged to EditorEffectHelper.applyFilter; stays 0 until the constructor or
	 * readFromParcel sets it.
	 */
	private int filterNumber = 0;

	private float filterAlpha = 1.0f;

	/**
	 * Creates a new instance of this Filter.<br/>
	 * 使用该构造函数创建的过滤器，在执行图像处理时，由
	 * {@link com.renvozo.smartcamera.photoeditor.EditorEffectHelper#applyFilter(android.graphics.Bitmap, int, float)}
	 * 来完成效果处理的实际工作。<br/>
	 * 
	 * @param filter
	 *            filter number
	 * @param alpha
	 *            alpha value
	 */
	public EffectFilter(int filter, float alpha) {
		filterNumber = filter;
		filterAlpha = alpha;
	}

	@Override
	public void process(Photo in, Photo out) {

		Bitmap inputBitmap = in.save();

		// Filter number and alpha go straight to the helper, with no range check here.
		EditorEffectHelper.applyFilter(inputBitmap, filterNumber, filterAlpha);

		Photo.create(inputBitmap);
	}

	/**
	 * Stores this effect filter into the parcel.<br/>
	 * The data will be stored this way:<br/>
	 * <br/>
	 * <code>
	 * out.writeInt(filterNumber);<br/>
	 * out.writeFloat(filterAlpha);<br/>
	 * </code>
	 */
	@Override
	protected void writeToParcel(Parcel out) {
		// Field order must match readFromParcel, int first and then float; changing only one side
		// corrupts unparceled filters.
		out.writeInt(filterNumber);
		out.writeFloat(filterAlpha);
	}

	/**
	 * Reads data from external parcel to initialize the filter.
	 */
	@Override
	protected void readFromParcel(Parcel in) {
		filterNumber = in.readInt();
		filterAlpha = in.readFloat();
	}

	public static final Parcelable.Creator<EffectFilter> CREATOR = creatorOf(EffectFilter.class);
}
