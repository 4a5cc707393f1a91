/*
 * Lays out a list of strings as four-column grid cells, showing the currently selected value in
 * the theme color and hiding divider lines on the grid's right edge and last row. The row count is
 * computed once in the constructor and is then compared against each cell's row in getView to
 * decide its bottom divider. Each cell's views are found once and kept in a BFConfigHolder
 * attached to the recycled cell view.
 */
package com.renvozo.smartcamera.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvozo.smartcamera.R;

import java.util.List;

public class BFConfigAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> mDataList;
    private String mSelectValue;
    /**
     * Number of four-column rows, rounded up, e.g. 10 items give ceil(2.5) = 3 rows; it stays 0
     * for a null list.
     */
    private double mRow = 0;

    public BFConfigAdapter(Context pContext, List<String> pDataList, String pSelectValue) {
        this.mContext = pContext;
        this.mDataList = pDataList;
        this.mSelectValue = pSelectValue;
        if (null != mDataList) {
            mRow = Math.ceil(mDataList.size() * 1.0 / 4);
        }
    }

    @Override
    public int getCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public String getItem(int pPos) {
        return mDataList != null && pPos >= 0 && pPos < mDataList.size() ? mDataList.get(pPos) : null;
    }

    @Override
    public long getItemId(int pPos) {
        return mDataList != null && pPos >= 0 && pPos < mDataList.size() ? pPos : 0;
    }

    /**
     * Returns 0 for a null or empty list or a null value, but -1 from indexOf when a non-null
     * value is absent from a non-empty list.
     */
    public int getPosition(String pValue) {
        int aResult = 0;
        if (mDataList != null && mDataList.size() > 0 && pValue != null) {
            aResult = mDataList.indexOf(pValue);
        }
        return aResult;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BFConfigHolder aHolder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.griditem_bf_config, null);
            aHolder = new BFConfigHolder(convertView);
            convertView.setTag(aHolder);
        } else {
            aHolder = (BFConfigHolder) convertView.getTag();
        }

        // With a null or empty list the recycled cell is returned without changing its text, color
        // or dividers.
        if (null != mDataList && mDataList.size() > 0) {
            String iTxt = mDataList.get(position);
            aHolder.mConfigTxt.setText(iTxt);
            // 设置选中项
            if (iTxt.equals(mSelectValue)) {
                aHolder.mConfigTxt.setTextColor(mContext.getResources().getColor(R.color.common_theme_color));
            } else {
                aHolder.mConfigTxt.setTextColor(mContext.getResources().getColor(R.color.act_main_def_text_color));
            }
            // 设置分割线
            if (position % 4 == 3) {
                aHolder.mDividerRight.setVisibility(View.GONE);
            } else {
                aHolder.mDividerRight.setVisibility(View.VISIBLE);
            }
            // The cell's row is ceil((position + 1) / 4); with 10 items, position 9 gives row 3 =
            // mRow and hides its bottom divider, while position 7 gives row 2 and keeps it.
            if (Math.ceil((position + 1) * 1.0 / 4) == mRow) {
                aHolder.mDividerBottom.setVisibility(View.GONE);
            } else {
                aHolder.mDividerBottom.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    public class BFConfigHolder {
        public TextView mConfigTxt; // 配置文本
        public View mDividerBottom; // 底部分割线
        public View mDividerRight; // 右侧分割线

        public BFConfigHolder(View pView) {
            mConfigTxt = (TextView) pView.findViewById(R.id.griditem_bf_config_txt);
            mDividerBottom = pView.findViewById(R.id.griditem_bf_config_divider_bottom_view);
            mDividerRight = pView.findViewById(R.id.griditem_bf_config_divider_right_view);
        }
    }
}
