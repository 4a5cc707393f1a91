/*
 * Order for taking queued tasks: first-in-first-out or last-in-first-out.
 */
package com.renvozo.smartcamera.gallery.core.assist;

/**
 * 队列任务执行类型，是从队尾任务执行还是从对头
 */
public enum QueueProcessingType {
    FIFO,
    LIFO
}
