/*
 * Decodes an image from a file path or a byte array into an Android Bitmap in two passes, and
 * returns null when decoding fails. A bounds-only decode first reads the dimensions, then a
 * power-of-two sample size is derived from them and maxSize, and a full decode produces the
 * bitmap.
 */
package com.renvozo.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageLoader {
	
    public static Bitmap loadImageSD(String filepath, int maxSize) {
    	BitmapFactory.Options options = new BitmapFactory.Options();  
    	options.inJustDecodeBounds = true;  
    	options.inScaled = false;
    	//decode找不到文件，会产生一个错误但不抛异常  
    	Bitmap bm = BitmapFactory.decodeFile(filepath, options);  
  
    	int realWidth = options.outWidth;  
    	int realHeight = options.outHeight;  
    	int inSampleSize = 1;  
  
    	if (maxSize > 0) {  
    		// For a 4000*3000 image and maxSize 1000, ceil(max(4.0, 3.0)) is 4 and stays 4. For
    		// 3000*2000 it is 3, which is rounded down to 2 and gives 1500*1000, so one side can
    		// still exceed maxSize.
    		inSampleSize = (int) Math.ceil(Math.max((double) realWidth / maxSize,  
    				(double) realHeight / maxSize));  
    		inSampleSize = Integer.highestOneBit(inSampleSize);  
    	}  
  
    	// A maxSize of zero or less, or an unreadable file whose bounds come back as -1, leaves
    	// the factor at 1 or below. In that case no sampling is set, and the full decode of an
    	// unreadable file then yields null.
    	if (inSampleSize > 1) {  
    		options.inSampleSize = inSampleSize;  
    	}  
    	options.inJustDecodeBounds = false;
    	options.inPurgeable = true;  
    	options.inInputShareable = true;  
    	try {  
    		bm = BitmapFactory.decodeFile(filepath, options);  
    	} catch (Exception e) {  
    		bm = null;  
    	}  	
		return bm;
	}
    public static Bitmap loadBitmapByte(byte[] data,int maxSize){  
    	BitmapFactory.Options options = new BitmapFactory.Options();  
    	options.inScaled = false;
    	options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
        double realWidth = options.outWidth;
        double realHeight = options.outHeight;
    	
        int inSampleSize = 1;  
        // Uses the same power-of-two rounding as loadImageSD, computed from the bounds of the byte
        // array.
        if (maxSize > 0) {  
        	inSampleSize = Integer.highestOneBit((int) Math.ceil(Math.max(realWidth  
        			/ maxSize, realHeight / maxSize)));  
        }  
        if (inSampleSize > 1) {  
        	options.inSampleSize = inSampleSize;  
        }  
        options.inDither = false;// 该选项字面意思为抖动，其作用是使得解码后图像颜色更加柔和
        options.inJustDecodeBounds = false;  
        options.inPurgeable = true;
        Bitmap bm = null;
        try{
                bm = BitmapFactory.decodeByteArray(data, 0, data.length, options); 
        }
        catch(Exception e){
             bm = null;
        }
        return bm;        
    }
}
