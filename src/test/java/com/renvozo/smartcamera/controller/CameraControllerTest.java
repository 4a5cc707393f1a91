package com.renvozo.smartcamera.controller;

import com.renvozo.smartcamera.AppTest;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The camera protocol layer: CameraController's requests against the camera stand-in.
 */
public class CameraControllerTest extends AppTest {

    /** Sends a request through pCall and returns what its listener got: {error, statusCode, data}. */
    private static Object[] call(java.util.function.Consumer<CameraController.CameraRequestListener> pCall) {
        AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        pCall.accept((error, statusCode, data) -> result.set(new Object[] {error, statusCode, data}));
        waitFor("the camera's answer", 10000, () -> result.get() != null);
        return result.get();
    }

    @Test
    public void openSessionStartsTheHeartbeatAndGetInfoFillsCameraInfo() {
        CameraController controller = CameraController.getSharedCameraController();
        Object[] session = call(controller::openSession);
        assertEquals(0, session[0]);
        assertTrue(controller.getSessionTimerOn());
        assertTrue(mCamera.isSessionOpen());

        CameraInfo info = (CameraInfo) call(controller::getInfo)[2];
        assertEquals(camera.CameraServer.MODEL, info.model);
        assertEquals(mCamera.getSoftwareVersion(), info.softwareVersion);
    }
}
