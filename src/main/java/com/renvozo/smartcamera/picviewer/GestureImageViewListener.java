/*
 * Receives position, scale and touch coordinate updates from a gesture image view.
 */
package com.renvozo.smartcamera.picviewer;

public interface GestureImageViewListener {
	void onPosition(float x, float y);

	void onScale(float s);
	
	void onTouch(float x, float y);
}
