/*
 * Exercises MainActivity, the live camera screen, against the camera that mCamera and camera(...)
 * drive. open() builds the activity, gives the video view a fake surface holder whose canvas
 * paints into mSurface, and calls every registered callback's surfaceCreated so the player draws
 * there. It then waits for the battery text, which shows the camera's data has reached the screen.
 * Tests press the screen's views and wait on the camera's state and the texts shown; two tests
 * build a RectFrame or ModeSwitchController without the activity.
 */
package com.renvozo.smartcamera;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.jalvedex.camplayer.VideoView;
import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.controller.CameraHelper;
import com.renvozo.smartcamera.utils.SharedPreferencesUtils;
import com.renvozo.smartcamera.widget.ModeSwitchController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import camera.CameraServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live camera screen against the camera stand-in.
 */
public class MainActivityTest extends AppTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> mScreen;
    private MainActivity mMain;
    /** The live view's surface: what the player draws lands here. */
    private final Bitmap mSurface = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    /**
     * Kept with mCallbacks so a test can destroy and recreate the surface through the same
     * callbacks.
     */
    private SurfaceHolder mHolder;
    private List<SurfaceHolder.Callback> mCallbacks;

    /** Opens the live screen with pIntent, gives it its surface and waits for the camera's first events. */
    private void open(Intent pIntent) {
        mScreen = Robolectric.buildActivity(MainActivity.class, pIntent).setup();
        mMain = mScreen.get();
        VideoView video = mMain.findViewById(R.id.act_main_centerContainer_videoview);
        // Each lockCanvas returns a new Canvas over the same mSurface bitmap, so every draw lands
        // in mSurface.
        mHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(mSurface);
            }
        };
        // In the order a device calls them, the order they were added: the view's own (its constructor) first.
        mCallbacks = new ArrayList<>(shadowOf(video).getFakeSurfaceHolder().getCallbacks());
        // Sorts on a boolean: false, the VideoView's inner callbacks, sorts before true; List.sort
        // is stable, so the rest keep their added order.
        mCallbacks.sort(Comparator.comparing(c -> c.getClass().getEnclosingClass() != VideoView.class));
        for (SurfaceHolder.Callback callback : mCallbacks) {
            callback.surfaceCreated(mHolder);
        }
        // The battery text is the level followed by "%", e.g. 57 gives "57%".
        waitFor("the battery level", 15000,
                () -> text(R.id.act_main_actionbar_batteryLevel_percentageTxt).equals(mCamera.getBattery() + "%"));
    }

    private String text(int pId) {
        return ((TextView) mMain.findViewById(pId)).getText().toString();
    }

    private int mode() {
        return ((ModeSwitchController) mMain.findViewById(R.id.act_main_controller_modeSwitch)).getCurrentMode();
    }

    private void click(int pId) {
        // performClick returns true only if a click listener ran, so this also checks the view is
        // wired.
        assertTrue(mMain.findViewById(pId).performClick());
    }

    /**
     * A camera joined before: the home screen goes straight to the live screen, which opens in
     * video mode with the record count, battery and live picture.
     */
    @Test
    public void fromHomeTheScreenShowsModeBatteryRemainingAndLiveView() throws Exception {
        // The camera is put in record mode before connecting, so the screen must pick up video
        // mode from the camera.
        camera("/ctrl/mode?action=to_rec");
        mCamera.setBattery(57);
        // A camera this phone joined before: its network, password and the rename prompt already seen.
        SharedPreferencesUtils.setParam(mApp, "last_connect_ssid", CameraWifi.cameraSsid());
        SharedPreferencesUtils.setParam(mApp, "last_connect_ssid_network_bssid", CameraWifi.CAMERA_BSSID);
        SharedPreferencesUtils.setParam(mApp, "last_connect_ssid_password", "12345678");
        SharedPreferencesUtils.setParam(mApp, CameraServer.MAC, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The array carries the intent out of the lambda, since getNextStartedActivity consumes
        // it.
        waitFor("the live screen", 20000, () -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        open(next[0]);
        assertTrue(mCamera.isSessionOpen());
        assertEquals(ModeSwitchController.MODE_VIDEO, mode());
        assertEquals("Record", text(R.id.act_main_controller_btnGroup_startStopImgBtn));
        assertEquals(CameraHelper.formatRecordingRemain(mCamera.getRecordRemaining()),
                text(R.id.act_main_statusbar_takeable_pic_numTxt));
        // A dark grey pixel at (10, 10) in mSurface shows the player drew the live view onto the
        // fake surface.
        assertEquals(Color.DKGRAY, mSurface.getPixel(10, 10));
    }

    @Test
    public void theLiveViewShowsAgainOnANewSurface() {
        open(new Intent(mApp, MainActivity.class));
        for (SurfaceHolder.Callback callback : mCallbacks) {
            callback.surfaceDestroyed(mHolder);
        }
        // Blanked to black first, so dark grey afterwards comes from a new draw on the recreated
        // surface.
        mSurface.eraseColor(Color.BLACK);
        for (SurfaceHolder.Callback callback : mCallbacks) {
            callback.surfaceCreated(mHolder);
        }
        assertEquals(Color.DKGRAY, mSurface.getPixel(10, 10));
    }

    @Test
    public void switchesBetweenCaptureAndVideoMode() {
        open(new Intent(mApp, MainActivity.class));
        click(R.id.widget_sm_tvVideo);
        waitFor("video mode", 10000, () -> mCamera.getMode().equals("rec"));
        waitFor("the record button", 10000, () -> text(R.id.act_main_controller_btnGroup_startStopImgBtn).equals("Record"));
        assertEquals(ModeSwitchController.MODE_VIDEO, mode());

        click(R.id.widget_sm_tvCapture);
        waitFor("capture mode", 10000, () -> mCamera.getMode().equals("cap"));
        waitFor("the capture button", 10000, () -> text(R.id.act_main_controller_btnGroup_startStopImgBtn).equals("Capture"));
        assertEquals(ModeSwitchController.MODE_CAPTURE, mode());
    }

    @Test
    public void takesAPhoto() throws Exception {
        open(new Intent(mApp, MainActivity.class));
        // A big photo lands on the card unannounced: the count shown is now out of date.
        Files.write(new File(mCamera.getFolder(), "IMG_202601010000_0001.JPG").toPath(), new byte[1 << 20]);
        click(R.id.act_main_controller_btnGroup_startStopImgBtn);
        // Two files: the one just written and the new photo.
        waitFor("the photo", 10000, () -> mCamera.getFolder().list().length == 2);
        // The remaining count must match the camera's current value, which includes the space
        // taken by the unannounced file.
        waitFor("the new remaining count", 10000,
                () -> text(R.id.act_main_statusbar_takeable_pic_numTxt).equals(String.valueOf(mCamera.getStillRemaining())));
        // Keeps only the part after the last '/' of the last_file_name setting and looks it up in
        // the camera folder.
        File photo = new File(mCamera.getFolder(), mCamera.getSettings().get("last_file_name").replaceAll(".*/", ""));
        assertNotNull(BitmapFactory.decodeFile(photo.getPath()));
    }

    @Test
    public void startsAndStopsARecordingShowingItsTime() {
        open(new Intent(mApp, MainActivity.class));
        click(R.id.widget_sm_tvVideo);
        waitFor("video mode", 10000, () -> text(R.id.act_main_controller_btnGroup_startStopImgBtn).equals("Record"));
        click(R.id.act_main_controller_btnGroup_startStopImgBtn);
        View time = mMain.findViewById(R.id.act_main_video_timeTxt);
        // The time is a fixed-width "HH:MM:SS", so string order matches time order and ">=
        // 00:00:02" means at least two seconds.
        waitFor("the record time", 15000, () -> time.isShown() && text(R.id.act_main_video_timeTxt).compareTo("00:00:02") >= 0);
        assertEquals("rec_ing", mCamera.getMode());
        assertEquals("Stop", text(R.id.act_main_controller_btnGroup_startStopImgBtn));

        click(R.id.act_main_controller_btnGroup_startStopImgBtn);
        waitFor("the recording to stop", 15000, () -> !time.isShown());
        assertEquals("rec", mCamera.getMode());
        // Exactly one MP4 clip in the camera folder after the stop.
        assertEquals(1, mCamera.getFolder().listFiles((dir, name) -> name.endsWith(".MP4")).length);
        assertEquals("Record", text(R.id.act_main_controller_btnGroup_startStopImgBtn));
    }

    @Test
    public void tapToFocusSendsTheTileAndDrawsTheResult() {
        open(new Intent(mApp, MainActivity.class));
        RectFrame frame = mMain.findViewById(R.id.act_main_center_rectFrame);
        // Taps the frame's centre with a DOWN and an UP 50 ms apart.
        float x = frame.getWidth() / 2f, y = frame.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Bitmap shot = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        // Each poll repaints the frame over black; any pure green pixel counts as the focus
        // result.
        waitFor("the focus result", 10000, () -> {
            shot.eraseColor(Color.BLACK);
            frame.draw(new Canvas(shot));
            int[] pixels = new int[shot.getWidth() * shot.getHeight()];
            shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
            return Arrays.stream(pixels).anyMatch(p -> p == Color.GREEN);
        });
        // The camera received an autofocus position other than -1.
        assertTrue(mCamera.getAfPos() != -1);
    }

    @Test
    public void aFrameWithNoModeListenerTakesALongSideDrag() {
        // A bare 640x480 frame with no mode listener set: a sideways drag from x 500 to 200 at y
        // 240; the test passes if the events raise no exception.
        RectFrame frame = new RectFrame(mApp);
        frame.enableInteract(true);
        frame.layout(0, 0, 640, 480);
        long now = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 240, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 350, 240, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 200, 240, 0));
    }

    @Test
    public void opensTheGalleryAndTheSettings() throws Exception {
        open(new Intent(mApp, MainActivity.class));
        click(R.id.act_main_controller_btnGroup_galleryImgBtn);
        // The gallery starts at once, with no wait.
        assertEquals(GalleryActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
        // The gallery works on this screen's session: leaving for it keeps the session.
        mScreen.pause();
        // The shared controller's session timer stays on while this screen is paused.
        assertTrue(CameraController.getSharedCameraController().getSessionTimerOn());
        mScreen.resume();

        // Sets the camera's sqr_mov_on_rot setting, which the settings intent must then pass as
        // intent_key_is_square set to true.
        camera("/ctrl/set?sqr_mov_on_rot=1");
        click(R.id.act_main_actionbar_settingImgBtn);
        Intent[] next = new Intent[1];
        waitFor("the settings screen", 10000, () -> (next[0] = shadowOf(mMain).getNextStartedActivity()) != null);
        assertEquals(SettingActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("intent_key_is_square", false));
    }

    @Test
    public void theCameraGoingAwayBringsTheErrorDialogThenHome() {
        open(new Intent(mApp, MainActivity.class));
        // Stopping the camera makes the screen's requests fail, which brings up the error dialog.
        mCamera.stop();
        waitFor("the error dialog", 20000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains(mApp.getString(R.string.http_msg_no_route_to_host)));
        assertTrue(dialog.findViewById(R.id.widget_dialog_single_btn_btnPositive).performClick());
        Intent home = shadowOf(mMain).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The intent back to HomeActivity carries FLAG_ACTIVITY_CLEAR_TOP, and this screen
        // finishes.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(mMain.isFinishing());
    }

    @Test
    public void theModeStripCentresTheCaptureLabelBesideALongerVideoLabel() {
        // Built alone with null attributes; the video label is lengthened so the two labels differ
        // in width.
        ModeSwitchController strip = new ModeSwitchController(mApp, null);
        strip.setGravity(Gravity.CENTER_HORIZONTAL);
        ((TextView) strip.findViewById(R.id.widget_sm_tvVideo)).setText("Time-lapse video");
        // Exactly 320 pixels wide with an unspecified height, then laid out at its measured
        // height.
        strip.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        strip.layout(0, 0, 320, strip.getMeasuredHeight());
        View capture = strip.findViewById(R.id.widget_sm_tvCapture);
        View labels = strip.findViewById(R.id.widget_switch_mode_layout);
        // The capture label's centre less the strip's, before the slide.
        float off = ((View) labels.getParent()).getLeft() + labels.getLeft() + capture.getLeft() + capture.getWidth() / 2f - 160;
        // The labels row slides by translationX until the capture label's centre is within one
        // pixel of the strip's centre at 160.
        waitFor("the capture label centred", 2000, () -> Math.abs(off + labels.getTranslationX()) <= 1);
    }
}
