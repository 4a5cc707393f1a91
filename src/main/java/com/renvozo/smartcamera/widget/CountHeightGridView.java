/*
 * GridView whose measurement replaces the parent's height limit with a very large AT_MOST bound,
 * so the grid takes the full height of all its rows instead of a fixed viewport height.
 */
package com.renvozo.smartcamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CountHeightGridView extends GridView {
    public CountHeightGridView(Context context) {
        this(context, null);
    }

    public CountHeightGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountHeightGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CountHeightGridView(Context context,
                               AttributeSet attrs,
                               int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 重新计算高度
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by 2 keeps the size below the two high bits that MeasureSpec uses for the
        // mode, and AT_MOST lets GridView grow to its content height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
