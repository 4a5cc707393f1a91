/*
 * Drives HomeActivity under Robolectric against a camera reached over the shadowed WiFi. The
 * helpers start the launcher activity, tap search and pick the first listed network. They answer
 * the password screen by building InputPwdDialogActivity from the intent the home screen started,
 * then handing its result back with receiveResult. Dialogs are read through ShadowDialog's latest
 * dialog, and started screens through the shadow's next-started-activity queue, which
 * getNextStartedActivity empties one entry at a time. The gallery half writes photos and copies
 * camera-recorded clips under external storage with chosen modification times, then reads the
 * grid's adapter to check order, sections and deletion.
 */
package com.renvozo.smartcamera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renvozo.smartcamera.controller.CameraInfo;
import com.renvozo.smartcamera.data.MediaInfo;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import camera.CameraServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: searching the camera networks, connecting to the camera (password, first-connect rename,
 * saved password), the WiFi-off prompt, and the local gallery tab (listing, multi-delete).
 */
public class HomeActivityTest extends AppTest {

    /**
     * The key the password screen accepts; answer() also types its 7-character tail to check that
     * a short key is refused.
     */
    private static final String PASSWORD = "12345678";

    /**
     * Set by each start(); savedPasswordReconnectsWithoutAsking uses it to pause, stop and destroy
     * the first home screen before launching a second.
     */
    private ActivityController<HomeActivity> mHome;

    private ActivityController<HomeActivity> start() {
        // A MAIN/LAUNCHER intent, so the activity starts with the same action and category as from
        // a launcher icon.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        mHome = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        return mHome;
    }

    private static ListView devices(HomeActivity pHome) {
        return pHome.findViewById(R.id.act_home_connect_success_deviceLv);
    }

    private static List<String> shown(ListView pList) {
        // A hidden list reads as empty, so waits on shown() pass only once the list is visible and
        // holds the expected entries.
        return pList.getVisibility() == View.VISIBLE ? texts(pList) : new ArrayList<String>();
    }

    /** Taps the search button and waits for the list of camera networks. */
    private static ListView search(HomeActivity pHome) {
        pHome.findViewById(R.id.act_home_connect_imgvi_equipment).performClick();
        ListView list = devices(pHome);
        // Waits on the list's contents instead of checking right after the click; the search
        // button alone does not fill the list at once.
        waitFor("the camera network", 10000, () -> shown(list).contains(CameraWifi.cameraSsid()));
        return list;
    }

    private static Dialog dialogWith(int pViewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the latest dialog only if it is showing and contains pViewId, otherwise null, so
        // a dismissed dialog or a different one reads as absent and callers tell dialogs apart by
        // a view they hold.
        return dialog != null && dialog.isShowing() && dialog.findViewById(pViewId) != null ? dialog : null;
    }

    /** Picks the camera network: the password screen that pHome starts for it. */
    private static Intent pickCamera(HomeActivity pHome) {
        ListView list = search(pHome);
        // Clicks row 0, which holds the camera network because search() only returns once the list
        // contains it; the searchListsTheCameraNetworksAndRefreshReloadsThem test shows it is the
        // only entry.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // getNextStartedActivity removes the intent from the queue, so a later started() only sees
        // screens launched after the password screen.
        Intent ask = shadowOf(pHome).getNextStartedActivity();
        assertEquals(CameraWifi.cameraSsid(), ask.getStringExtra(InputPwdDialogActivity.BUNDLE_WIFI_SSID));
        return ask;
    }

    /** Types pKey on the password screen pAsk and hands its answer back to pHome. */
    private static void answer(HomeActivity pHome, Intent pAsk, String pKey) {
        InputPwdDialogActivity pwd = Robolectric.buildActivity(InputPwdDialogActivity.class, pAsk).setup().get();
        EditText edit = pwd.findViewById(R.id.dialog_home_pwd_input_edttxt_edtTxt);
        View ok = pwd.findViewById(R.id.dialog_home_pwd_input_edttxt_btnPositive);
        // substring(1) drops the first character: for "12345678" it types "2345678", seven
        // characters, and OK must stay disabled.
        edit.setText(pKey.substring(1));
        assertFalse("a 7-character password is refused", ok.isEnabled());
        edit.setText(pKey);
        ok.performClick();
        // A valid key must make OK finish the password screen.
        assertTrue(pwd.isFinishing());
        // The two activities are built separately, so the password screen's result code and intent
        // are delivered to pHome by hand as the answer to pAsk.
        shadowOf(pHome).receiveResult(pAsk, shadowOf(pwd).getResultCode(), shadowOf(pwd).getResultIntent());
    }

