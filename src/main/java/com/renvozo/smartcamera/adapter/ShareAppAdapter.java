/*
 * Shows share targets as rows of an app icon and an app name, taken from each ShareAppInfo in the
 * given list, which is kept by reference.
 */
package com.renvozo.smartcamera.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.data.ShareAppInfo;

import java.util.ArrayList;

public class ShareAppAdapter extends BaseAdapter{
	private ArrayList<ShareAppInfo> mAppInfos = null;
	private Context mContext = null;
	
	public ShareAppAdapter(Context pContext, ArrayList<ShareAppInfo> pAppInfos) {
		mAppInfos = pAppInfos;
		mContext = pContext;
	}
	
	private class ShareHolder {
		public ImageView mShareIconImgVi;
		public TextView mShareTitleTxt;
	}

	@Override
	public int getCount() {
		// There is no null or bounds check here or in getItem, so the list passed to the
		// constructor must be non-null and positions must be in range.
		return mAppInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShareHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.lisitem_share_app, null);
			holder = new ShareHolder();
			holder.mShareIconImgVi = (ImageView) convertView.findViewById(R.id.listitem_share_app_ivIcon);
			holder.mShareTitleTxt = (TextView) convertView.findViewById(R.id.listitem_share_app_tvTitle);
			convertView.setTag(holder);
		} else {
			holder = (ShareHolder) convertView.getTag();
		}
		
		ShareAppInfo info = (ShareAppInfo) getItem(position);
		// Recycled bitmaps are skipped so they are never drawn; a reused row then shows no icon
		// rather than its earlier row's.
		if (info.mAppIcon != null && !info.mAppIcon.isRecycled()) {
			holder.mShareIconImgVi.setImageBitmap(info.mAppIcon);
		} else {
			holder.mShareIconImgVi.setImageDrawable(null);
		}
		// The name is set on every bind, overwriting the reused row's old text.
		holder.mShareTitleTxt.setText(info.mAppName);
		return convertView;
	}

}
