/*
 * Drives the smart-beauty screen under Robolectric, opened from a local photo's viewer. beautify
 * presses the viewer's beautify button and builds the screen from the intent the viewer started.
 * It then waits until the image view swaps its first bitmap for another one, which marks the
 * result as ready. One test destroys a screen whose work has already ended on its own thread,
 * before that work's result is posted. The other cancels once, then saves. It checks the pixels,
 * the result intent, the written JPEG, the media-store date, and the gallery count after the
 * results are handed back.
 */
package com.renvozo.smartcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.renvozo.smartcamera.utils.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Set;

import static com.renvozo.smartcamera.PhotoEditorActivityTest.near;
import static com.renvozo.smartcamera.PhotoEditorActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Smart beauty, reached from a local photo in the viewer (home screen, local tab).
 */
public class SmartBeautyActivityTest extends AppTest {

    /** Beautify pressed in the viewer (it takes one press a second); the screen once it shows the result. */
    private static ActivityController<SmartBeautyActivity> beautify(GalleryItemActivity pViewer) {
        PhotoEditorActivityTest.pressAfter(1010, pViewer, R.id.act_gallery_item_bottombar_LinearBeautifyClick);
        // The viewer's next started activity is the beauty screen's intent, so the screen is built
        // from that exact intent and taken through setup().
        ActivityController<SmartBeautyActivity> controller = Robolectric.buildActivity(SmartBeautyActivity.class,
                shadowOf(pViewer).getNextStartedActivity()).setup();
        ImageView shown = controller.get().findViewById(R.id.act_smart_beauty_showImgVi);
        // The bitmap shown right after setup is kept so the wait can spot the result by identity:
        // != compares objects, not pixels, so any new bitmap ends the wait, for up to 20 seconds.
        Bitmap source = shown(shown);
        waitFor("the beautified photo", 20000, () -> shown(shown) != source);
        return controller;
    }

    @Test
    public void aScreenGoneBeforeItsResultShowsDoesNotCrash() throws Exception {
        // Only create() runs, so the screen exists but is never resumed while its work is waited
        // on and it is then destroyed.
        Uri photo = Uri.fromFile(PhotoEditorActivityTest.quarterPhoto());
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<SmartBeautyActivity> controller = Robolectric.buildActivity(SmartBeautyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SmartBeautyActivity.class).setData(photo)).create();
        // The work ends on its (new, unnamed) thread; before its result reaches the screen, the screen goes.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads started since the snapshot are joined, and only those with the default
            // "Thread-" name that unnamed threads get.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                // The join waits at most 20 seconds for each thread and returns at once if the
                // thread has already ended.
                thread.join(20000);
            }
        }
        controller.destroy();
        // Running the main looper for a second delivers whatever the finished work posted, now to
        // a destroyed screen; the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theResultDiffersAndIsSavedAsAJpegInTheEditedFolderWhileCancelLeavesNothing() throws Exception {
        File source = PhotoEditorActivityTest.quarterPhoto();
        HomeActivity home = PhotoEditorActivityTest.localTab("0 videos, 1 photos");
        GalleryItemActivity viewer = PhotoEditorActivityTest.openFirstItem(home);
        // A save must land in this folder; the cancel half must leave it missing or empty.
        File edited = new File(Constant.ROOT_DIR, "Edited");

        ActivityController<SmartBeautyActivity> controller = beautify(viewer);
        controller.get().findViewById(R.id.act_smart_beauty_imgVi_cancel).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The result code is read from the shadow after destroy; it keeps what the screen set
        // before finishing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        // This holds both when the folder was never made and when it exists with no files in it.
        assertFalse(edited.exists() && edited.list().length > 0);

        // A second press from the same viewer opens a fresh screen for the save half.
        controller = beautify(viewer);
        SmartBeautyActivity beauty = controller.get();
        Bitmap result = shown(beauty.findViewById(R.id.act_smart_beauty_showImgVi));
        Bitmap original = BitmapFactory.decodeFile(source.getPath());
        // Equal width shows the result was not scaled; the heights are not compared.
        assertEquals(original.getWidth(), result.getWidth());
        int changed = 0;
        // Every eighth pixel in each direction is sampled, so a 64 by 64 result gives 8 times 8,
        // or 64, samples. One sample that is not near its source pixel is enough.
        for (int y = 0; y < result.getHeight(); y += 8) {
            for (int x = 0; x < result.getWidth(); x += 8) {
                changed += near(result.getPixel(x, y), original.getPixel(x, y)) ? 0 : 1;
            }
        }
        assertTrue(changed > 0);

        beauty.findViewById(R.id.act_smart_beauty_imgVi_save).performClick();
        assertTrue(beauty.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Activity.RESULT_OK, shadowOf(beauty).getResultCode());
        // The saved path comes back only in the editor_path extra, and its parent must be the
        // Edited folder.
        File saved = new File(shadowOf(beauty).getResultIntent().getStringExtra("editor_path"));
        assertEquals(edited, saved.getParentFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding with bounds only reads the type and size without loading the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(result.getWidth(), options.outWidth);
        // The media store's dates are in seconds.
        assertTrue(Math.abs(MediaStoreDevice.sInserted.getAsLong("date_added") - saved.lastModified() / 1000) < 60);

        // Results are passed back by hand: from beauty to viewer, then the viewer is closed with
        // back and its result goes to home. Home must then list a second photo.
        shadowOf(viewer).receiveResult(beauty.getIntent(), Activity.RESULT_OK, shadowOf(beauty).getResultIntent());
        viewer.onBackPressed();
        shadowOf(home).receiveResult(viewer.getIntent(), Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        waitFor("the saved photo in the local gallery", 10000, () -> texts(home).contains("0 videos, 2 photos"));
    }
}