    /** Picks the camera network, types the password on the password screen and waits for the rename dialog. */
    private void typePassword(HomeActivity pHome) {
        answer(pHome, pickCamera(pHome), PASSWORD);
        // On a first connect the rename dialog, found by its edit field, marks that joining and
        // reading the camera succeeded.
        waitFor("the rename dialog", 20000, () -> dialogWith(R.id.dialog_setting_edttxt_edtTxt) != null);
    }

    /** The screen pHome starts next, waiting for it. */
    private static String started(HomeActivity pHome) {
        // Peeks while waiting so the wait itself does not consume the intent; the get below then
        // removes it from the queue.
        waitFor("the next screen", 20000, () -> shadowOf(pHome).peekNextStartedActivity() != null);
        return shadowOf(pHome).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Search shows the single camera network; after the camera's SSID changes, refresh clears the
     * list and shows the renamed network.
     */
    @Test
    public void searchListsTheCameraNetworksAndRefreshReloadsThem() throws Exception {
        HomeActivity home = start().get();
        ListView list = search(home);
        assertEquals(List.of(CameraWifi.cameraSsid()), shown(list));

        // Renames the camera through its control endpoint; showNetworks then republishes the
        // networks so a new scan sees the new SSID.
        camera("/ctrl/set?ssid=Cam2");
        CameraWifi.showNetworks(RuntimeEnvironment.getApplication(), true);
        home.findViewById(R.id.act_home_imgvi_refresh).performClick();
        // Refresh empties the adapter at once, before the new scan fills it again.
        assertEquals(0, list.getAdapter().getCount());
        waitFor("the renamed camera", 10000, () -> shown(list).equals(List.of("SmartCamera-Cam2")));
    }

    /**
     * First connect: password, the camera's MAC recorded, rename dialog, a notice, then the live
     * screen only after the notice is confirmed.
     */
    @Test
    public void typedPasswordConnectsPollsTheCameraRenamesItAndOpensTheLiveScreen() throws Exception {
        HomeActivity home = start().get();
        typePassword(home);
        assertEquals(CameraServer.MAC, CameraInfo.mac);

        Dialog rename = dialogWith(R.id.dialog_setting_edttxt_edtTxt);
        EditText name = rename.findViewById(R.id.dialog_setting_edttxt_edtTxt);
        // The rename field starts with the camera's current name.
        assertEquals("SmartCam", name.getText().toString());
        name.setText("Cam2");
        rename.findViewById(R.id.dialog_setting_edttxt_btnPositive).performClick();
        waitFor("the rename notice", 10000, () -> dialogWith(R.id.widget_dialog_single_btn_btnPositive) != null);
        // The typed name reached the camera's ssid setting.
        assertEquals("Cam2", mCamera.getSettings().get("ssid"));
        // Nothing is started while the rename notice is still showing.
        assertNull(shadowOf(home).peekNextStartedActivity());

        dialogWith(R.id.widget_dialog_single_btn_btnPositive).findViewById(R.id.widget_dialog_single_btn_btnPositive).performClick();
        assertEquals(MainActivity.class.getName(), started(home));
    }

    @Test
    public void aWrongKeyAsksAgainAndTheRightKeyConnects() throws Exception {
        HomeActivity home = start().get();
        // A wrong 8-character key passes the length rule on the password screen but fails to join
        // the network.
        answer(home, pickCamera(home), "87654321");
        waitFor("the password screen again", 20000, () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("Could not join the camera's WiFi", ShadowToast.getTextOfLatestToast());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // WifiManager reports SSIDs wrapped in double quotes; the phone is back on its home
        // network after the failed join.
        assertEquals("\"" + CameraWifi.HOME_SSID + "\"", wifi.getConnectionInfo().getSSID());

        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraWifi.cameraSsid(), again.getStringExtra(InputPwdDialogActivity.BUNDLE_WIFI_SSID));
        answer(home, again, PASSWORD);
        waitFor("the rename dialog", 20000, () -> dialogWith(R.id.dialog_setting_edttxt_edtTxt) != null);
        // With the right key the phone is now on the camera network.
        assertEquals("\"" + CameraWifi.cameraSsid() + "\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void savedPasswordReconnectsWithoutAsking() throws Exception {
        HomeActivity first = start().get();
        typePassword(first);
        // The negative button skips the rename but still leads to the live screen.
        dialogWith(R.id.dialog_setting_edttxt_edtTxt).findViewById(R.id.dialog_setting_edttxt_btnNegative).performClick();
        assertEquals(MainActivity.class.getName(), started(first));
        first.onBackPressed();
        // Tears the first home screen down fully so the next start() is a fresh launch; the phone
        // is then back on its home WiFi.
        mHome.pause().stop().destroy();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"" + CameraWifi.HOME_SSID + "\"", wifi.getConnectionInfo().getSSID());

        HomeActivity home = start().get();
        // The second launch goes straight to the live screen with no password screen, using the
        // saved key, and rejoins the camera network.
        assertEquals(MainActivity.class.getName(), started(home));
        assertEquals("\"" + CameraWifi.cameraSsid() + "\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void wifiOffPromptTurnsWifiOn() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // WiFi is turned off before the activity starts so the prompt appears during setup.
        wifi.setWifiEnabled(false);
        HomeActivity home = start().get();
        Dialog prompt = dialogWith(R.id.widget_dialog_positiveBtn);
        prompt.findViewById(R.id.widget_dialog_positiveBtn).performClick();
        // Accepting the prompt turns WiFi on and the search then finds the camera network.
        waitFor("the camera network", 10000, () -> shown(devices(home)).contains(CameraWifi.cameraSsid()));
        assertTrue(wifi.isWifiEnabled());
    }

    // ---- local gallery ----

    private static final long DAY = 24L * 3600 * 1000, MARCH_1 = 1456862400000L; // 2016-03-01 20:00 UTC

    /**
     * Writes a 64x48 single-colour JPEG to SmartCamera/pFolder/pName under external storage,
     * creating the folder, and stamps its modification time with pTime; the gallery tests set
     * order and date through these times.
     */
    private static File photo(String pFolder, String pName, long pTime) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "SmartCamera/" + pFolder + "/" + pName);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Set after the stream is closed, so the write does not leave the file with the current
        // time.
        file.setLastModified(pTime);
        return file;
    }

