/*
 * Choices for how a decoded image is reduced or scaled toward the size of the target ImageView.
 */
package com.renvozo.smartcamera.gallery.core.assist;

/**
 * 将图片缩放到imageview
 */
public enum ImageScaleType {
    /**
     * 不缩放
     */
    NONE,
    NONE_SAFE,
    IN_SAMPLE_POWER_OF_2,
    IN_SAMPLE_INT,
    /**
     * 缩放到完全适应imageview
     */
    EXACTLY,
    /**
     * 拉伸适应imageview
     */
    EXACTLY_STRETCHED
}
