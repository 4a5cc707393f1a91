/*
 * Robolectric tests of the settings screen against the test camera mCamera. Values are preset on
 * the camera through camera("/ctrl/set?...") before openSettings runs. openSettings goes through
 * the live screen's settings button and waits for the loaded panel. Rows are read through their
 * right-hand title and clicked through their text or switch area, and dialogs come from
 * ShadowDialog's latest dialog. Each change is checked on the camera side with waitForSetting,
 * which polls mCamera.getSettings().
 */
package com.renvozo.smartcamera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvozo.smartcamera.data.SettingConfigData;
import com.renvozo.smartcamera.data.WifiConnection;
import com.renvozo.smartcamera.utils.SharedPreferencesUtils;
import com.renvozo.smartcamera.widget.SettingPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened from the live screen's settings button, against the camera stand-in.
 */
public class SettingActivityTest extends AppTest {

    /**
     * Set by openSettings and kept so a test can reach the live screen and restart it.
     */
    private ActivityController<MainActivity> mMain;

    /** The live screen (as the WiFi connect leaves it), its settings button, then the screen it starts. */
    private SettingActivity openSettings() {
        // The SSID and password set here are what the live screen connects with; the password test
        // expects 12345678 to be prefilled.
        WifiConnection.getInstance().setWifiSsid(CameraWifi.cameraSsid());
        WifiConnection.getInstance().setWifiPwd("12345678");
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mMain.get().findViewById(R.id.act_main_actionbar_settingImgBtn).performClick();
        // peekNextStartedActivity leaves the intent in place for getNextStartedActivity below.
        waitFor("settings started", 10000, () -> shadowOf(mMain.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // The live screen is paused and stopped, as when settings covers it;
        // gridOverlayShowsOnTheLiveScreen restarts it.
        mMain.pause().stop();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The main panel turns visible once the settings are loaded.
        waitFor("settings loaded", 10000,
                () -> settings.findViewById(R.id.act_settings_mainPanel).getVisibility() == View.VISIBLE);
        return settings;
    }

    private static String row(SettingActivity pSettings, int pRowId) {
        return ((TextView) pSettings.findViewById(pRowId).findViewById(R.id.spi_tvRightTitle)).getText().toString();
    }

    private static void clickRow(SettingActivity pSettings, int pRowId) {
        pSettings.findViewById(pRowId).findViewById(R.id.spi_type_text).performClick();
    }

    private static void pick(int pPosition) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_setting_listview_lv);
        // Clicks with the view the adapter builds for that position, using the position as the id.
        list.performItemClick(list.getAdapter().getView(pPosition, null, list), pPosition, pPosition);
    }

