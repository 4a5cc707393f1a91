/*
 * Declares touch handling that reports scaling and dragging state and forwards gestures to a
 * listener.
 */
package com.renvozo.smartcamera.photoview;

import android.view.MotionEvent;

public interface GestureDetector {

	boolean onTouchEvent(MotionEvent event);
	
	boolean isScaling();

	boolean isDragging();
	
	void setOnGestureListener(OnGestureListener listener);
	
}
