/*
 * Exercises batch download from the camera gallery. Media is put on the camera server's card and
 * the gallery lists it. Files are selected, and the download tap's started intent is built into a
 * running BatchDownloadActivity. Results are checked in three places: the phone's photo and video
 * folders, the rows of the downloads provider, and the gallery's cells with their downloaded
 * marks. Further cases cover a cancelled batch, a stop partway through a 100 MiB video, removal of
 * the item in progress, a file the camera can no longer hash, and the provider's single-row URIs.
 */
package com.renvozo.smartcamera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.data.helper.BatchDownloadHelper;
import com.renvozo.smartcamera.data.helper.DownloadMediaImpl;
import com.renvozo.smartcamera.utils.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.renvozo.smartcamera.GalleryActivityTest.PHOTO1;
import static com.renvozo.smartcamera.GalleryActivityTest.PHOTO2;
import static com.renvozo.smartcamera.GalleryActivityTest.VIDEO;
import static com.renvozo.smartcamera.GalleryActivityTest.openGallery;
import static com.renvozo.smartcamera.GalleryActivityTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Batch download from the camera gallery against the camera stand-in.
 */
public class BatchDownloadActivityTest extends AppTest {

    /** Selects pNames in the gallery and taps download: the BatchDownloadActivity that starts. */
    static BatchDownloadActivity download(ActivityController<GalleryActivity> pGallery, String... pNames) {
        GalleryActivityTest.select(pGallery.get(), pNames);
        pGallery.get().findViewById(R.id.act_gallery_bottombar_LinearDownloadClick).performClick();
        // The gallery is paused as it would be when the new screen covers it; tests resume it
        // later to see it refresh its marks.
        pGallery.pause();
        // The started intent is not launched by itself here, so the test takes the one the gallery
        // sent and builds the batch screen from it.
        return Robolectric.buildActivity(BatchDownloadActivity.class, shadowOf(pGallery.get()).getNextStartedActivity()).setup().get();
    }

    /** File names in the downloads table. */
    static List<String> rows() {
        List<String> names = new ArrayList<String>();
        // Sorting by file name lets tests compare against a fixed list whatever order the rows
        // were inserted in.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(DownloadMediaImpl.CONTENT_URI,
                new String[] {DownloadMediaImpl.COLUMN_FILENAME}, null, null, DownloadMediaImpl.COLUMN_FILENAME)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    static List<String> downloaded(String pDir) {
        String[] names = new File(pDir).list();
        // A missing folder counts as nothing downloaded.
        return names == null ? Arrays.asList() : Arrays.asList(names);
    }