    /** A clip the camera records, saved in pFolder as the app saves downloaded videos. */
    private File video(String pFolder, long pTime) throws Exception {
        // Switches the camera to record mode and records one clip; the stop reply carries the
        // clip's URL in its "msg" field, which the regex extracts.
        camera("/ctrl/mode?action=to_rec");
        camera("/ctrl/rec?action=start");
        String url = camera("/ctrl/rec?action=stop").replaceAll(".*\"msg\":\"([^\"]*)\".*", "$1");
        // The clip's file name is the URL's last path segment, looked up in the camera's own
        // folder.
        File clip = new File(mCamera.getFolder(), url.substring(url.lastIndexOf('/') + 1));
        File file = new File(Environment.getExternalStorageDirectory(), "SmartCamera/" + pFolder + "/" + clip.getName());
        file.getParentFile().mkdirs();
        // Files.copy throws if the target exists, so each clip needs a distinct name in pFolder.
        Files.copy(clip.toPath(), file.toPath());
        file.setLastModified(pTime);
        return file;
    }

    private static StickyGridHeadersGridView openLocalTab(HomeActivity pHome, int pCount) {
        // Switches to the local gallery tab, then waits until the grid is visible and holds
        // exactly pCount media.
        pHome.findViewById(R.id.act_home_tabLocalGallery_rdobtn).performClick();
        StickyGridHeadersGridView grid = pHome.findViewById(R.id.act_gallery_gvMedia);
        waitFor("the local media", 10000, () -> grid.getVisibility() == View.VISIBLE && items(grid).size() == pCount);
        return grid;
    }

