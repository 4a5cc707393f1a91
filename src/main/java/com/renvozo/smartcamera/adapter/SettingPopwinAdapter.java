/*
 * Lists strings for a settings popup, checking the row whose text equals the selected value and
 * drawing a divider under every row but the last.
 */
package com.renvozo.smartcamera.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvozo.smartcamera.R;

import java.util.List;

public class SettingPopwinAdapter extends BaseAdapter{
	private List<String> mDataList = null;
	/**
	 * Matched with equals; when it is null or not in the list, no row is checked.
	 */
	private String mSelectItem = null;
	private Context mContext = null;
	
	public SettingPopwinAdapter(Context pContext, List<String> pDataList, String pSelected) {
		mContext = pContext;
		mDataList = pDataList;
		mSelectItem =pSelected;
	}
	
	public class SettingMovFmtHolder {
		TextView mTxtTitle;
		View mViewDivider;
		CheckBox mSelectChkBox;
	}
	
	@Override
	public int getCount() {
		return (mDataList != null) ? mDataList.size() : 0;
	}

	@Override
	public String getItem(int position) {
		return (mDataList != null && position >= 0 && position < mDataList.size()) ? mDataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Positions outside the list get the id -1.
		return (mDataList != null && position >= 0 && position < mDataList.size()) ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SettingMovFmtHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.lisitem_setting_dialog_lv, null);
			holder = new SettingMovFmtHolder();
			holder.mViewDivider = convertView.findViewById(R.id.listitem_setting_movfmt_view_divider);
			holder.mTxtTitle = (TextView) convertView.findViewById(R.id.listitem_setting_lv_txt_title);
			holder.mSelectChkBox = (CheckBox) convertView.findViewById(R.id.listitem_setting_lv_chkBox);
			convertView.setTag(holder);
		} else {
			holder = (SettingMovFmtHolder) convertView.getTag();
		}
		
		// Reads the list directly, so the position must be in range and the list must be non-null.
		String title = mDataList.get(position);
		holder.mTxtTitle.setText(title);
		// Both states are set, because a reused row may still carry another row's check.
		if (title.equals(mSelectItem)) {
			holder.mSelectChkBox.setChecked(true);
		} else {
			holder.mSelectChkBox.setChecked(false);
		}
		
		// Example: with 3 items, only position 2 hides its divider.
		if (position == getCount() - 1) {
			holder.mViewDivider.setVisibility(View.GONE);
		} else {
			holder.mViewDivider.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

}
