/*
 * Callback with no arguments, run when a filter-stack change finishes.
 */
package com.renvozo.smartcamera.photoeditor;

public interface OnDoneCallback {

    void onDone();

}
