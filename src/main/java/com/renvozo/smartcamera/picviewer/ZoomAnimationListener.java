/*
 * Receives a zoom level with focus point, and a completion signal.
 */
package com.renvozo.smartcamera.picviewer;

public interface ZoomAnimationListener {

	void onZoom(float zoom, float x, float y);

	void onComplete();
}
