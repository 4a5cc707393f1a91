/*
 * Drives the camera gallery screen end to end: each test writes files into the card folder of the
 * CameraServer in mCamera, opens GalleryActivity through the same steps the app takes, and checks
 * the grid rows, the counts line and the card folder. putOnCard and putMediaOnCard fill the card,
 * openGallery reads the camera's info on the shared CameraController and follows MainActivity's
 * gallery button, and shown and select read and click the grid rows that are laid out. Loading
 * happens in the background, so every check polls with waitFor instead of asserting at once.
 * GalleryActivity.isDeleting is static, so its value outlives any one gallery instance.
 */
package com.renvozo.smartcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.renvozo.smartcamera.controller.CameraController;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import camera.CameraServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera gallery against the camera stand-in: the list, no card, multi-delete.
 */
public class GalleryActivityTest extends AppTest {

    /**
     * The tests expect PHOTO1 alone under the first date header and PHOTO2 and VIDEO under the
     * second, which matches the day written in each name.
     */
    static final String PHOTO1 = "IMG_202405011000_0001.JPG", PHOTO2 = "IMG_202405021000_0002.JPG",
            VIDEO = "VID_202405021100_0003.MP4";

    /** Puts a photo (pSeconds 0) or a video of pSeconds on the camera's card, named as the camera names it. */
    static void putOnCard(CameraServer pCamera, String pName, int pSeconds) throws Exception {
        // Every file starts from the same blank 320x180 JPEG, which the listing test expects back
        // at half size, 160x90, as each cell's picture.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] bytes = jpeg.toByteArray();
        // Zero or less keeps the plain JPEG bytes, so the file is a photo.
        if (pSeconds > 0) {
            // mp4 is a private static method of CameraServer, so it is found by reflection, opened
            // with setAccessible and invoked with a null receiver.
            Method mp4 = CameraServer.class.getDeclaredMethod("mp4", int.class, int.class, long.class, byte[].class);
            mp4.setAccessible(true);
            // The duration is passed scaled by 90000, so the 125 s video becomes 11250000; the
            // JPEG bytes go in as the last argument, and the returned bytes replace them.
            bytes = (byte[]) mp4.invoke(null, 320, 180, pSeconds * 90000L, bytes);
        }
        // The file lands directly in the card folder under pName; Files.write replaces any file of
        // that name already there.
        Files.write(new File(pCamera.getFolder(), pName).toPath(), bytes);
    }

    /** Two photos on 1 and 2 May 2024, a video of 2:05 on 2 May. */
    static void putMediaOnCard(CameraServer pCamera) throws Exception {
        putOnCard(pCamera, PHOTO1, 0);
        putOnCard(pCamera, PHOTO2, 0);
        putOnCard(pCamera, VIDEO, 125);
    }

    /**
     * The camera as the connect on HomeActivity leaves it (its /info read), MainActivity's gallery button, and
     * the GalleryActivity it starts, once it shows the camera's answer.
     */
    static ActivityController<GalleryActivity> openGallery() {
        // The flag is set in the callback whatever error or status comes back, so the wait ends
        // once /info answers at all, not only when it succeeds.
        AtomicBoolean info = new AtomicBoolean();
        CameraController.getSharedCameraController().getInfo((error, statusCode, data) -> info.set(true));
        waitFor("the camera's /info", 10000, info::get);
        // setup() takes MainActivity through create, start and resume, so its button responds to
        // the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.act_main_controller_btnGroup_galleryImgBtn).performClick();
        // Under Robolectric the click only records the intent; building GalleryActivity from that
        // same intent gives it whatever extras MainActivity put in.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        View grid = gallery.get().findViewById(R.id.act_gallery_gvMedia);
        // The grid turning visible marks the camera's list as back; the controller is returned so
        // tests can drive the gallery's lifecycle afterwards.
        waitFor("the camera's list", 15000, () -> grid.getVisibility() == View.VISIBLE);
        return gallery;
    }

