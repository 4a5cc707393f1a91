/*
 * Callback contract receiving drag deltas, a fling's start point with velocities, and scaling.
 */
package com.renvozo.smartcamera.photoview;

public interface OnGestureListener {

	void onDrag(float dx, float dy);

	void onFling(float startX, float startY, float velocityX, float velocityY);

	void onScale(float scaleFactor, float focusX, float focusY);
}
