/*
 * Drives the About screen's update check end to end. An update entry is published with a version,
 * the screen is opened from settings, and the check either hands off to DownloadDialogActivity or
 * reports that the app is current. When the download succeeds, the About screen turns its result
 * into an install intent. A third case stalls the download on a socket that never replies, to
 * exercise the back-press question and the cancel that follows.
 */
package com.renvozo.smartcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.renvozo.smartcamera.utils.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App update from the settings' About row, against the update-server stand-in. The app (versionCode 1) compares
 * its versionCode with updatedata's version.
 */
public class AboutActivityTest extends UpdateTestBase {

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // 300 KiB from a fixed seed, so the bytes are the same on each run and can be compared one
        // by one after the install hand-off.
        byte[] apk = new byte[300 * 1024];
        new Random(7).nextBytes(apk);
        publish("updatedata", "2", "app.apk", apk);
        AboutActivity about = openFromSettings(R.id.setting_sp_about, AboutActivity.class);
        assertTrue(texts(about).contains("Version 1.0"));

        Intent intent = checkAndConfirm(about, R.id.activity_about_checkUpdateBtn);
        DownloadDialogActivity download = Robolectric.buildActivity(DownloadDialogActivity.class, intent).setup().get();
        waitFor("the download", 20000, download::isFinishing);
        assertEquals("100%", ((TextView) download.findViewById(R.id.act_download_dialog_txtPercentage)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());

        // The download's result code and intent are passed to the About screen by hand, as if it
        // had returned from the activity it started.
        shadowOf(about).receiveResult(intent, Activity.RESULT_OK, shadowOf(download).getResultIntent());
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's data URI names the saved file; reading that file back proves the
        // whole APK arrived unchanged.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void theLatestVersionGivesItsMessage() throws Exception {
        // Version "1" equals the app's versionCode, so no download screen may start and the check
        // ends in a toast.
        publish("updatedata", "1", "app.apk", new byte[10]);
        AboutActivity about = openFromSettings(R.id.setting_sp_about, AboutActivity.class);
        about.findViewById(R.id.activity_about_checkUpdateBtn).performClick();
        String latest = about.getString(R.string.this_is_the_latest_version);
        waitFor("the latest-version message", 20000, () -> latest.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void backDuringADownloadAsksFirstThenStopsIt() throws Exception {
        // The APK is hosted on a server that takes the connection but has not answered yet.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept is never called, but the OS still completes the TCP handshake into the
            // backlog of 1. The client connects and then waits for a reply that never comes. The
            // content is null because the APK's URL is given in full here.
            publish("updatedata", "2", "http://127.0.0.1:" + slow.getLocalPort() + "/app.apk", null);
            AboutActivity about = openFromSettings(R.id.setting_sp_about, AboutActivity.class);
            Intent intent = checkAndConfirm(about, R.id.activity_about_checkUpdateBtn);
            DownloadDialogActivity download = Robolectric.buildActivity(DownloadDialogActivity.class, intent).setup().get();

            // The private flag is read by reflection so that back is pressed only once the
            // transfer has begun, which is when back asks before leaving.
            java.lang.reflect.Field downloading = DownloadDialogActivity.class.getDeclaredField("mIsDownloading");
            downloading.setAccessible(true);
            waitFor("the download under way", 20000, () -> { try { return downloading.getBoolean(download); } catch (IllegalAccessException e) { throw new AssertionError(e); } });
            download.onBackPressed();
            Dialog ask = ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing() && !download.isFinishing());
            assertTrue(texts(ask.getWindow().getDecorView()).contains(download.getString(R.string.continue_download_file_msg_hint)));
            ask.findViewById(R.id.widget_dialog_positiveBtn).performClick();
            waitFor("the download stopped", 20000, download::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(download).getResultCode());
            // list() returns null when the folder does not exist, so an absent folder and an empty
            // one both pass.
            String[] left = new File(Constant.APK_FW_DOWNLOAD_DIR).list();
            assertTrue(left == null || left.length == 0);
        }
    }
}
