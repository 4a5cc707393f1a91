/*
 * Blends two equally sized NativeBitmaps in native code by passing their native handles, either
 * with a single mix factor or through an Android Bitmap mask with an alpha. Each method checks
 * that the two images match in width and height before calling native code, and returns false when
 * a required input is null.
 */
package com.renvozo.core.util;

import android.graphics.Bitmap;

import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class MixingUtil {
	
	public static boolean alphaMix( NativeBitmap effectBitmap, NativeBitmap orgBitmap, float mix ) {
		boolean ret = false;
		// A null image returns false without any log, unlike in mixingWidthMask.
		if( effectBitmap != null && orgBitmap != null ) {
			if( effectBitmap.getWidth() != orgBitmap.getWidth() || effectBitmap.getHeight() != orgBitmap.getHeight() ) {
				NDebug.e( NDebug.TAG, "ERROR:MixingUtil alphaMix the bitmap size is not equal with each other" );
				throw new RuntimeException( "ERROR:size error ,effectBitmap size =" + effectBitmap.getWidth() + "*" + effectBitmap.getHeight()
				        + ",  dstImage size=" + orgBitmap.getWidth() + "*" + orgBitmap.getHeight() );
			}
			ret = nativeAlphaMix( effectBitmap.nativeInstance(), orgBitmap.nativeInstance(), mix );
		}
		return ret;
	}
	
	public static boolean mixingWidthMask( NativeBitmap effectImage, NativeBitmap dstImage, Bitmap mask, float alpha ) {
		boolean ret = false;
		if( effectImage != null && dstImage != null && mask != null ) {
			// Only the two native images are compared here, not the mask. A size mismatch between
			// them is logged and then thrown as a RuntimeException.
			if( effectImage.getWidth() != dstImage.getWidth() || effectImage.getHeight() != dstImage.getHeight() ) {
				NDebug.e( NDebug.TAG, "ERROR:MixingUtil mixingWidthMask the bitmap size is not equal with each other" );
				throw new RuntimeException( "ERROR:size error ,effectBitmap size =" + effectImage.getWidth() + "*" + effectImage.getHeight()
				        + ",  dstImage size=" + dstImage.getWidth() + "*" + dstImage.getHeight() );
			}
			ret = nativeMixingWidthMask( effectImage.nativeInstance(), dstImage.nativeInstance(), mask, alpha );
		}
		else {
			NDebug.e( NDebug.TAG, "ERROR:MixingUtil mixingWidthMask ,input object should not be NULL" );
		}
		return ret;
	}
	
	private native static boolean nativeAlphaMix( int image_inst1, int image_inst2, float mix );
	
	private native static boolean nativeMixingWidthMask( int effect_inst, int dst_inst, Bitmap mask, float alpha );
}
