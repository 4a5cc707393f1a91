package com.renvozo.smartcamera.eventbus.event;

/**
 * Posted on the EventBus when the connection to the camera fails; the code tells how.
 */
public class CameraExceptionEvent {

    /**
     * Subscribers read this field directly; the event carries nothing else.
     */
    public int mErrorExceptionCode;

    public CameraExceptionEvent(int pErrorExceptionCode) {
        mErrorExceptionCode = pErrorExceptionCode;
    }
}
