/*
 * Drives the camera firmware update from the settings' Device update row. Before each test the
 * phone is joined to the camera and the camera's info is fetched, so the screen can show the
 * camera's version. One case downloads a newer firmware, pushes it to the camera, runs it and ends
 * on HomeActivity. Other cases cover leaving the push screen before it uploads, a current
 * firmware, having no usable network, and the version comparison itself.
 */
package com.renvozo.smartcamera;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;

import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.data.WifiConnection;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Constant;
import com.renvozo.smartcamera.utils.WifiConnectionUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Camera firmware update from the settings' Device update row, against the update-server and camera stand-ins.
 */
public class DeviceUpdateActivityTest extends UpdateTestBase {

    /** The phone joined to the camera as HomeActivity's connect leaves it: its network chosen and joined, its info read. */
    @Before
    public void joinCamera() {
        WifiConnectionUtil wifi = WifiConnectionUtil.getInstance(RuntimeEnvironment.getApplication());
        // The first device the scan lists is taken as the camera's access point.
        ScanResult camera = wifi.getAllDevice().get(0);
        WifiConnection.getInstance().mWifiResult = camera;
        wifi.saveWifiInfo();
        // If this assertion fails, every test of the class fails at setup.
        assertTrue(wifi.connectWifi(camera, "12345678"));
        AtomicBoolean info = new AtomicBoolean();
        // The callback only flags a non-null reply; waitFor then runs the looper until that reply
        // arrives.
        CameraController.getSharedCameraController().getInfo((error, statusCode, data) -> info.set(data != null));
        waitFor("the camera's info", 10000, info::get);
    }

    @Test
    public void aNewerFirmwareIsPushedToTheCameraRunAndReturnsHome() throws Exception {
        // Arrays.copyOf pads the text with zero bytes up to 200 KiB. The text's first line, 1.0.1,
        // matches the version published next to it.
        byte[] firmware = Arrays.copyOf("1.0.1\nSC-1 firmware image\n".getBytes(StandardCharsets.ISO_8859_1), 200 * 1024);
        publish("otadata", "1.0.1", "fw.bin", firmware);
        DeviceUpdateActivity device = openFromSettings(R.id.setting_sp_device_update, DeviceUpdateActivity.class);
        assertTrue(texts(device).contains("Version " + mCamera.getSoftwareVersion()));

        Intent intent = checkAndConfirm(device, R.id.activity_device_update_checkUpdateBtn);
        DownloadDialogActivity download = Robolectric.buildActivity(DownloadDialogActivity.class, intent).setup().get();
        waitFor("the download", 20000, download::isFinishing);
        // The download's result code and intent go to the update screen, which answers by starting
        // PushFwDialogActivity.
        shadowOf(device).receiveResult(intent, shadowOf(download).getResultCode(), shadowOf(download).getResultIntent());
        Intent push = shadowOf(device).getNextStartedActivity();
        assertEquals(PushFwDialogActivity.class.getName(), push.getComponent().getClassName());

        PushFwDialogActivity pushing = Robolectric.buildActivity(PushFwDialogActivity.class, push).setup().get();
        waitFor("the upgrade", 20000, pushing::isFinishing);
        Intent home = shadowOf(pushing).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to an existing HomeActivity instead of stacking a new one on top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("1.0.1", mCamera.getSoftwareVersion());
        assertEquals(pushing.getString(R.string.firmware_upgrade_complete_hint), ShadowToast.getTextOfLatestToast());
        // After a successful push the downloaded firmware file no longer exists.
        assertFalse(new File(Constant.FW_UPGRADE_ABSOLUTE_PATH).exists());
    }

    @Test
    public void backBeforeTheUploadStartsLeavesTheFirmwareUnpushed() throws Exception {
        File firmware = new File(Constant.FW_UPGRADE_ABSOLUTE_PATH);
        firmware.getParentFile().mkdirs();
        // Written straight to the upgrade path, so the push screen has a file without going
        // through the download.
        Files.write(firmware.toPath(), Arrays.copyOf("1.0.1\nSC-1 firmware image\n".getBytes(StandardCharsets.ISO_8859_1), 1024));
        ActivityController<PushFwDialogActivity> pushing = Robolectric.buildActivity(PushFwDialogActivity.class).setup();
        // Back is pressed right after setup, before any upload can have begun, and the screen is
        // then torn down.
        pushing.get().onBackPressed();
        pushing.pause().stop().destroy();
        // The camera's reply, the upload's 1 s delay and an upload would all be over by then.
        long end = System.currentTimeMillis() + 4000;
        // The condition is on wall-clock time, so this only runs the looper for 4 s within a 10 s
        // limit.
        waitFor("4 s", 10000, () -> System.currentTimeMillis() > end);
        assertNull(shadowOf(pushing.get()).getNextStartedActivity());
        // The camera must still report a version other than the one in the file.
        assertFalse("1.0.1".equals(mCamera.getSoftwareVersion()));
    }

    @Test
    public void theLatestFirmwareGivesItsMessage() throws Exception {
        // The published version is the camera's own, so there is nothing newer to offer.
        publish("otadata", mCamera.getSoftwareVersion(), "fw.bin", new byte[10]);
        DeviceUpdateActivity device = openFromSettings(R.id.setting_sp_device_update, DeviceUpdateActivity.class);
        device.findViewById(R.id.activity_device_update_checkUpdateBtn).performClick();
        String latest = device.getString(R.string.this_is_the_latest_version);
        waitFor("the latest-version message", 20000, () -> latest.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(device).getNextStartedActivity());
    }

    @Test
    public void offTheCameraWithNoOtherNetworkTheCheckGivesTheNetworkMessage() {
        // The phone had no network before the camera's, so leaving the camera leaves it with none.
        WifiConnection.getInstance().setPreNoCameraInfo(null);
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the update server stopped, the check has nothing it can
        // reach.
        shadowOf(net).setActiveNetworkInfo(null);
        mServer.stop();
        DeviceUpdateActivity device = openFromSettings(R.id.setting_sp_device_update, DeviceUpdateActivity.class);
        device.findViewById(R.id.activity_device_update_checkUpdateBtn).performClick();
        String message = device.getString(R.string.network_unusable);
        waitFor("the network message", 20000, () -> message.equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog shown for the check must be gone once the message appears.
        assertFalse(device.isLoadingDialogShow());
    }

    @Test
    public void versionsCompareByTheirParts() {
        // Holds only while the camera's version is below 1.1.
        assertTrue(CommonUtils.isUpdateVersion(mCamera.getSoftwareVersion(), "1.1"));
        // Parts compare as numbers: 1.3 is newer than 1.2.10 because its second part, 3, exceeds
        // 2.
        assertTrue(CommonUtils.isUpdateVersion("1.2.10", "1.3"));
        assertFalse(CommonUtils.isUpdateVersion("1.1", "1.0.9"));
        // A trailing zero part does not count as newer: 1.0.0 is not an update over 1.0.
        assertFalse(CommonUtils.isUpdateVersion("1.0", "1.0.0"));
    }
}