    /**
     * What the grid shows in order: date headers, and per item its name, the size of the picture it shows, its
     * duration and "downloaded" when marked so.
     */
    static List<String> shown(Activity pGallery) {
        // Only the children currently laid out are read, so rows outside the visible part of the
        // grid are not listed.
        StickyGridHeadersGridView grid = pGallery.findViewById(R.id.act_gallery_gvMedia);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            ImageView thumb = item.findViewById(R.id.gallery_item_imgVi_thumb);
            // getHeaderAt gives a view only for a header row, and its texts are the date shown.
            if (grid.getHeaderAt(i) != null) {
                shown.addAll(texts(grid.getHeaderAt(i)));
            } else if (thumb != null) {
                // The pattern removes everything up to the last slash and everything from a
                // question mark on, so a tag such as /DCIM/100MEDIA/IMG_1.JPG?x=1 becomes
                // IMG_1.JPG.
                String text = ((String) thumb.getTag()).replaceAll(".*/|\\?.*", "");
                // The size is added only when the drawable is a BitmapDrawable, so a cell without
                // one shows its name alone and fails a comparison that expects 160x90.
                if (thumb.getDrawable() instanceof BitmapDrawable) {
                    BitmapDrawable picture = (BitmapDrawable) thumb.getDrawable();
                    text += " " + picture.getBitmap().getWidth() + "x" + picture.getBitmap().getHeight();
                }
                // The item's own texts follow, such as 02:05 for the 125 s video; in the expected
                // lists, photo cells add none.
                for (String label : texts(item)) {
                    text += " " + label;
                }
                if (item.findViewById(R.id.gallery_item_imgVi_downloaded).getVisibility() == View.VISIBLE) {
                    text += " downloaded";
                }
                shown.add(text);
            }
        }
        return shown;
    }

    /** Multi-select mode (the title bar's Select), then a click on each named item. */
    static void select(Activity pGallery, String... pNames) {
        // The title bar's right text is clicked first to enter multi-select mode.
        pGallery.findViewById(R.id.view_titlebar_rightTxt).performClick();
        StickyGridHeadersGridView grid = pGallery.findViewById(R.id.act_gallery_gvMedia);
        // child 3: the first item, after the row of its date header
        waitFor("check boxes", 10000, () -> grid.getChildAt(3).findViewById(R.id.gallery_item_chkbox_choose).isShown());
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumb = grid.getChildAt(i).findViewById(R.id.gallery_item_imgVi_thumb);
            // Items are matched with the same tag stripping as in shown, so pNames are plain file
            // names.
            if (thumb != null && Arrays.asList(pNames).contains(((String) thumb.getTag()).replaceAll(".*/|\\?.*", ""))) {
                // The child index counts from the first visible row, so adding
                // getFirstVisiblePosition gives the adapter position that performItemClick and
                // getItemIdAtPosition expect.
                int position = grid.getFirstVisiblePosition() + i;
                grid.performItemClick(grid.getChildAt(i), position, grid.getItemIdAtPosition(position));
            }
        }
    }

    @Test
    public void listsTheCameraMediaByDateWithCountsThumbnailsAndDurations() throws Exception {
        putMediaOnCard(mCamera);
        GalleryActivity gallery = openGallery().get();
        // The 320x180 card pictures are expected at 160x90, and only the video cell carries a
        // duration: 125 s shows as 02:05.
        List<String> expected = Arrays.asList("2024-05-01", PHOTO1 + " 160x90", "2024-05-02", PHOTO2 + " 160x90",
                VIDEO + " 160x90 02:05");
        // The whole list is compared on each poll, since thumbnails and durations arrive after the
        // names.
        waitFor("thumbnails and durations", 15000, () -> shown(gallery).equals(expected));
        assertTrue(texts(gallery).contains("1 videos, 2 photos"));
    }

    @Test
    public void noCardGivesTheNoCardMessage() throws Exception {
        putMediaOnCard(mCamera);
        ActivityController<GalleryActivity> gallery = openGallery();
        // Waiting for the counts line makes sure the first list has landed before the card goes
        // away.
        waitFor("the list", 15000, () -> texts(gallery.get()).contains("1 videos, 2 photos"));
        mCamera.setCardPresent(false);
        // The gallery asks the camera again once 3 s have passed since its last list.
        long end = System.currentTimeMillis() + 3100;
        waitFor("3 s", 5000, () -> System.currentTimeMillis() > end);
        // With more than 3 s gone, pause then resume brings the gallery back to the front, which
        // is when it asks for the list again.
        gallery.pause().resume();
        waitFor("the no-card message", 10000, () -> "No storage card found".equals(ShadowToast.getTextOfLatestToast()));
        // With no card the counts fall to zero instead of keeping the earlier list.
        assertTrue(texts(gallery.get()).contains("0 videos, 0 photos"));
    }

    @Test
    public void aGalleryClosedWithItsDeletePromptUpLeavesDeleteWorkingInTheNextOne() throws Exception {
        putMediaOnCard(mCamera);
        ActivityController<GalleryActivity> gallery = openGallery();
        // Five rows: two date headers and three items.
        waitFor("the list", 15000, () -> shown(gallery.get()).size() == 5);
        select(gallery.get(), PHOTO1);
        gallery.get().findViewById(R.id.act_gallery_bottombar_LinearDelClick).performClick();
        // The prompt is kept so that the next gallery's prompt can be told apart from it.
        Dialog prompt = ShadowDialog.getLatestDialog();
        // isDeleting is static, so it shows the prompt is up without a reference to this gallery.
        waitFor("the prompt shown", 5000, GalleryActivity::isDeleting);
        // The gallery is torn down while the prompt is still open and unanswered.
        gallery.pause().stop().destroy();

        GalleryActivity again = openGallery().get();
        waitFor("the list", 15000, () -> shown(again).size() == 5);
        select(again, PHOTO1);
        again.findViewById(R.id.act_gallery_bottombar_LinearDelClick).performClick();
        // A different dialog shows that the second gallery raised its own prompt and was not held
        // up by state left from the first.
        assertNotSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deletesTheSelectedFilesAndKeepsThoseTheCameraRefuses() throws Exception {
        putMediaOnCard(mCamera);
        String mov = "VID_202405010900_0004.MOV";
        // A 12 s video on the first day brings the grid to six rows: two headers and four items.
        putOnCard(mCamera, mov, 12);
        GalleryActivity gallery = openGallery().get();
        // The expected sorted card listing; the earlier day in mov's name sorts it before VIDEO.
        List<String> all = Arrays.asList(PHOTO1, PHOTO2, mov, VIDEO);
        waitFor("the list", 15000, () -> shown(gallery).size() == 6);

        // While it plays a file back the camera refuses to delete (code -1): nothing goes.
        assertTrue(camera("/ctrl/mode?action=to_pb").contains("\"code\":0"));
        assertTrue(camera("/ctrl/pb?action=start&file=/DCIM/100MEDIA/" + PHOTO2).contains("\"code\":0"));
        select(gallery, PHOTO1, mov);
        // The two clicks in multi-select mode show as a count of two selected.
        assertTrue(texts(gallery).contains("2 selected"));
        gallery.findViewById(R.id.act_gallery_bottombar_LinearDelClick).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_dialog_positiveBtn).performClick();
        // isDeleting turning false marks the end of the attempt, whether it was refused or not.
        waitFor("the refused delete", 15000, () -> !GalleryActivity.isDeleting());
        // Both selected files are still on the card, and the counts are unchanged.
        assertEquals(all, Arrays.asList(mCamera.getFolder().list()).stream().sorted().toList());
        assertTrue(texts(gallery).contains("2 videos, 2 photos"));

        // Stopping playback lets the next delete through.
        assertTrue(camera("/ctrl/pb?action=stop").contains("\"code\":0"));
        select(gallery, PHOTO1, mov);
        gallery.findViewById(R.id.act_gallery_bottombar_LinearDelClick).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_dialog_positiveBtn).performClick();
        waitFor("the delete", 15000, () -> !GalleryActivity.isDeleting());
        // Only PHOTO1 and mov are gone from the card.
        assertEquals(Arrays.asList(PHOTO2, VIDEO), Arrays.asList(mCamera.getFolder().list()).stream().sorted().toList());
        // Laid out again, no photo's cell shows a duration.
        gallery.findViewById(R.id.act_gallery_gvMedia).requestLayout();
        // Only the second day's header is left, since PHOTO1 was the only item of the first day.
        waitFor("the list without them", 10000,
                () -> shown(gallery).equals(Arrays.asList("2024-05-02", PHOTO2 + " 160x90", VIDEO + " 160x90 02:05")));
        assertTrue(texts(gallery).contains("1 videos, 1 photos"));
    }
}
