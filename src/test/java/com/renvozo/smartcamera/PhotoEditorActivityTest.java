/*
 * Robolectric tests of the photo editor. quarterPhoto writes a JPEG whose four quarters have
 * distinct colours, and localTab and openFirstItem bring that photo up in the viewer. Each editor
 * is built by hand from the intent the viewer records. Results are read as pixels: corners samples
 * the shown bitmap near each corner and near compares colours within a tolerance, so rotations and
 * mirrors show up as reorderings of the four colours. localTab and openFirstItem are
 * package-visible and are also used by PlaybackVideoActivityTest.
 */
package com.renvozo.smartcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.smartcamera.data.helper.MeituEffectHelper;
import com.renvozo.smartcamera.photoeditor.PhotoView;
import com.renvozo.smartcamera.utils.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo editor, reached from a local photo in the viewer (home screen, local tab).
 */
public class PhotoEditorActivityTest extends AppTest {

    /**
     * Any two of these colours differ by at least 120 in some channel, far beyond the 12 that near
     * tolerates, so JPEG loss cannot make one read as another.
     */
    static final int RED = Color.rgb(200, 40, 40), GREEN = Color.rgb(40, 200, 40), BLUE = Color.rgb(40, 40, 200),
            GREY = Color.rgb(160, 160, 160);

