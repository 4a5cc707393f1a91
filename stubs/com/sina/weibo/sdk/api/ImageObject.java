// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.ImageObject (an image to share). Written from
// its caller (GalleryItemActivity).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageObject {

    /** The image as JPEG, null when none was given. */
    public byte[] imageData;

    public void setImageObject(Bitmap pBitmap) {
        if (pBitmap == null) {
            imageData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }
}
