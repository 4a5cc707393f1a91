/*
 * Base for the app's Robolectric tests. Before each test it resets the app's static state, empties
 * the app's storage folder and makes its parent the external storage, and starts a CameraServer on
 * camera.port over a fresh temporary card. It then publishes the WiFi scan and registers
 * MediaStoreDevice as the media provider. After each test the camera server stops. Tests drive
 * screens and wait on background work through waitFor, which advances the main looper in steps
 * while real threads run, and they read screens through texts.
 */
package com.renvozo.smartcamera;

import android.app.Activity;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import camera.CameraServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the camera stand-in on camera.host:camera.port with a fresh card, the phone's WiFi
 * showing it, and the app's process-wide state as a fresh process has it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraWifi.class)
public abstract class AppTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Created anew by each startCamera and stopped by stopCamera; subclasses put media on its card
     * through it.
     */
    protected CameraServer mCamera;

    @Before
    public void startCamera() throws Exception {
        // Runs first, so no static state left by an earlier test in this JVM reaches the setup
        // below or the test.
        freshProcess();
        // The app keeps its folders where the first test's external storage was (Constant): the phone keeps that
        // storage, emptied of the app's files.
        File root = new File(com.renvozo.smartcamera.utils.Constant.ROOT_DIR);
        deleteTree(root);
        // The parent becomes external storage, so ROOT_DIR again lies under it at the same path
        // the app computed on its first load.
        ShadowEnvironment.setExternalStorageDirectory(root.getParentFile().toPath());
        ShadowChoreographer.setPaused(true);
        mCamera = CameraServer.start(Integer.getInteger("camera.port"), mFolder.newFolder("card"));
        CameraWifi.showNetworks(RuntimeEnvironment.getApplication(), true);
        Robolectric.setupContentProvider(MediaStoreDevice.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopCamera() {
        mCamera.stop();
    }

    /** Runs the main looper, with its clock, until pCondition holds; fails after pMillis of real time. */
    public static void waitFor(String pWhat, long pMillis, BooleanSupplier pCondition) {
        // The deadline is in real time, not looper time. Each round advances the looper clock by
        // 50 ms and then sleeps 20 ms so that worker threads can progress. With 20000 ms that is
        // at most 1000 rounds.
        long end = System.nanoTime() + pMillis * 1000000L;
        while (System.nanoTime() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is judged only after the looper has run, so results that worker
            // threads posted to the main thread have been delivered first.
            if (pCondition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + pWhat);
    }

    /** Asks the camera stand-in for pPathAndQuery, as another client of the camera would; returns its reply. */
    public static String camera(String pPathAndQuery) throws Exception {
        // camera.port is the same property startCamera starts the camera server on, so this
        // reaches the same server the app talks to.
        URL url = new URL("http://" + System.getProperty("camera.host") + ":" + System.getProperty("camera.port")
                + pPathAndQuery);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The texts of the visible TextViews (buttons included) under pView. */
    public static List<String> texts(View pView) {
        List<String> texts = new ArrayList<String>();
        collect(pView, texts);
        return texts;
    }

    public static List<String> texts(Activity pActivity) {
        return texts(pActivity.getWindow().getDecorView());
    }

    private static void collect(View pView, List<String> pTexts) {
        // An invisible view hides its whole subtree, so even visible children of a gone or
        // invisible parent are skipped.
        if (pView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so unlabeled TextViews never appear in the lists tests
        // compare.
        if (pView instanceof TextView && ((TextView) pView).getText().length() > 0) {
            pTexts.add(((TextView) pView).getText().toString());
        }
        if (pView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
                collect(((ViewGroup) pView).getChildAt(i), pTexts);
            }
        }
    }

    /**
     * Children are deleted before their folder, because a folder deletes only when empty.
     * listFiles is null for a plain file or a missing path, which ends the recursion; failed
     * deletes go unreported.
     */
    private static void deleteTree(File pFile) {
        File[] children = pFile.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        pFile.delete();
    }

    /** Drops the app's process-wide singletons and flags, as a new process starts without them. */
    public static void freshProcess() throws Exception {
        String p = "com.renvozo.smartcamera.";
        // Each named static is set to null by reflection, so the app finds it unset, as in a new
        // process.
        clear(p + "utils.WifiConnectionUtil", "mInstance");
        clear(p + "controller.CameraController", "sSharedInstance", "mHttpRequestQueue");
        clear(p + "data.WifiConnection", "mWifiConnection");
        clear(p + "data.helper.GalleryDataHelper", "mInstance", "mGalleryDataListener");
        clear(p + "data.helper.DownloadManager", "mInstance");
        clear(p + "data.helper.LocalMediaHelper", "mInstance");
        clear(p + "data.helper.ShareMediaHelper", "mInstance");
        clear(p + "data.helper.BackgroundManager", "instance");
        clear(p + "data.task.InitDownloadDBTask", "mInstance");
        clear("de.greenrobot.event.EventBus", "defaultInstance");
        if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        }
        // Every static field in these three screens whose name ends in ClickTime goes back to 0L.
        // field.set with a null target works only on static fields.
        for (String screen : new String[] {"GalleryActivity", "HomeActivity", "GalleryItemActivity"}) {
            for (Field field : Class.forName(p + screen).getDeclaredFields()) {
                if (field.getName().endsWith("ClickTime")) {
                    field.setAccessible(true);
                    field.set(null, 0L);
                }
            }
        }
        // New AtomicBoolean objects replace the old ones, so a thread still holding a previous
        // test's object cannot change the state this test sees.
        field(p + "BaseActivity", "mIsContinueConnect").set(null, new AtomicBoolean(false));
        field(p + "BaseActivity", "mNeedReconnect").set(null, new AtomicBoolean(true));
        field(p + "BaseActivity", "mConnectingWifiTask").set(null, new AtomicBoolean(false));
        field(p + "GalleryActivity", "mDeleting").set(null, new AtomicBoolean(false));
        field(p + "widget.ModeSwitchController", "mLock").set(null, new AtomicBoolean());
        field(p + "GalleryItemActivity", "mCurrentFromNetwork").set(null, false);
        // SettingConfigData's instance is final: a new process has loaded no settings into it yet.
        ((AtomicBoolean) field(p + "data.SettingConfigData", "mIsPrepareReady")
                .get(com.renvozo.smartcamera.data.SettingConfigData.getInstance())).set(false);
    }

    private static void clear(String pClass, String... pFields) throws Exception {
        for (String name : pFields) {
            field(pClass, name).set(null, null);
        }
    }

    /**
     * Throws if the class or field is not found, which fails the setup instead of silently leaving
     * a value in place.
     */
    private static Field field(String pClass, String pName) throws Exception {
        Field field = Class.forName(pClass).getDeclaredField(pName);
        field.setAccessible(true);
        return field;
    }
}