    private static StickyGridHeadersBaseAdapterWrapper wrapper(StickyGridHeadersGridView pGrid) {
        // The grid's adapter is the sticky-headers wrapper, whose positions mix header and filler
        // entries with the media.
        return (StickyGridHeadersBaseAdapterWrapper) pGrid.getAdapter();
    }

    /** The grid's media in the order shown. */
    private static List<MediaInfo> items(StickyGridHeadersGridView pGrid) {
        List<MediaInfo> items = new ArrayList<MediaInfo>();
        for (int i = 0; pGrid.getAdapter() != null && i < pGrid.getAdapter().getCount(); i++) {
            // Entries that are not MediaInfo are skipped, so the list index is the media order
            // without headers.
            if (wrapper(pGrid).getItem(i) instanceof MediaInfo) {
                items.add((MediaInfo) wrapper(pGrid).getItem(i));
            }
        }
        return items;
    }

    /** The grid's view of pFile (once the grid has laid out), with its position. */
    private static View itemView(StickyGridHeadersGridView pGrid, File pFile, int[] pPosition) {
        // Idles the main looper 100 ms so a pending layout runs before the children are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        for (int i = 0; i < pGrid.getChildCount(); i++) {
            // Child i sits at adapter position first visible position + i.
            int position = pGrid.getFirstVisiblePosition() + i;
            Object item = wrapper(pGrid).getItem(position);
            if (item instanceof MediaInfo && pFile.getPath().equals(((MediaInfo) item).getMediaLocalPath())) {
                // The position goes out through the one-element array because the method returns
                // the view.
                pPosition[0] = position;
                return pGrid.getChildAt(i);
            }
        }
        // Reaching here means pFile has no cell among the laid-out children.
        throw new AssertionError(pFile + " not shown");
    }

    /**
     * Files from four folders appear oldest first, grouped by date, with a count summary; opening
     * the tab again reloads and renumbers sections from 0.
     */
    @Test
    public void localTabListsSavedPhotosAndVideosByDate() throws Exception {
        // Times: older at MARCH_1, clip one hour later, delay one hour before MARCH_1 + 4 days,
        // newest at MARCH_1 + 4 days, so two fall on each of two dates.
        File newest = photo("Edited", "edit_1.jpg", MARCH_1 + 4 * DAY);
        File older = photo("Photos", "IMG_201603011200_0001.JPG", MARCH_1);
        File clip = video("Videos", MARCH_1 + 3600000L);
        File delay = video("DelayVideos", MARCH_1 + 4 * DAY - 3600000L);
        HomeActivity home = start().get();
        StickyGridHeadersGridView grid = openLocalTab(home, 4);

        List<String> shown = new ArrayList<String>();
        for (MediaInfo info : items(grid)) {
            shown.add(info.getMediaSectionDateString() + " " + info.getMediaType() + " " + info.getMediaLocalPath());
        }
        // Ascending by time; the type field reads 1 for photos and 0 for videos.
        assertEquals(List.of("2016-03-01 1 " + older, "2016-03-01 0 " + clip, "2016-03-05 0 " + delay,
                "2016-03-05 1 " + newest), shown);
        List<MediaInfo> items = items(grid);
        assertEquals(items.get(0).getMediaSection(), items.get(1).getMediaSection());
        assertEquals(items.get(2).getMediaSection(), items.get(3).getMediaSection());
        // Items share a section number within a date and differ across dates.
        assertFalse(items.get(1).getMediaSection().equals(items.get(2).getMediaSection()));
        assertTrue(texts(home).contains("2 videos, 2 photos"));

        // Opened again, the tab loads again: its two dates are sections 0 and 1 once more.
        home.findViewById(R.id.act_home_tabConnection_rdobtn).performClick();
        home.findViewById(R.id.act_home_tabLocalGallery_rdobtn).performClick();
        // A different MediaInfo object at index 0 shows the list was loaded anew, not kept from
        // the first opening.
        waitFor("the second load", 10000, () -> items(grid).size() == 4 && items(grid).get(0) != items.get(0));
        assertEquals(0, (int) items(grid).get(0).getMediaSection());
        assertEquals(1, (int) items(grid).get(3).getMediaSection());
    }

    private static List<String> stuckHeader(StickyGridHeadersGridView pGrid) {
        // No stuck header reads as an empty list.
        return pGrid.getStickiedHeader() == null ? List.of() : texts(pGrid.getStickiedHeader());
    }

    /**
     * Eighteen photos over two dates; the newest date's header is stuck first and a downward drag
     * brings the older date's header on top.
     */
    @Test
    public void aDragOfTheLocalGridSticksTheOlderDatesHeaderOnTop() throws Exception {
        for (int i = 0; i < 18; i++) {
            // i / 9 is integer division: photos 0 to 8 fall on MARCH_1's day, 9 to 17 one day
            // later, each one minute after the last.
            photo("Photos", "IMG_" + i + ".JPG", MARCH_1 + i / 9 * DAY + i * 60000L);
        }
        HomeActivity home = start().get();
        StickyGridHeadersGridView grid = openLocalTab(home, 18);
        // The tab shows the newest files: a drag down brings the older date's header on top.
        waitFor("the newest date on top", 5000, () -> stuckHeader(grid).equals(List.of("2016-03-02")));
        long now = android.os.SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // One gesture of eleven events 20 ms apart at x 100: DOWN at y 0, MOVEs, and UP at the
            // grid's full height, a drag down the whole grid.
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, action, 100, grid.getHeight() * step / 10, 0));
        }
        waitFor("the older date on top", 5000, () -> stuckHeader(grid).equals(List.of("2016-03-01")));
    }

    /**
     * Long-press one item, tap a second, delete and confirm: both files leave the disk and the
     * grid, the other two stay.
     */
    @Test
    public void selectedLocalItemsAreDeleted() throws Exception {
        // Two items on the first day and two two days later, so deleting the first day's pair
        // leaves one date.
        File a = photo("Photos", "IMG_201603011200_0001.JPG", MARCH_1);
        File b = video("Videos", MARCH_1 + 60000L);
        File keep = video("Videos", MARCH_1 + 2 * DAY);
        File keepPhoto = photo("Photos", "IMG_201603031200_0002.JPG", MARCH_1 + 2 * DAY + 60000L);
        HomeActivity home = start().get();
        StickyGridHeadersGridView grid = openLocalTab(home, 4);

        int[] at = new int[1];
        View first = itemView(grid, a, at);
        // The long-press listener is called directly to enter selection with a; the plain click
        // then adds b.
        grid.getOnItemLongClickListener().onItemLongClick(grid, first, at[0], at[0]);
        View second = itemView(grid, b, at);
        grid.performItemClick(second, at[0], at[0]);
        assertTrue(texts(home).contains("2 selected"));
        home.findViewById(R.id.act_home_bottombar_LinearDelClick).performClick();
        // The delete asks for confirmation; its positive button carries out the delete.
        dialogWith(R.id.widget_dialog_positiveBtn).findViewById(R.id.widget_dialog_positiveBtn).performClick();

        waitFor("the delete", 10000, () -> items(grid).size() == 2);
        assertFalse(a.exists() || b.exists());
        assertTrue(keep.exists() && keepPhoto.exists());
        // The kept video comes first, one minute older than the kept photo.
        assertEquals(keep.getPath(), items(grid).get(0).getMediaLocalPath());
        assertTrue(texts(home).contains("1 videos, 1 photos"));
        // Laid out again, each cell is of its item's kind and 110dp high.
        grid.requestLayout();
        for (File file : new File[] {keep, keepPhoto}) {
            View cell = itemView(grid, file, at);
            // 110dp converted to pixels through the display density, within half a pixel.
            assertEquals(110 * home.getResources().getDisplayMetrics().density, cell.getHeight(), 0.5);
            // Only a video cell contains the video-time view.
            assertEquals(file == keep, cell.findViewById(R.id.gallery_item_video_time_txt) != null);
        }
    }
}