    /** A 320x240 JPEG in the Photos folder in four coloured quarters: red, green over blue, grey. */
    static File quarterPhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // The top half is red left of x 160 and green right of it; the bottom half is blue
                // and grey, so the corners read RED, GREEN, BLUE, GREY.
                bitmap.setPixel(x, y, y < 120 ? (x < 160 ? RED : GREEN) : (x < 160 ? BLUE : GREY));
            }
        }
        // MediaStoreDevice lower-cases names before its .jpg check, so the upper-case extension is
        // still listed.
        File file = new File(Constant.PHOTO_DOWNLOAD_DIR, "SC_201501020304_0001.JPG");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The home screen on its local tab, once its summary reads pSummary. */
    static HomeActivity localTab(String pSummary) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.act_home_tabLocalGallery_rdobtn).performClick();
        // pSummary is the gallery's count text, such as "0 videos, 1 photos"; once it shows, the
        // scan has finished and the grid holds its items.
        waitFor("the local gallery", 10000, () -> texts(home).contains(pSummary));
        return home;
    }

    /** Opens the first media item of pGalleryScreen's grid (after the sticky grid's header row) in the viewer. */
    static GalleryItemActivity openFirstItem(Activity pGalleryScreen) {
        AdapterView<?> grid = pGalleryScreen.findViewById(R.id.act_gallery_gvMedia);
        int position = 0;
        // Header rows give null items, so the first non-null position is the first media item.
        while (grid.getAdapter().getItem(position) == null) {
            position++;
        }
        grid.performItemClick(null, position, 0);
        // The click only records the intent, so the viewer is built from that intent here.
        GalleryItemActivity viewer = Robolectric.buildActivity(GalleryItemActivity.class,
                shadowOf(pGalleryScreen).getNextStartedActivity()).setup().get();
        // The presence of the play icon's view is taken as a sign that the page is ready.
        waitFor("the viewer's page", 10000, () -> viewer.findViewById(R.id.act_gallery_item_imgvi_playIcon) != null);
        return viewer;
    }

    /** Presses pId once pMillis have passed: the button drops a second press within that time. */
    static void pressAfter(long pMillis, Activity pActivity, int pId) {
        // The deadline is taken before waiting, so the press lands no earlier than pMillis after
        // the call. The tests pass 260 to clear the quarter-second lockout.
        long ready = System.currentTimeMillis() + pMillis;
        waitFor("the button to take a press", pMillis + 5000, () -> System.currentTimeMillis() >= ready);
        pActivity.findViewById(pId).performClick();
    }

    static boolean near(int pColor, int pExpected) {
        // Alpha is ignored, and each of red, green and blue must differ by less than 12. For
        // example, (205, 45, 38) is near RED with differences 5, 5 and 2, but (215, 40, 40) is
        // not.
        return Math.abs(Color.red(pColor) - Color.red(pExpected)) < 12
                && Math.abs(Color.green(pColor) - Color.green(pExpected)) < 12
                && Math.abs(Color.blue(pColor) - Color.blue(pExpected)) < 12;
    }

    static Bitmap shown(ImageView pView) {
        return ((BitmapDrawable) pView.getDrawable()).getBitmap();
    }

    /** The shown photo's corners: top-left, top-right, bottom-left, bottom-right. */
    private static int[] corners(ImageView pView) {
        Bitmap b = shown(pView);
        // Samples three pixels in from each edge; for a 240x180 bitmap the points are (3,3),
        // (236,3), (3,176) and (236,176).
        int right = b.getWidth() - 4, bottom = b.getHeight() - 4;
        return new int[] {b.getPixel(3, 3), b.getPixel(right, 3), b.getPixel(3, bottom), b.getPixel(right, bottom)};
    }

    private static void assertCorners(ImageView pView, int... pExpected) {
        int[] corners = corners(pView);
        // pExpected needs four colours, in the same order as corners.
        for (int i = 0; i < 4; i++) {
            assertTrue("corner " + i, near(corners[i], pExpected[i]));
        }
    }

    private static void drag(View pView, float pFromX, float pFromY, float pToX, float pToY) {
        // All three events share one down time; the move and the up both land on the target point,
        // 50 and 100 ms later.
        long now = SystemClock.uptimeMillis();
        pView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pFromX, pFromY, 0));
        pView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, pToX, pToY, 0));
        pView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, pToX, pToY, 0));
    }

    /** Drags the crop rectangle's top-left corner a quarter of the photo in; the crop view lies over the photo. */
    private static void dragCropCorner(PhotoView pPhoto) {
        // The crop view is taken to be the parent's last child, the one drawn on top of the photo.
        ViewGroup frame = (ViewGroup) pPhoto.getParent();
        RectF bounds = pPhoto.getPhotoBounds();
        // Moves the corner in by a quarter of each side: on a 320x240 photo the crop keeps
        // 240x180, which the crop test checks after confirming.
        drag(frame.getChildAt(frame.getChildCount() - 1), bounds.left, bounds.top,
                bounds.left + bounds.width() / 4, bounds.top + bounds.height() / 4);
    }

    /** The editor's original and working images of the effects tab, once pEditor holds others than pOld. */
    private static NativeBitmap[] effectImages(PhotoEditorActivity pEditor, NativeBitmap[] pOld) throws Exception {
        Field original = PhotoEditorActivity.class.getDeclaredField("mOrginalImageBmp");
        Field working = PhotoEditorActivity.class.getDeclaredField("mProcBmp");
        original.setAccessible(true);
        working.setAccessible(true);
        // Passes once the original-image field holds an object other than pOld[0]. With an array
        // holding null, as on first entry, any loaded image passes.
        waitFor("the effects tab's images", 10000, () -> {
            try {
                return original.get(pEditor) != null && original.get(pEditor) != pOld[0];
            } catch (IllegalAccessException e) {
                // The lambda cannot throw a checked exception, so the failure is rethrown as an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
        // The working image is read after the wait, with no check of its own.
        return new NativeBitmap[] {(NativeBitmap) original.get(pEditor), (NativeBitmap) working.get(pEditor)};
    }

    /**
     * Enters the effects tab, leaves it for rotate, enters again, then destroys the editor. A null
     * copy() is taken as a freed NativeBitmap, so the first pair must be freed on re-entry and the
     * second pair on destroy.
     */
    @Test
    public void theEffectsTabsImagesAreFreedWhenItIsEnteredAgainAndWhenTheEditorCloses() throws Exception {
        quarterPhoto();
        GalleryItemActivity viewer = openFirstItem(localTab("0 videos, 1 photos"));
        viewer.findViewById(R.id.act_gallery_item_bottombar_LinearEditClick).performClick();
        ActivityController<PhotoEditorActivity> controller = Robolectric.buildActivity(PhotoEditorActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup();
        PhotoEditorActivity editor = controller.get();
        PhotoView photo = editor.findViewById(R.id.act_photo_editor_photoview);
        // Waiting for a width as well as a drawable means the view is laid out before the tabs are
        // used.
        waitFor("the photo", 10000, () -> photo.getDrawable() != null && photo.getWidth() > 0);
        editor.findViewById(R.id.act_photo_editor_editmode_specEffect_rdobtn).performClick();
        NativeBitmap[] first = effectImages(editor, new NativeBitmap[1]);
        editor.findViewById(R.id.act_photo_editor_editmode_rotate_rdobtn).performClick();
        editor.findViewById(R.id.act_photo_editor_editmode_specEffect_rdobtn).performClick();
        // Requiring objects other than first shows that re-entering loaded new images.
        NativeBitmap[] second = effectImages(editor, first);
        assertNull(first[0].copy());
        assertNull(first[1].copy());
        // Runs the editor through pause, stop and destroy before checking the second pair.
        controller.pause().stop().destroy();
        assertNull(second[0].copy());
        assertNull(second[1].copy());
    }

    /**
     * One edit session on the four-colour photo: crop, rotate and mirror checked by corner
     * colours, then a filter and its strength, then a cancelled discard, then a save. After
     * saving, the viewer and the local gallery must show the copy.
     */
    @Test
    public void cropRotateMirrorFilterAndSaveACopyThatTheViewerAndTheLocalGalleryShow() throws Exception {
        quarterPhoto();
        HomeActivity home = localTab("0 videos, 1 photos");
        GalleryItemActivity viewer = openFirstItem(home);
        viewer.findViewById(R.id.act_gallery_item_bottombar_LinearEditClick).performClick();
        Intent toEditor = shadowOf(viewer).getNextStartedActivity();
        ActivityController<PhotoEditorActivity> controller = Robolectric.buildActivity(PhotoEditorActivity.class, toEditor).setup();
        PhotoEditorActivity editor = controller.get();
        PhotoView photo = editor.findViewById(R.id.act_photo_editor_photoview);
        View save = editor.findViewById(R.id.act_photo_editor_imgVi_save);
        View confirm = editor.findViewById(R.id.act_photo_editor_bottomPanel_second_modeCut_txtConfir);
        waitFor("the photo", 10000, () -> photo.getDrawable() != null && photo.getWidth() > 0);
        assertEquals(320, shown(photo).getWidth());
        // Saving stays disabled until an edit is confirmed.
        assertFalse(save.isEnabled());

        // crop: confirmed, reset, then again
        dragCropCorner(photo);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // Cropping 320x240 a quarter in from the top-left leaves 240x180. The kept region still
        // spans all four colour quarters, so the corner checks below still see four colours.
        assertEquals(240, shown(photo).getWidth());
        assertEquals(180, shown(photo).getHeight());
        assertTrue(save.isEnabled());
        // Reset brings back the full 320-pixel width; cropping again sets up the rotation steps.
        editor.findViewById(R.id.act_photo_editor_bottomPanel_second_modeCut_txtReset).performClick();
        assertEquals(320, shown(photo).getWidth());
        dragCropCorner(photo);
        confirm.performClick();
        assertEquals(240, shown(photo).getWidth());

        // rotate both ways, mirror both ways, reset (the buttons take one press a quarter second)
        editor.findViewById(R.id.act_photo_editor_editmode_rotate_rdobtn).performClick();
        // The 260 ms wait keeps each press clear of the button's quarter-second lockout. Turning
        // 240x180 anticlockwise makes the image 180 wide and moves the top-right GREEN to the
        // top-left.
        pressAfter(260, editor, R.id.act_photo_editor_bottomPanel_second_modeRotate_antiClock);
        assertEquals(180, shown(photo).getWidth());
        assertCorners(photo, GREEN, GREY, RED, BLUE);
        pressAfter(260, editor, R.id.act_photo_editor_bottomPanel_second_modeRotate_clock);
        assertCorners(photo, RED, GREEN, BLUE, GREY);
        // This mirror swaps left and right: GREEN, RED, GREY, BLUE.
        pressAfter(260, editor, R.id.act_photo_editor_bottomPanel_second_modeRotate_verticalMirror);
        assertCorners(photo, GREEN, RED, GREY, BLUE);
        // This mirror swaps the top and bottom of the already mirrored image.
        pressAfter(260, editor, R.id.act_photo_editor_bottomPanel_second_modeRotate_horizonMirror);
        assertCorners(photo, GREY, BLUE, GREEN, RED);
        // Reset undoes the rotation and the mirrors but keeps the crop, so the width is still 240.
        editor.findViewById(R.id.act_photo_editor_bottomPanel_second_modeRotate_txtReset).performClick();
        assertCorners(photo, RED, GREEN, BLUE, GREY);
        assertEquals(240, shown(photo).getWidth());

        // a filter at its preset strength, then weaker from the strength bar
        editor.findViewById(R.id.act_photo_editor_editmode_specEffect_rdobtn).performClick();
        // plain is the top-left colour before any filter; the effect at position 5 of the list is
        // applied next.
        int plain = corners(photo)[0];
        ((AdapterView<?>) editor.findViewById(R.id.act_photo_editor_hlvEffects)).performItemClick(null, 5, 0);
        // Waits for the colour to move beyond near's tolerance, which shows the filter took
        // effect.
        waitFor("the filter", 10000, () -> !near(corners(photo)[0], plain));
        int full = corners(photo)[0];
        View strength = editor.findViewById(R.id.act_photo_editor_skBar_transparency);
        assertEquals(View.VISIBLE, strength.getVisibility());
        waitFor("the strength bar", 5000, () -> strength.getHeight() > 0);
        // A touch goes down and up at one point, 90% down the bar's height and in its middle,
        // setting the strength from that point.
        drag(strength, strength.getWidth() / 2f, strength.getHeight() * 0.9f, strength.getWidth() / 2f,
                strength.getHeight() * 0.9f);
        // Waits for any change, then requires the weaker colour to differ beyond tolerance from
        // both the full filter and no filter.
        waitFor("the weaker filter", 10000, () -> corners(photo)[0] != full);
        int weak = corners(photo)[0];
        assertFalse(near(weak, full));
        assertFalse(near(weak, plain));

        // cancel with changes asks to discard; go on editing, then save
        editor.findViewById(R.id.act_photo_editor_imgVi_cancel).performClick();
        // Cancelling with unsaved edits shows the discard dialog; its negative button closes it
        // and the editor stays open.
        Dialog discard = ShadowDialog.getLatestDialog();
        assertTrue(texts(discard.getWindow().getDecorView()).contains(editor.getString(R.string.discard_current_edit_photo)));
        discard.findViewById(R.id.widget_dialog_negativeBtn).performClick();
        assertFalse(discard.isShowing());
        assertFalse(editor.isFinishing());
        save.performClick();
        // Saving finishes the editor, so finishing marks the copy as written.
        waitFor("the saved copy", 10000, editor::isFinishing);
        controller.pause().stop().destroy();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // The result's editor_path extra names the copy. It must sit in ROOT_DIR's Edited folder,
        // keep the cropped 240x180 size and show the weak filter's colour.
        File copy = new File(result.getStringExtra("editor_path"));
        assertEquals(new File(Constant.ROOT_DIR, "Edited"), copy.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(copy.getPath());
        assertEquals(240, saved.getWidth());
        assertEquals(180, saved.getHeight());
        assertTrue(near(saved.getPixel(3, 3), weak));

        // the viewer shows the copy; back, the local gallery lists it
        shadowOf(viewer).receiveResult(toEditor, Activity.RESULT_OK, result);
        assertEquals(240, shown(viewer.findViewById(R.id.act_gallery_item_photoviewImgVi)).getWidth());
        viewer.onBackPressed();
        // The viewer's own result is handed to the home screen, whose summary must then count two
        // photos.
        shadowOf(home).receiveResult(viewer.getIntent(), Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        waitFor("the copy in the local gallery", 10000, () -> texts(home).contains("0 videos, 2 photos"));
    }

    /**
     * Loads a plain red 640x480 bitmap as effect 0 and checks that the view then shows a bitmap
     * whose first pixel is still red.
     */
    @Test
    public void anEffectSampleIsShownInItsView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap image = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        image.eraseColor(RED);
        ImageView view = new ImageView(activity);
        MeituEffectHelper.getInstance(activity).loadImageToView(activity, image, view, 0);
        assertTrue(view.getDrawable() instanceof BitmapDrawable && near(shown(view).getPixel(0, 0), RED));
    }
}