    private static EditText input() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_setting_edttxt_edtTxt);
    }

    private static Button confirm() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_setting_edttxt_btnPositive);
    }

    private void waitForSetting(String pKey, String pValue) {
        // pValue.equals handles a key the camera has not set, for which the map gives null.
        waitFor(pKey + "=" + pValue, 10000, () -> pValue.equals(mCamera.getSettings().get(pKey)));
    }

    private void cameraSet(String pQuery) throws Exception {
        camera("/ctrl/set?" + pQuery);
    }

    @Test
    public void showsTheCameraValues() throws Exception {
        cameraSet("meter_mode=Spot");
        cameraSet("photo_tl_num=20");
        SettingActivity settings = openSettings();
        // With a default of true, the check passes only if the screen was started with the extra
        // set to false.
        assertFalse(settings.getIntent().getBooleanExtra("intent_key_is_square", true));
        assertEquals("1080p 30fps", row(settings, R.id.setting_sp_mov_fmt));
        assertEquals("Spot", row(settings, R.id.setting_sp_meter_mode));
        // The interval and count rows show units: 5 s and the preset 20 photos.
        assertEquals("5 s", row(settings, R.id.setting_sp_delay_cap_interval));
        assertEquals("20 photos", row(settings, R.id.setting_sp_delay_cap_num));
        CheckBox sound = settings.findViewById(R.id.setting_sp_camera_sound).findViewById(R.id.spi_switch);
        assertTrue(sound.isChecked());
    }

    @Test
    public void squareVideoKeepsTheFormatFixed() throws Exception {
        cameraSet("movfmt=4KP30");
        cameraSet("sqr_mov_on_rot=1");
        SettingActivity settings = openSettings();
        // With sqr_mov_on_rot=1 the screen is started as square. The format row shows 1080p 30fps
        // rather than the preset 4KP30, and clicking it opens no dialog.
        assertTrue(settings.getIntent().getBooleanExtra("intent_key_is_square", false));
        assertEquals("1080p 30fps", row(settings, R.id.setting_sp_mov_fmt));
        clickRow(settings, R.id.setting_sp_mov_fmt);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void changesFormatMeteringTimeLapseAndSound() {
        SettingActivity settings = openSettings();
        clickRow(settings, R.id.setting_sp_mov_fmt);
        // Position 0 is 4KP30; a second dialog asks for confirmation before the camera is set and
        // the row shows 4K 30fps.
        pick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_dialog_positiveBtn).performClick();
        waitForSetting("movfmt", "4KP30");
        waitFor("format shown", 10000, () -> row(settings, R.id.setting_sp_mov_fmt).equals("4K 30fps"));

        clickRow(settings, R.id.setting_sp_meter_mode);
        // Position 1 of metering is Average, set without a confirmation step.
        pick(1);
        waitForSetting("meter_mode", "Average");

        clickRow(settings, R.id.setting_sp_delay_cap_interval);
        // 61 leaves confirm disabled, while 30 is accepted.
        input().setText("61");
        assertFalse(confirm().isEnabled());
        input().setText("30");
        confirm().performClick();
        waitForSetting("photo_tl_interval", "30");

        // The count row is clicked until a dialog shows, because it does not open right after the
        // previous change.
        waitFor("count row clickable again", 10000, () -> {
            clickRow(settings, R.id.setting_sp_delay_cap_num);
            return ShadowDialog.getLatestDialog().isShowing();
        });
        // 1 leaves confirm disabled; 20 is sent and shown as 20 photos.
        input().setText("1");
        assertFalse(confirm().isEnabled());
        input().setText("20");
        confirm().performClick();
        waitForSetting("photo_tl_num", "20");
        waitFor("count shown", 10000, () -> row(settings, R.id.setting_sp_delay_cap_num).equals("20 photos"));

        // Sound starts on, so one switch click sets beep to Off.
        settings.findViewById(R.id.setting_sp_camera_sound).findViewById(R.id.spi_type_switch).performClick();
        waitForSetting("beep", "Off");
    }

    /**
     * Clears the four stored configs and stops the camera so the re-read gets no values. Clicks on
     * those rows must then show no new dialog, judged by the count of dialogs shown.
     */
    @Test
    public void rowsTheCameraGaveNoValueForOpenNothing() {
        SettingActivity settings = openSettings();
        // As a new process has them: none of these settings read yet.
        SettingConfigData data = SettingConfigData.getInstance();
        data.setMovfmtConfig(null);
        data.setMeterConfig(null);
        data.setDelayIntervalConfig(null);
        data.setDelayCapNumConfig(null);
        // The camera no longer answers when the settings are read again.
        mCamera.stop();
        data.prepareSettingActData();
        waitFor("the settings read again", 10000, data::isPrepareReady);
        int dialogs = ShadowDialog.getShownDialogs().size();
        for (int id : new int[] {R.id.setting_sp_mov_fmt, R.id.setting_sp_meter_mode,
                R.id.setting_sp_delay_cap_interval, R.id.setting_sp_delay_cap_num}) {
            clickRow(settings, id);
        }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void gridOverlayShowsOnTheLiveScreen() {
        SettingActivity settings = openSettings();
        View grid = mMain.get().findViewById(R.id.viewTransparent);
        // 0 is a fully transparent pixel, meaning no grid line is drawn.
        assertEquals(0, lineColor(grid));
        settings.findViewById(R.id.setting_sp_auxiliary_mesh).findViewById(R.id.spi_type_switch).performClick();
        settings.onBackPressed();
        // After toggling the auxiliary mesh, leaving settings and restarting the live screen, the
        // grid line must draw.
        mMain.restart().resume();
        assertTrue(lineColor(grid) != 0);
    }

    /** The live screen's overlay drawn, its pixel where the first vertical grid line runs. */
    private static int lineColor(View pView) {
        // The view must be laid out, because createBitmap rejects a zero width or height. The
        // pixel sampled is two to the right of a third of the width, at mid height: for a
        // 1080-wide view, x = 362.
        Bitmap shot = Bitmap.createBitmap(pView.getWidth(), pView.getHeight(), Bitmap.Config.ARGB_8888);
        pView.draw(new Canvas(shot));
        return shot.getPixel(2 + pView.getWidth() / 3, pView.getHeight() / 2);
    }

    @Test
    public void renamesTheCameraAndChangesItsPassword() {
        SettingActivity settings = openSettings();
        clickRow(settings, R.id.setting_sp_device_name);
        input().setText("");
        // An empty name leaves confirm disabled; Cam7 is sent as the ssid.
        assertFalse(confirm().isEnabled());
        input().setText("Cam7");
        confirm().performClick();
        waitForSetting("ssid", "Cam7");

        clickRow(settings, R.id.setting_sp_device_password);
        assertEquals("12345678", input().getText().toString());
        // 7 characters leave confirm disabled; 10 are sent as ap_key.
        input().setText("1234567");
        assertFalse(confirm().isEnabled());
        input().setText("abcdefghij");
        confirm().performClick();
        waitForSetting("ap_key", "abcdefghij");
    }

    @Test
    public void previewResolutionAndBitrateFromTheMenu() {
        SettingActivity settings = openSettings();
        // Menu.FIRST opens the preview dialog, which first reads 720P30.
        shadowOf(settings).clickMenuItem(Menu.FIRST);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView resolution = dialog.findViewById(R.id.tv_setting_movfmt);
        waitFor("resolution read", 10000, () -> resolution.getText().toString().equals("720P30"));
        ((Spinner) dialog.findViewById(R.id.act_setting_spinner_movfmt)).setSelection(0);
        // Selecting position 0 sends 1080P30, and the bitrate is then read again; the re-read is
        // done once its progress bar is gone.
        waitForSetting("sec_resolution", "1080P30");
        waitFor("bitrate read again", 10000, () -> resolution.getText().toString().equals("1080P30")
                && dialog.findViewById(R.id.pb_setting_movml).getVisibility() == View.GONE);

        EditText bitrate = dialog.findViewById(R.id.act_setting_ed_movml);
        // The bitrate read back is 4000000. Entering 2345678 is stored and shown as 2300000.
        assertEquals("4000000", bitrate.getText().toString());
        bitrate.setText("2345678");
        dialog.findViewById(android.R.id.button1).performClick();
        waitForSetting("sec_bitrate", "2300000");
        assertEquals("2300000", bitrate.getText().toString());
        // More digits than an int holds: the top of the range.
        bitrate.setText("99999999999");
        dialog.findViewById(android.R.id.button1).performClick();
        // Eleven digits are past the int range and end at 60000000.
        waitForSetting("sec_bitrate", "60000000");
    }

    @Test
    public void opensAboutAndDeviceUpdateAndDisconnectsHome() {
        SettingActivity settings = openSettings();
        // The about row and the device update row each start their own activity.
        clickRow(settings, R.id.setting_sp_about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        clickRow(settings, R.id.setting_sp_device_update);
        assertEquals(DeviceUpdateActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Disconnect, once confirmed, starts home with FLAG_ACTIVITY_CLEAR_TOP, finishes settings
        // and leaves mNeedReconnect false.
        settings.findViewById(R.id.act_setting_btnDisconnect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_dialog_positiveBtn).performClick();
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
        assertFalse(BaseActivity.mNeedReconnect.get());
    }

    /**
     * Builds rows from attribute sets. Type 3 with a key shows the stored preference, type 2
     * without a key has its switch off, and type 3 without a key is built without failing.
     */
    @Test
    public void rowsWithoutKeyOrFormatAreBuilt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesUtils.setParam(context, "spPlain", "4K");
        SettingPreference plain = new SettingPreference(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.type, "3").addAttribute(R.attr.key, "spPlain").build());
        assertEquals("4K", ((TextView) plain.findViewById(R.id.spi_tvRightTitle)).getText().toString());
        SettingPreference noKey = new SettingPreference(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.type, "2").build());
        assertFalse(((CheckBox) noKey.findViewById(R.id.spi_switch)).isChecked());
        new SettingPreference(context, Robolectric.buildAttributeSet().addAttribute(R.attr.type, "3").build());
    }
}
