package com.renvozo.smartcamera.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自定义ViewPager
 * 
 */
public class CustomViewPager extends ViewPager {

	/**
	 * Volatile so that a value set from another thread is seen by the UI thread that handles
	 * touches.
	 */
	private volatile boolean mCanScroll = true; // ViewPager是否能滑动

	public CustomViewPager(Context context) {
		this(context, null);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanScroll(boolean pCanScroll) {
		mCanScroll = pCanScroll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mCanScroll) {
			try {
				// Exceptions thrown by the superclass touch handling are logged and swallowed,
				// falling through to return true.
				return super.onTouchEvent(ev);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mCanScroll) {
			try {
				return super.onInterceptTouchEvent(ev);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Locked, the pager takes no touch from its pages: they still get their taps and
		// scrolls, and onTouchEvent keeps the pager itself from paging.
		return false;
	}

}
