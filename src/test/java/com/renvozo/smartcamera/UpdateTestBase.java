package com.renvozo.smartcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;


import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import update.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the update screens' tests: the update-server stand-in on a free port, the app pointed at it (update.url),
 * with the update JSON and the files it names.
 */
public abstract class UpdateTestBase extends AppTest {

    protected UpdateServer mServer;

    @Before
    public void startUpdateServer() throws Exception {
        // Port 0 lets the system choose a free port, so tests do not collide on a fixed one.
        mServer = UpdateServer.start(0, mFolder.newFolder("update"));
        // The app finds the server through this property, so it must be set before any screen
        // checks for an update.
        System.setProperty("update.url", mServer.getBaseUrl());
    }

    @After
    public void stopUpdateServer() {
        mServer.stop();
        // The property is cleared so that later tests do not point at a server that has stopped.
        System.clearProperty("update.url");
    }

    /** The server offers pVersion under pKey (updatedata or otadata) at pUrl, a file of its own if pBytes. */
    protected void publish(String pKey, String pVersion, String pUrl, byte[] pBytes) throws Exception {
        if (pBytes != null) {
            // pUrl is also the file's path, relative to the server's folder.
            Files.write(new File(mServer.getFolder(), pUrl).toPath(), pBytes);
        }
        // Each call overwrites update.json, so only one key is offered at a time. The values are
        // not escaped, so pVersion and pUrl must hold no quote or backslash. For example,
        // ("updatedata", "2.0", "a.apk") gives
        // {"updatedata":{"id":1,"version":"2.0","url":"a.apk"}}.
        Files.write(new File(mServer.getFolder(), "update.json").toPath(), ("{\"" + pKey + "\":{\"id\":1,\"version\":\""
                + pVersion + "\",\"url\":\"" + pUrl + "\"}}").getBytes(StandardCharsets.UTF_8));
    }

    /** Settings, opened as MainActivity opens it, then its row pRow, which opens pScreen. */
    protected static <T extends Activity> T openFromSettings(int pRow, Class<T> pScreen) {
        // The extra is set as MainActivity sets it when it opens Settings.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
                .putExtra("intent_key_is_square", false);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The click goes to the row's text view, spi_type_text, not to the row itself.
        settings.findViewById(pRow).findViewById(R.id.spi_type_text).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        // The started intent is checked before it is used to build the screen.
        assertEquals(pScreen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(pScreen, next).setup().get();
    }

    /** Checks for an update with pCheckButton and confirms the dialog that asks; returns the download's intent. */
    protected static Intent checkAndConfirm(Activity pScreen, int pCheckButton) {
        pScreen.findViewById(pCheckButton).performClick();
        // The dialog must be showing and must carry the positive button; a dialog without that
        // button does not end the wait.
        waitFor("the update dialog", 20000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.widget_dialog_positiveBtn) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView())
                .contains(pScreen.getString(R.string.detect_the_latest_version_update_now)));
        dialog.findViewById(R.id.widget_dialog_positiveBtn).performClick();
        // Confirming only asks for DownloadDialogActivity to start; the intent is returned without
        // the screen being launched.
        Intent download = shadowOf(pScreen).getNextStartedActivity();
        assertEquals(DownloadDialogActivity.class.getName(), download.getComponent().getClassName());
        return download;
    }
}
