/*
 * A LinearLayout that inflates widget_imageview and adds it as its only child, giving access to
 * the image and text views inside it. In a layout, the background and content attributes supply
 * the image and the text. setImageResource and setTextViewText change them later. setEnabled
 * passes the enabled state down to both inner views.
 */
package com.renvozo.smartcamera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.smartcamera.R;

/**
 * 自定义ViewGroup ImageView（带TextView）
 * 
 */
public class CustomImageView extends LinearLayout {

	private ImageView mIvBackground;
	private TextView mTvContent;

	public CustomImageView(Context context) {
		this(context, null);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The view is inflated with no parent and added at the end of the constructor with
		// MATCH_PARENT width and WRAP_CONTENT height.
		LinearLayout mMainLayout = (LinearLayout) View.inflate(context, R.layout.widget_imageview, null);

		mIvBackground = (ImageView) mMainLayout.findViewById(R.id.widget_ivImage);
		mTvContent = (TextView) mMainLayout.findViewById(R.id.widget_tvContent);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView);
		Drawable drawable = array.getDrawable(R.styleable.CustomImageView_background);
		// The content attribute may be absent, in which case null is passed to setText and the
		// text view shows nothing.
		String content = array.getString(R.styleable.CustomImageView_content);
		if (drawable != null) {
			mIvBackground.setImageDrawable(drawable);
		} else if (attrs != null) {
			// The image attribute is required in a layout; inflating without it fails right away,
			// and the TypedArray is then never recycled. Built in code, the view takes its image
			// from setImageResource.
			throw new RuntimeException("CustomImageView background is null");
		}
		mTvContent.setText(content);
		this.addView(mMainLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		array.recycle();
	}

	public void setImageResource(int resId) {
		mIvBackground.setImageResource(resId);
	}

	public void setTextViewText(String str) {
		mTvContent.setText(str);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The inner views are separate children, so they only show their disabled state if the
		// flag is set on each of them as well.
		mIvBackground.setEnabled(enabled);
		mTvContent.setEnabled(enabled);
	}

}
