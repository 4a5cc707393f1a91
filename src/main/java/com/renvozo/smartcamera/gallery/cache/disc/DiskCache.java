/*
 * Contract for a file-based image cache keyed by image URI: callers save a stream (with an
 * optional copy listener and buffer size) or a bitmap under a URI, get it back as a File, remove
 * one entry, clear everything, or close the cache.
 */
package com.renvozo.smartcamera.gallery.cache.disc;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface DiskCache {

    File getDirectory();

    //根据url获取文件
    File get(String imageUri);

    //根据url保存

    boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener)
            throws IOException;

    boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener, int bufferSize)
            throws IOException;

    boolean save(String imageUri, Bitmap bitmap)
            throws IOException;


    //清除缓存
    void clear();
    //关闭缓存
    void close();

    //移除
    boolean remove(String imageUri);

}
