/*
 * Grid adapter that groups items by the header id of each position, and builds the header view for
 * the group that a position belongs to.
 */
package com.renvozo.smartcamera.gallery.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
	//给定view位置positon,返回该view对应分组的id
	public long getHeaderId(int position);
	
	public View getHeaderView(int position, View convertView, ViewGroup parent);
}
