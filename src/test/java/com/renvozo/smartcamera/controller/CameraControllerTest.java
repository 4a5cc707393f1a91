/*
 * Exercises CameraController and HttpRequestQueue against mCamera and against raw sockets, turning
 * each callback into a value to assert on. call waits for a request listener's {error, statusCode,
 * data}. recorder logs each event-listener call as its method name and first argument. Tests cover
 * the session and its heartbeat, config, mode switches, the event monitor's parsing, playback,
 * capture with listing, MD5 and deletion, and the queue's keep-alive, refused and silent-server
 * cases. Exception events reach onEvent only in tests that register this object with the default
 * EventBus.
 */
package com.renvozo.smartcamera.controller;

import com.renvozo.smartcamera.AppTest;
import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.eventbus.event.CameraExceptionEvent;
import com.renvozo.smartcamera.httplib.HttpRequestQueue;
import com.renvozo.smartcamera.utils.ContextUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera protocol layer: CameraController's requests and event monitor against the camera stand-in, and
 * HttpWorkerRunnable's error paths.
 */
public class CameraControllerTest extends AppTest {

    /**
     * Events are added from bus threads while the test thread polls, so the list must tolerate
     * concurrent reads and writes.
     */
    private final List<Integer> mExceptionEvents = new CopyOnWriteArrayList<Integer>();

    /**
     * EventBus finds this handler by its onEvent name and event type once the test is registered.
     */
    public void onEvent(CameraExceptionEvent pEvent) {
        mExceptionEvents.add(pEvent.mErrorExceptionCode);
    }

    /** Sends a request through pCall and returns what its listener got: {error, statusCode, data}. */
    private static Object[] call(Consumer<CameraController.CameraRequestListener> pCall) {
        // The listener runs on the queue's thread, so the answer crosses to the test thread
        // through an AtomicReference. The wait gives up after 15 seconds.
        AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        pCall.accept((error, statusCode, data) -> result.set(new Object[] {error, statusCode, data}));
        waitFor("the camera's answer", 15000, () -> result.get() != null);
        return result.get();
    }

    /** A listener that notes each event as "method(first argument)" in pEvents. */
    private static CameraController.CameraEventListener recorder(List<String> pEvents) {
        // A dynamic proxy implements every listener method at once, so each call is logged without
        // writing each method. Returning null serves void methods.
        return (CameraController.CameraEventListener) Proxy.newProxyInstance(
                CameraControllerTest.class.getClassLoader(), new Class<?>[] {CameraController.CameraEventListener.class},
                (proxy, method, args) -> {
                    pEvents.add(method.getName() + (args == null ? "" : "(" + args[0] + ")"));
                    return null;
                });
    }

    @Test
    public void openSessionStartsTheHeartbeatAndGetInfoFillsCameraInfo() {
        CameraController controller = CameraController.getSharedCameraController();
        // Error 0 is the success the session must report before the heartbeat timer counts as on.
        Object[] session = call(controller::openSession);
        assertEquals(0, session[0]);
        assertTrue(controller.getSessionTimerOn());
        assertTrue(mCamera.isSessionOpen());

        // getInfo hands the parsed CameraInfo back as the data element.
        CameraInfo info = (CameraInfo) call(controller::getInfo)[2];
        assertEquals(camera.CameraServer.MODEL, info.model);
        assertEquals(mCamera.getSoftwareVersion(), info.softwareVersion);

        // The heartbeat keeps going: once the camera is gone, its failure is reported on the bus.
        EventBus.getDefault().register(this);
        // Stopping the camera after the session opened leaves only the heartbeat to notice, so the
        // event proves it keeps running.
        mCamera.stop();
        waitFor("the heartbeat's failure event", 20000, () -> !mExceptionEvents.isEmpty());
    }

    @Test
    public void setConfigChangesWhatGetConfigReads() {
        CameraController controller = CameraController.getSharedCameraController();
        CameraConfig before = (CameraConfig) call(l -> controller.getConfig("beep", l))[2];
        // The new value is the first choice unless that is current, then the second. With choices
        // [on, off] and current on, it picks off.
        String other = before.mChoices.get(0).equals(before.mCurrentValue) ? before.mChoices.get(1) : before.mChoices.get(0);

        // setConfig's data is 0 when the camera accepted the change, which the camera's own
        // settings then confirm.
        assertEquals(0, call(l -> controller.setConfig("beep", other, l))[2]);
        assertEquals(other, mCamera.getSettings().get("beep"));
        assertEquals(other, ((CameraConfig) call(l -> controller.getConfig("beep", l))[2]).mCurrentValue);
    }

    @Test
    public void modeSwitchIsAnsweredAndAnnouncedByTheEventMonitor() {
        CameraController controller = CameraController.getSharedCameraController();
        List<String> events = new CopyOnWriteArrayList<String>();
        controller.setmEventListener(recorder(events));
        controller.startEventMonitor();
        // A battery event carrying the camera's actual level shows the monitor is connected and
        // reading before the mode switch.
        waitFor("the first events", 10000, () -> events.contains("asyncUpdateBatteryLevel(" + mCamera.getBattery() + ")"));

        call(controller::toRecMode);
        assertEquals("rec", mCamera.getMode());
        // The switch is announced separately on the monitor, as a mode change to the rec-idle
        // mode.
        waitFor("the mode event", 10000, () -> events.contains("asyncModeChanged(" + CameraHelper.kCameraModeRecIdle + ")"));
        controller.stopEventMonitor();
    }

