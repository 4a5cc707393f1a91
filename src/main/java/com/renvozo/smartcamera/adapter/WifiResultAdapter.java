/*
 * Lists Wi-Fi scan results by SSID, one text row per result, from the list passed in.
 */
package com.renvozo.smartcamera.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvozo.smartcamera.R;

import java.util.List;

public class WifiResultAdapter extends BaseAdapter{
	private List<ScanResult> mWifiResults = null;
	private Context mContext = null;
	
	public WifiResultAdapter(List<ScanResult> results, Context pContext) {
		// Kept by reference, so changes to the caller's list show after notifyDataSetChanged; the
		// list must be non-null, because getCount reads it directly.
		mWifiResults = results;
		mContext = pContext;
	}
	
	class WifiResultHolder {
		public TextView tvSsidName = null;
	}
	
	@Override
	public int getCount() {
		return mWifiResults.size();
	}

	@Override
	public ScanResult getItem(int position) {
		return mWifiResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WifiResultHolder holder = null;
		if (convertView == null ) {
			convertView = View.inflate(mContext, R.layout.activity_homewifi_listitem, null);
			holder = new WifiResultHolder();
			holder.tvSsidName = (TextView) convertView.findViewById(R.id.homewifi_listitem_tvSsidName);
			convertView.setTag(holder);
		} else {
			holder = (WifiResultHolder) convertView.getTag();
		}
		
		ScanResult result = getItem(position);
		// Shows the raw SSID field of the scan result with no further formatting.
		holder.tvSsidName.setText(result.SSID);
		
		return convertView;
	}

}