    @Test
    public void downloadsMarksAndAfterARestartStillMarksAndSkipsThem() throws Exception {
        GalleryActivityTest.putMediaOnCard(mCamera);
        ActivityController<GalleryActivity> gallery = openGallery();
        // Five cells are the two date headers plus the three media files, as the marked list below
        // shows.
        waitFor("the list", 15000, () -> shown(gallery.get()).size() == 5);
        BatchDownloadActivity batch = download(gallery, PHOTO1, VIDEO);
        waitFor("the batch", 20000, batch::isFinishing);
        for (String name : new String[] {PHOTO1, VIDEO}) {
            String dir = name.equals(VIDEO) ? Constant.VIDEO_DOWNLOAD_DIR : Constant.PHOTO_DOWNLOAD_DIR;
            // Each saved file must equal the card's copy byte for byte; the video goes to the
            // video folder and photos go to the photo folder.
            assertArrayEquals(Files.readAllBytes(new File(mCamera.getFolder(), name).toPath()),
                    Files.readAllBytes(new File(dir, name).toPath()));
        }
        assertEquals(Arrays.asList(PHOTO1, VIDEO), rows());
        // On resume the gallery rebuilds its cells, which now carry the downloaded suffix for the
        // two saved files.
        gallery.resume();
        List<String> marked = Arrays.asList("2024-05-01", PHOTO1 + " 160x90 downloaded", "2024-05-02",
                PHOTO2 + " 160x90", VIDEO + " 160x90 02:05 downloaded");
        waitFor("the downloaded marks", 10000, () -> shown(gallery.get()).equals(marked));

        // A new process knows them from the downloads table; a second download skips them.
        freshProcess();
        ActivityController<GalleryActivity> again = openGallery();
        waitFor("the marks after a restart", 15000, () -> shown(again.get()).equals(marked));
        BatchDownloadActivity second = download(again, PHOTO1, VIDEO);
        waitFor("the second batch", 15000, second::isFinishing);
        // The second batch finds both files already known and ends on this toast without writing.
        // Each folder still holds its one file, and the table still has its two rows.
        assertEquals("The chosen files are already downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(PHOTO1), downloaded(Constant.PHOTO_DOWNLOAD_DIR));
        assertEquals(Arrays.asList(VIDEO), downloaded(Constant.VIDEO_DOWNLOAD_DIR));
        assertEquals(Arrays.asList(PHOTO1, VIDEO), rows());

        // A saved file deleted on the phone: its cell, marked before, loses the mark.
        Files.delete(new File(Constant.PHOTO_DOWNLOAD_DIR, PHOTO1).toPath());
        // On resume the gallery checks the saved files again. PHOTO1's file is gone, so its cell
        // loses the mark while the video's keeps it.
        again.resume();
        waitFor("the mark to go", 10000, () -> shown(again.get()).equals(Arrays.asList("2024-05-01", PHOTO1 + " 160x90",
                "2024-05-02", PHOTO2 + " 160x90", VIDEO + " 160x90 02:05 downloaded")));
    }

    @Test
    public void cancelDownloadsNothingMore() throws Exception {
        GalleryActivityTest.putMediaOnCard(mCamera);
        ActivityController<GalleryActivity> gallery = openGallery();
        waitFor("the list", 15000, () -> shown(gallery.get()).size() == 5);
        BatchDownloadActivity batch = download(gallery, PHOTO1, PHOTO2);
        batch.findViewById(R.id.act_batch_download_cancelBtn).performClick();
        // Cancel finishes the screen at once, but requests the batch had already sent may still be
        // answered afterwards.
        assertTrue(batch.isFinishing());

        // The camera answers in order: once it has answered a later request, the batch's md5 answer is in too.
        AtomicBoolean answered = new AtomicBoolean();
        // The callback ignores the reply's content; only its arrival matters.
        CameraController.getSharedCameraController().fetchMediaMd5("/DCIM/100MEDIA/" + PHOTO1, (e, s, d) -> answered.set(true));
        waitFor("the camera's answers", 10000, answered::get);
        // One more second of real time, 1000000000 ns, with the looper still running, gives any
        // late callback a chance to start a download.
        long end = System.nanoTime() + 1000000000L;
        waitFor("a second for what the batch might still do", 5000, () -> System.nanoTime() > end);
        assertEquals(Arrays.asList(), downloaded(Constant.PHOTO_DOWNLOAD_DIR));
        assertEquals(Arrays.asList(), rows());
    }

    /** The card's media, its video with 100 MB of media data, so a stop comes before its end. */
    private File putLongVideoOnCard() throws Exception {
        GalleryActivityTest.putMediaOnCard(mCamera);
        File video = new File(mCamera.getFolder(), VIDEO);
        try (FileOutputStream out = new FileOutputStream(video, true)) {
            // Appends an MP4 box header: a 4-byte big-endian size of 100 << 20 = 104,857,600, then
            // the type "mdat". The size includes the 8 header bytes, so 104,857,592 zero bytes
            // follow to complete the box.
            out.write(ByteBuffer.allocate(8).putInt(100 << 20).put("mdat".getBytes(StandardCharsets.ISO_8859_1)).array());
            out.write(new byte[(100 << 20) - 8]);
        }
        return video;
    }

    @Test
    public void aVideoDownloadStoppedMidwayLeavesNoFile() throws Exception {
        File video = putLongVideoOnCard();
        ActivityController<GalleryActivity> gallery = openGallery();
        waitFor("the list", 15000, () -> shown(gallery.get()).size() == 5);
        BatchDownloadActivity batch = download(gallery, VIDEO);
        File saved = new File(Constant.VIDEO_DOWNLOAD_DIR, VIDEO);
        // Waits for the first bytes on the phone, so the cancel lands while the transfer is
        // running.
        waitFor("the download", 20000, () -> saved.length() > 0);
        batch.findViewById(R.id.act_batch_download_cancelBtn).performClick();
        // With most of 100 MiB still to come, the saved file must be shorter than the card's,
        // which shows the stop came partway through.
        assertTrue("stopped midway", saved.length() < video.length());
        // The partial file is removed after the cancel returns, not during it, hence the wait.
        waitFor("the partial file to go", 10000, () -> downloaded(Constant.VIDEO_DOWNLOAD_DIR).isEmpty());
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void removingTheFileInProgressGoesOnWithTheBatch() throws Exception {
        putLongVideoOnCard();
        ActivityController<GalleryActivity> gallery = openGallery();
        waitFor("the list", 15000, () -> shown(gallery.get()).size() == 5);
        BatchDownloadActivity batch = download(gallery, PHOTO2, VIDEO);
        File saved = new File(Constant.VIDEO_DOWNLOAD_DIR, VIDEO);
        // The video has started arriving, so it is the item in progress when item 0 is removed
        // below.
        waitFor("the video's download", 20000, () -> saved.length() > 0);
        Field helper = BatchDownloadActivity.class.getDeclaredField("mBatchDownloadHelper");
        helper.setAccessible(true);
        ((BatchDownloadHelper) helper.get(batch)).removeItem(0);
        // Once the item is removed the batch goes on and finishes with PHOTO2; the video leaves
        // neither a file nor a row.
        waitFor("the batch", 20000, batch::isFinishing);
        assertEquals(Arrays.asList(PHOTO2), downloaded(Constant.PHOTO_DOWNLOAD_DIR));
        assertEquals(Arrays.asList(), downloaded(Constant.VIDEO_DOWNLOAD_DIR));
        assertEquals(Arrays.asList(PHOTO2), rows());
    }

    @Test
    public void aFileWhoseMd5TheCameraCannotGiveIsSkipped() throws Exception {
        GalleryActivityTest.putMediaOnCard(mCamera);
        ActivityController<GalleryActivity> gallery = openGallery();
        waitFor("the list", 15000, () -> shown(gallery.get()).size() == 5);
        // Deleted only after the list has loaded, so the gallery still offers PHOTO1 while the
        // camera can no longer give its md5.
        Files.delete(new File(mCamera.getFolder(), PHOTO1).toPath());
        BatchDownloadActivity batch = download(gallery, PHOTO1, PHOTO2);
        waitFor("the batch", 20000, batch::isFinishing);
        // PHOTO1 is skipped without ending the batch; only PHOTO2 is saved and recorded.
        assertEquals(Arrays.asList(PHOTO2), downloaded(Constant.PHOTO_DOWNLOAD_DIR));
        assertEquals(Arrays.asList(PHOTO2), rows());
    }

    private static ContentValues row(String pName) {
        ContentValues values = new ContentValues();
        values.put(DownloadMediaImpl.COLUMN_FILENAME, pName);
        // The same name serves as the camera's file name and the saved file name.
        values.put(DownloadMediaImpl.COLUMN_SAVEFILENAME, pName);
        return values;
    }

    @Test
    public void anIdUriReadsUpdatesAndDeletesOnlyItsRow() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // insert returns the new row's id URI; the query, update and delete through it each touch
        // that one row of the two.
        Uri a = resolver.insert(DownloadMediaImpl.CONTENT_URI, row("a"));
        resolver.insert(DownloadMediaImpl.CONTENT_URI, row("b"));
        try (Cursor cursor = resolver.query(a, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        // Renaming a to c keeps its id, and rows() sorts by name, giving b then c.
        assertEquals(1, resolver.update(a, row("c"), null, null));
        assertEquals(Arrays.asList("b", "c"), rows());
        assertEquals(1, resolver.delete(a, null, null));
        assertEquals(Arrays.asList("b"), rows());
    }
}
