// Stand-in for com.android.verticalseekbar.SeekBar (a vertical SeekBar view with its own change
// listener). Written from its caller, PhotoEditorActivity (its layout names it by full class name):
// an android.widget.SeekBar drawn turned a quarter left, the maximum at the top, reporting to a
// listener that takes this SeekBar.
package com.android.verticalseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SeekBar extends android.widget.SeekBar {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser);
        void onStartTrackingTouch(SeekBar pSeekBar);
        void onStopTrackingTouch(SeekBar pSeekBar);
    }

    private OnSeekBarChangeListener mListener;
    private boolean mTracking;

    public SeekBar(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener pListener) {
        mListener = pListener;
        super.setOnSeekBarChangeListener(pListener == null ? null : new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar pSeekBar, int pProgress, boolean pFromUser) {
                pListener.onProgressChanged(SeekBar.this, pProgress, pFromUser || mTracking);
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar pSeekBar) {
                pListener.onStartTrackingTouch(SeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar pSeekBar) {
                pListener.onStopTrackingTouch(SeekBar.this);
            }
        });
    }

    @Override
    public synchronized void setProgress(int pProgress) {
        super.setProgress(pProgress);
        // The thumb is placed along the long side, which the base class takes for the width.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected synchronized void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        super.onMeasure(pHeightMeasureSpec, pWidthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int pWidth, int pHeight, int pOldWidth, int pOldHeight) {
        super.onSizeChanged(pHeight, pWidth, pOldHeight, pOldWidth);
    }

    @Override
    protected synchronized void onDraw(Canvas pCanvas) {
        pCanvas.rotate(-90);
        pCanvas.translate(-getHeight(), 0);
        super.onDraw(pCanvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent pEvent) {
        if (!isEnabled()) {
            return false;
        }
        switch (pEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = true;
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(pEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(pEvent);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTouch(pEvent);
                mTracking = false;
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    // Turned, the track's end padding (right) is at the top and its start padding (left) at the bottom.
    private void trackTouch(MotionEvent pEvent) {
        int height = getHeight() - getPaddingLeft() - getPaddingRight();
        if (height <= 0) {
            return;
        }
        float fromTop = Math.max(0, Math.min(height, pEvent.getY() - getPaddingRight()));
        setProgress(getMax() - Math.round(getMax() * fromTop / height));
    }
}
