/*
 * Grid adapter that also supplies section headers: how many there are, the view for each one, and
 * how many items fall under a given header.
 */
package com.renvozo.smartcamera.gallery.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {
	public int getNumHeaders();
	public View getHeaderView(int position, View convertView, ViewGroup parent);
	public int getCountForHeader(int header);
}