    @Test
    public void theEventMonitorKeepsEveryEventOfALongReadAndDropsThoseLeftForAClearedListener() {
        CameraController controller = CameraController.getSharedCameraController();
        List<String> events = new CopyOnWriteArrayList<String>();
        controller.setmEventListener(recorder(events));
        // The inner monitor is bound to this controller, so it delivers to the listener just set;
        // parse is fed bytes directly, with no socket.
        CameraController.EventMonitor monitor = controller.new EventMonitor();
        // Twelve battery events the camera queued, taken in one read of 192 bytes.
        ByteBuffer read = ByteBuffer.allocate(192);
        // Each record is four ints, 16 bytes, so twelve fill the 192-byte read exactly and all
        // must survive one parse.
        for (int i = 0; i < 12; i++) {
            read.putInt(12).putInt(CameraController.ASYNC_EVENT_UPDATE_BATTERY_LEVEL).putInt(i).putInt(0);
        }
        monitor.parse(read.array(), 0, 192);
        // Delivery is posted to the main looper, so nothing reaches the list until it idles.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(12, events.size());
        assertEquals("asyncUpdateBatteryLevel(11)", events.get(11));

        // One more record is parsed, but the listener is cleared before the looper runs, so the
        // posted event must be dropped and the count stays 12.
        monitor.parse(read.array(), 0, 16);
        controller.setmEventListener(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(12, events.size());
    }

    @Test
    public void playbackStartsAtEightTimesSpeed() throws Exception {
        Files.write(new File(mCamera.getFolder(), "VID_202601010000_0001.MP4").toPath(), new byte[16]);
        // The camera is put into playback mode before playback of the 16-byte file is started.
        camera("/ctrl/mode?action=to_pb");
        CameraController controller = CameraController.getSharedCameraController();
        assertEquals(0, call(l -> controller.startPlaybackFile("/DCIM/100MEDIA/VID_202601010000_0001.MP4", "0",
                CameraConfig.kCameraPbSpeed8x, 0, l))[2]);
        assertEquals("pb_ing", mCamera.getMode());
    }

    @Test
    public void aKeepAliveAnswerWithAnEmptyBodyEndsTheRequest() throws Exception {
        HttpRequestQueue queue = new HttpRequestQueue();
        try (ServerSocket server = new ServerSocket(0)) {
            queue.initWithIp("127.0.0.1", server.getLocalPort());
            List<Integer> answer = new CopyOnWriteArrayList<Integer>();
            // A missing body is logged as -1, so it differs from the empty body, length 0, that
            // this test expects.
            queue.request("/ctrl/session", 3000, (error, status, data) -> answer.addAll(List.of(error, status, data == null ? -1 : data.length)));
            try (Socket camera = server.accept()) {
                // The request is read before answering so the queue's write completes first.
                camera.getInputStream().read(new byte[1024]);
                camera.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: keep-alive\r\n\r\n".getBytes());
                // The wait stays inside the socket's try: closing the socket first could end the
                // request at end-of-stream instead of on Content-Length 0.
                waitFor("the answer", 15000, () -> !answer.isEmpty());
            }
            assertEquals(List.of(0, 200, 0), answer);
        }
        queue.destroy();
    }

    @Test
    public void captureWritesAFileThatTheListingShowsAndRmDeletes() throws Exception {
        // capture needs the application context set before it runs.
        ContextUtils.setApplicationContext(RuntimeEnvironment.getApplication());
        CameraController controller = CameraController.getSharedCameraController();
        String path = (String) call(controller::capture)[2];
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(mCamera.getFolder(), name);
        assertTrue(file.isFile());

        // The camera lists exactly one DCIM folder, the one captures go to.
        assertEquals(List.of(camera.CameraServer.FOLDER), call(controller::listDcim)[2]);
        @SuppressWarnings("unchecked")
        ArrayList<MediaInfo> media = (ArrayList<MediaInfo>) call(l -> controller.listVideoOrPic(camera.CameraServer.FOLDER, 4, l))[2];
        assertEquals(1, media.size());
        assertEquals(path, media.get(0).getMediaUrl());

        // %032x over a positive BigInteger gives 32 lower-case hex digits, zero-padded, to match
        // the camera's MD5 string.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
        assertEquals(md5, call(l -> controller.fetchMediaMd5(path, l))[2]);

        assertEquals(0, call(l -> controller.removeMediaItem(path, l))[2]);
        assertFalse(file.exists());
    }

    @Test
    public void refusedConnectionAndSilentServerEndTheRequestWithTheirErrors() throws Exception {
        EventBus.getDefault().register(this);
        // With the camera stopped, its port refuses connections; the test expects error 10, no
        // data, and an exception event with code 0.
        mCamera.stop();
        HttpRequestQueue queue = new HttpRequestQueue();
        queue.initWithIp("127.0.0.1", Integer.getInteger("camera.port"));
        Object[] refused = call(l -> queue.request("/info", 2000, (error, status, data) -> l.OnRequestFinish(error, status, data)));
        assertEquals(10, refused[0]);
        assertNull(refused[2]);
        assertTrue(mExceptionEvents.contains(0));

        try (ServerSocket silent = new ServerSocket(0)) {
            // A socket that never calls accept still completes connections through its backlog,
            // but no answer comes, so the 1000 ms limit ends the request with error 6.
            queue.initWithIp("127.0.0.1", silent.getLocalPort());
            Object[] timedOut = call(l -> queue.request("/info", 1000, (error, status, data) -> l.OnRequestFinish(error, status, data)));
            assertEquals(6, timedOut[0]);
        }
        queue.destroy();
    }
}
