/*
 * Wraps three native routines that move a NativeBitmap's pixels to and from a file by passing its
 * integer native handle and a path. The two writers also time the native call and log the bitmap
 * size and elapsed milliseconds, and each method returns the native boolean.
 */
package com.renvozo.core.util;

import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class CacheUtil {
	public static boolean image2cache(NativeBitmap bitmap,String filePath){
		boolean ret = false;
		long    start_t = System.currentTimeMillis();
		// A null bitmap skips the native call, so the result stays false and nothing is logged.
		if( bitmap != null ) {
			ret = nativeImage2Cache(bitmap.nativeInstance(), filePath);
		}
		long end_t = System.currentTimeMillis();
		if( bitmap != null ) {
			NDebug.i(NDebug.TAG, "effectcore image2cache(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (end_t - start_t) +" ms");
		}
		return ret;		
	}
	
	public static boolean saveImageSD(NativeBitmap bitmap,String filePath,int quality){
		boolean ret = false;
		long    start_t = System.currentTimeMillis();
		if( bitmap != null ) {
			ret = nativeSaveImage(bitmap.nativeInstance(), filePath,quality);
		}
		long end_t = System.currentTimeMillis();
		if( bitmap != null ) {
			NDebug.i(NDebug.TAG, "effectcore saveImageSD(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (end_t - start_t) +" ms");
		}
		return ret;
	}
	  
	/**
	 * The bitmap must be non-null, since its handle is read with no guard.
	 */
	public static boolean cache2image(String filePath,NativeBitmap bitmap){	
		return nativeCache2Image(filePath,bitmap.nativeInstance());
	}
	
	private static native boolean nativeImage2Cache(int bitmap_inst,String fullpath_filename);
	private static native boolean nativeSaveImage(int bitmap_inst,String fullpath_filename,int quality);
	private static native boolean nativeCache2Image(String fullpath_filename,int bitmap_inst);

}
