package com.renvozo.smartcamera.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages leaving or entering the middle of the pager shrink and fade, down to MIN_SCALE and
 * MIN_ALPHA when they are a whole page away.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View pPage, float pPosition) {
		int pageWidth = pPage.getWidth();
		int pageHeight = pPage.getHeight();

		if (pPosition < -1 || pPosition > 1) {
			// Off screen.
			pPage.setAlpha(0);
		} else {
			// E.g. position 0.1 gives scale 0.9; from 0.15 out, the scale stays at 0.85.
			float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(pPosition));
			float vertMargin = pageHeight * (1 - scaleFactor) / 2;
			float horzMargin = pageWidth * (1 - scaleFactor) / 2;
			// The shrunk page is pulled back towards the middle so the gap between pages stays
			// small.
			if (pPosition < 0) {
				pPage.setTranslationX(horzMargin - vertMargin / 2);
			} else {
				pPage.setTranslationX(-horzMargin + vertMargin / 2);
			}
			pPage.setScaleX(scaleFactor);
			pPage.setScaleY(scaleFactor);
			// Scale 0.85..1 maps to alpha 0.5..1, so scale 0.925 gives 0.75.
			pPage.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
		}
	}
}
