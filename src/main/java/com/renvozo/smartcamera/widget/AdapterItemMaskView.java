/*
 * Draws a rectangle covering the whole view, filled with a vertical black gradient that runs from
 * half-transparent at one edge to fully transparent at the other. The constructor reads the mode
 * attribute once. Each onMeasure call passes the measured size to initData, which builds the
 * paint, the gradient and the rectangular path. onDraw then fills that path using the gradient as
 * the paint's shader. Measuring has to happen before drawing, because the paint and the path are
 * only created in initData.
 */
package com.renvozo.smartcamera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.smartcamera.R;

/**
 * 带有类似渐变效果的mask View
 * 
 */
public class AdapterItemMaskView extends View {

	private Paint mPaint;
	/**
	 * Alpha 127 of 255 makes the dark end roughly half-opaque black; the end colour below has
	 * alpha 0, so the mask fades to nothing.
	 */
	private final static int mStartColor = Color.argb(127, 0, 0, 0);
	private final static int mEndColor = Color.argb(0, 0, 0, 0);
	private LinearGradient mMaskGradient;
	private Path mMaskPath;
	private final String TYPE_TO_TOP = "to_top";
	private final String TYPE_TO_BOTTOM = "to_bottom";
	private String mType = TYPE_TO_TOP;

	public AdapterItemMaskView(Context context) {
		this(context, null);
	}

	public AdapterItemMaskView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdapterItemMaskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GalleryItemMaskType);
		// Any value other than the two type strings leaves the gradient unset.
		String type = array.getString(R.styleable.GalleryItemMaskType_mode);
		array.recycle();
		// 未设置属性时保持默认的 TYPE_TO_TOP
		if (type != null) {
			mType = type;
		}
	}

	/**
	 * override onMeasure to make sure mMaskGradient will not be null
	 * 
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The sizes come straight from the specs. With an exact 200x100 spec, for example, the
		// gradient and path cover 0..200 by 0..100.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		initData(width, height);
	}

	private void initData(int width, int height) {
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(Color.WHITE);
		}

		// TO_TOP starts at y = height and ends at y = 0. With height 100, the view is half-opaque
		// at y = 100 and clear at y = 0, so it fades upward. x stays at width / 2, which keeps the
		// gradient purely vertical.
		if (mType.equals(TYPE_TO_TOP)) {
			mMaskGradient = new LinearGradient(width / 2, height, width / 2, 0, new int[] { mStartColor, mEndColor }, new float[] {
					0f, 1f }, Shader.TileMode.MIRROR);
		}else if(mType.equals(TYPE_TO_BOTTOM)){
			// TO_BOTTOM reverses the direction: darkest at y = 0 and clear at y = height.
			mMaskGradient = new LinearGradient(width / 2, 0, width / 2, height, new int[] { mStartColor, mEndColor }, new float[] {
				0f, 1f }, Shader.TileMode.MIRROR);
		}
		// The path is reused, and it is reset on later measure passes so that a second rectangle
		// is not appended to the first.
		if (mMaskPath == null) {
			mMaskPath = new Path();
		} else {
			mMaskPath.reset();
		}
		mMaskPath.moveTo(0, 0);
		mMaskPath.lineTo(width, 0);
		mMaskPath.lineTo(width, height);
		mMaskPath.lineTo(0, height);
		mMaskPath.close();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The shader is set on every draw so that the newest gradient from the last measure is the
		// one used.
		mPaint.setShader(mMaskGradient);
		canvas.drawPath(mMaskPath, mPaint);
	}

}
