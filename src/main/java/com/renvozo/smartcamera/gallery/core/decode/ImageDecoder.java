/*
 * Contract for turning decoding parameters into a Bitmap; a failed decode surfaces as IOException.
 */
package com.renvozo.smartcamera.gallery.core.decode;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;

/**
 * 对图片进行解码
 */
public interface ImageDecoder {

    Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException;

}
