/*
 * Single-callback contract receiving a movement delta along both axes.
 */
package com.renvozo.smartcamera.picviewer;

public interface MoveAnimationListener {
	void onMove(float dx, float dy);
}
