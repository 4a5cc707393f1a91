/*
 * Overlay that draws a rule-of-thirds grid of two vertical and two horizontal lines when the
 * stored spAuxiliaryMesh preference is true and setShowGridLine allows it. The preference is read
 * on each draw, and the canvas size from that draw is kept for isLandscape.
 */
package com.renvozo.smartcamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.smartcamera.utils.Logger;
import com.renvozo.smartcamera.utils.SharedPreferencesUtils;

public class TransparentView extends View
{
    private static final String TAG = "TransparentView";

    private final int GRID_NUMBER = 3;
    private int width = 0;
    private int height = 0;
    private boolean isShowGridLine = true;
    private int mGridLineColor = Color.parseColor("#7fffffff");

    public TransparentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

    /**
     * Does not invalidate the view, so the new setting shows only on the next draw.
     */
    public void setShowGridLine(boolean isShowGridLine)
    {
        this.isShowGridLine = isShowGridLine;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Read on every draw, so a change to the preference appears once the view is redrawn.
        boolean isOpen = (Boolean) SharedPreferencesUtils.getParam(getContext(), "spAuxiliaryMesh", false);
        width = canvas.getWidth();
        height = canvas.getHeight();

        if (isOpen && isShowGridLine) {
            Logger.i(TAG, "width : " + width + " , height : " + height);

            // Example: a 1080 px wide canvas gives 360, so the vertical lines fall at x = 362 and
            // 722 after the 2 px start offset.
            float IntervalX = width * 1.0f / GRID_NUMBER;
            float IntervalY = height * 1.0f / GRID_NUMBER;

            // start point
            float startX = 2;
            float startY = 2;

            Paint paint = new Paint();
            paint.setColor(mGridLineColor);
            paint.setStrokeWidth(4);

            // draw x for vertical line
            for (int i = 0; i < GRID_NUMBER - 1; i++) {
                float currentX = startX + (i + 1) * IntervalX;
                // Lines run from y = 2 to height - 2, stopping 2 px short of each edge.
                canvas.drawLine(currentX, startY, currentX, height + startY - 4, paint);
            }

            // draw y for horizontal line
            for (int i = 0; i < GRID_NUMBER - 1; i++) {
                float currentY = startY + (i + 1) * IntervalY;
                canvas.drawLine(startX, currentY, width + startX - 4, currentY, paint);
            }
        }
    }

    public boolean isLandscape()
    {
        // Uses the size from the last onDraw; before the first draw both values are 0, so this
        // returns false.
        if (width > height) {
            return true;
        }
        return false;
    }
}
