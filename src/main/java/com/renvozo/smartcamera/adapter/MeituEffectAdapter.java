/*
 * Feeds a horizontal strip of effects, each row showing a thumbnail and a name, with one selected
 * position highlighted. Thumbnails come from the shared FilterImageLoader instance, which is told
 * on each bind whether the strip is scrolling. This adapter tracks that flag by acting as the
 * strip's scroll listener. Setting the source bitmap or the selected position rebinds all visible
 * rows.
 */
package com.renvozo.smartcamera.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.data.MeituEffect;
import com.renvozo.smartcamera.utils.FilterImageLoader;
import com.renvozo.smartcamera.widget.HorizontalListView;

import java.util.ArrayList;

public class MeituEffectAdapter extends BaseAdapter implements HorizontalListView.OnScrollListener{
	private ArrayList<MeituEffect> mEffects = null;
	private Context mContext = null;
	/**
	 * True while the strip is being dragged or flinging; passed to the thumbnail loader on each
	 * bind.
	 */
	private boolean mIsScroll = false;
	/**
	 * Starts at 0, so the first effect is highlighted until setSelectPos is called.
	 */
	private int mSelectedPos = 0;
	
	class EffectHolder {
		public ImageView mEffectThumb;
		public TextView mEffectTxt;
		public View mSelectView;
	}
	
	public MeituEffectAdapter(Context pContext, ArrayList<MeituEffect> pEffects) {
		mContext = pContext;
		mEffects = pEffects;
	}
	
	@Override
	public int getCount() {
		return (mEffects != null) ? mEffects.size() : 0;
	}

	@Override
	public MeituEffect getItem(int position) {
		return (mEffects != null && position >= 0 && position < mEffects.size()) ? mEffects.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EffectHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.listitem_photoeditor_effect, null);
			holder = new EffectHolder();
			holder.mSelectView = convertView.findViewById(R.id.listitem_photoeditor_effect_selectLay);
			holder.mEffectThumb = (ImageView) convertView.findViewById(R.id.listitem_photoeditor_effect_ivThumb);
			holder.mEffectTxt = (TextView) convertView.findViewById(R.id.listitem_photoeditor_effect_tvEffectName);
			convertView.setTag(holder);
		} else {
			holder = (EffectHolder) convertView.getTag();
		}
		
		final MeituEffect effect = getItem(position);
		
		// A position outside the list leaves the recycled row as it was.
		if (effect == null) {
			return convertView;
		}
		
		// Both the highlight view and the text colour are set in each branch, so a reused row
		// never keeps another row's selection look.
		if (mSelectedPos == position) {
			holder.mSelectView.setVisibility(View.VISIBLE);
			holder.mEffectTxt.setTextColor(mContext.getResources().getColor(R.color.photo_editor_select_effect_text_color));
		} else {
			holder.mEffectTxt.setTextColor(mContext.getResources().getColor(R.color.photo_editor_def_effect_text_color));
			holder.mSelectView.setVisibility(View.GONE);
		}
		
		FilterImageLoader.getInstance(mContext).displayImage(holder.mEffectThumb, effect, mIsScroll);
		holder.mEffectTxt.setText(effect.mEffectName);

		return convertView;
	}

	@Override
	public void onScrollStateChanged(HorizontalListView view, int scrollState) {
		    switch(scrollState){
		    //空闲
		    case SCROLL_STATE_IDLE:
		    	notifyDataSetChanged();
		    	mIsScroll=false;
		       break;
		    //当进行拖动操作时，并且不松手
		    case SCROLL_STATE_TOUCH_SCROLL:
		    	mIsScroll=true;
		      break;
		    //scrollview正在进行惯性滚动
		    case SCROLL_STATE_FLING:
		    	mIsScroll=true;
		    default:
		      break;
		    }
	}

	@Override
	public void onScroll(HorizontalListView lv, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	public void setSelectPos(int pPos) {
		mSelectedPos = pPos;
		notifyDataSetChanged();
	}
	
	/**
	 * The bitmap is set on the shared loader instance, so it applies to every user of that
	 * instance; the rows then rebind to show thumbnails for it.
	 */
	public void setSourceBmp(NativeBitmap pBmp) {
		FilterImageLoader.getInstance(mContext).setSourceBmp(pBmp);
		notifyDataSetChanged();
	}

}
