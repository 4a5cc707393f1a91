/*
 * Contract for a per-frame step given the view and elapsed dt.
 */
package com.renvozo.smartcamera.picviewer;

public interface Animation {
	
	boolean update(GestureImageView view, long dt);

}
