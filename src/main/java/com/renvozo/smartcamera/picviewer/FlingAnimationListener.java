/*
 * Receives each fling step's displacement and a signal when the fling ends.
 */
package com.renvozo.smartcamera.picviewer;

public interface FlingAnimationListener {

	void onMove(float x, float y);

	void onComplete();
}
