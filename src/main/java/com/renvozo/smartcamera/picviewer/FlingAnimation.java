/*
 * Steps a fling each frame: it moves by velocity times elapsed time, decays both velocities by
 * factor, reports the move to the listener, and completes once either axis falls to the threshold.
 */
package com.renvozo.smartcamera.picviewer;

public class FlingAnimation implements Animation {

	private float velocityX;

	private float velocityY;

	private float factor = .85f;

	private FlingAnimationListener listener;

	private float threshold = 10.0f;

	@Override
	public boolean update(GestureImageView view, long dt) {

		// Velocity is per second and dt is in milliseconds, so 2000 at 16 ms moves 32.
		float x = velocityX * dt / 1000;

		float y = velocityY * dt / 1000;

		velocityX = velocityX * factor;

		velocityY = velocityY * factor;

		boolean shouldDraw = true;

		// Both axes must stay above 10; for example, with factor .85, Y of 12 decays to 10.2 and
		// continues, then 8.67 and stops.
		if (Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold) {

			shouldDraw = true;

		} else {

			shouldDraw = false;

		}

		if (listener != null) {

			listener.onMove(x, y);

			if (shouldDraw == false) {

				listener.onComplete();
			}

		}

		return shouldDraw;
	}

	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}

	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}
	
	public void setFactor(float f) {
		factor = f;
	}

	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}

}
