/*
 * Tests the media viewer GalleryItemActivity, opened either on camera media through
 * GalleryActivity after connect() opens a session on the shared CameraController, or on local
 * files from HomeActivity's local tab, and checks showing, swiping, saving, deleting and sharing.
 * Local files are written into Constant's Photos and Videos folders, video frames are registered
 * with ShadowMediaMetadataRetriever, and share targets are installed through ShadowPackageManager.
 * open waits for the wanted item's thumbnail, clicks it, sends the opener to the background and
 * builds the viewer from the intent the click recorded. Each click made through these helpers
 * waits a second after the previous one, tracked in sLastClick. A few tests call BitmapUtils,
 * CommonUtils and CustomViewPager directly.
 */
package com.renvozo.smartcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.data.ShareAppInfo;
import com.renvozo.smartcamera.data.helper.DownloadManager;
import com.renvozo.smartcamera.data.helper.GalleryDataHelper;
import com.renvozo.smartcamera.data.helper.ShareMediaHelper;
import com.renvozo.smartcamera.httplib.HttpError;
import com.renvozo.smartcamera.utils.BitmapUtils;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Constant;
import com.renvozo.smartcamera.widget.CustomViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media viewer: camera media opened from the gallery, local media from the home screen's local tab, sharing.
 */
public class GalleryItemActivityTest extends AppTest {

    /**
     * Time in milliseconds of the last click made after waitForNextClick; zero means none yet.
     */
    private static long sLastClick;

    /**
     * As a new process on a phone with no media has them (AppTest keeps these): the phone's storage where
     * Constant's folders were first placed, those folders empty; no click yet on any screen; no image loader.
     */
    @Before
    public void noClickYet() {
        // Zero lets the first wait pass at once, since the current time is far more than 1000 ms
        // past it.
        sLastClick = 0;
    }

    /** Waits, as a person does, until a second has passed since the last click (the screens' double-click guard). */
    private static void waitForNextClick() {
        waitFor("a second since the last click", 5000, () -> System.currentTimeMillis() - sLastClick > 1000);
        // The time is stamped after the wait, so each click made right after this call comes at
        // least a second after the one before.
        sLastClick = System.currentTimeMillis();
    }

    /** The phone has joined the camera: the session is open and the camera's info read, as the home screen does. */
    private static void connect() {
        AtomicInteger done = new AtomicInteger();
        CameraController controller = CameraController.getSharedCameraController();
        // getInfo is sent only from openSession's callback, so the two requests run in order; both
        // callbacks ignore their error arguments, so the wait ends once both have answered,
        // successful or not.
        controller.openSession((e, s, d) -> controller.getInfo((e2, s2, d2) -> done.set(1)));
        waitFor("the session", 10000, () -> done.get() == 1);
    }

    /** Opens the camera gallery as MainActivity does and its pIndex-th item. */
    private static GalleryItemActivity openFromGallery(int pIndex) {
        // Built straight from an intent that names GalleryActivity and carries no extras, without
        // going through MainActivity's button.
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)).setup();
        return open(gallery, R.id.act_gallery_gvMedia, pIndex);
    }

    /**
     * Clicks the pIndex-th media item (headers skipped) of pFrom's grid pGridId once its thumbnail has loaded; the
     * viewer it starts (pFrom goes to the background).
     */
    private static GalleryItemActivity open(ActivityController<? extends Activity> pFrom, int pGridId, int pIndex) {
        GridView grid = pFrom.get().findViewById(pGridId);
        // A one-element array lets the polling lambda hand back the position it found.
        int[] position = {-1};
        waitFor("the thumbnail", 15000, () -> {
            // Only laid-out children are searched, and positions with no MediaInfo neither count
            // toward pIndex nor match; once index passes pIndex no later item can match, so the
            // poll returns false until that very item reports isMediaInfoEverLoad.
            for (int p = 0, index = 0; p < grid.getCount() && p < grid.getChildCount(); p++) {
                MediaInfo info = (MediaInfo) grid.getItemAtPosition(p);
                if (info != null && index++ == pIndex && info.isMediaInfoEverLoad()) {
                    position[0] = p;
                    return true;
                }
            }
            return false;
        });
        waitForNextClick();
        // The id argument is 0, and the click records the viewer's intent without starting it.
        grid.performItemClick(grid.getChildAt(position[0]), position[0], 0);
        Intent intent = shadowOf(pFrom.get()).getNextStartedActivity();
        // The opener is paused and stopped before the viewer is built, as it would be once the
        // viewer comes to the front; tests that use it again must resume it.
        pFrom.pause().stop();
        return Robolectric.buildActivity(GalleryItemActivity.class, intent).setup().get();
    }

    /** Opens the pIndex-th item of the home screen's local tab. */
    private static GalleryItemActivity openLocal(int pIndex) {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The local tab's grid uses the same view id as the camera gallery's grid.
        home.get().findViewById(R.id.act_home_tabLocalGallery_rdobtn).performClick();
        return open(home, R.id.act_gallery_gvMedia, pIndex);
    }

    /**
     * Makes pPackage an installed app (version pVersion) with an activity that takes ACTION_SEND of pType and
     * pActions.
     */
    private static void install(String pPackage, long pVersion, String pType, String... pActions) throws Exception {
        ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pPackage;
        // Each call installs a new PackageInfo with only the package name and the version code
        // set.
        info.setLongVersionCode(pVersion);
        manager.installPackage(info);
        ComponentName activity = new ComponentName(pPackage, pPackage + ".Send");
        manager.addActivityIfNotPresent(activity);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, pType);
        // CATEGORY_DEFAULT is added because an implicit intent given to startActivity resolves
        // only against filters that declare it.
        send.addCategory(Intent.CATEGORY_DEFAULT);
        manager.addIntentFilterForActivity(activity, send);
        // Further filters take bare actions with no data type, such as an app's own sign-in
        // action.
        for (String action : pActions) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            manager.addIntentFilterForActivity(activity, filter);
        }
    }

    /**
     * Clicks Share, then pTarget on the share panel (and, for "More", the mail app in the chooser); the intent
     * the share starts, or null when none starts.
     */
    private static Intent share(GalleryItemActivity pViewer, int pTarget) {
        waitForNextClick();
        // The toast count taken before the click lets a refusal, which shows a toast and starts
        // nothing, also end the wait.
        int toasts = ShadowToast.shownToastCount();
        pViewer.findViewById(R.id.act_gallery_item_bottombar_LinearShareClick).performClick();
        // The share panel is the latest popup window, and pTarget is looked up in its content
        // view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(pTarget).performClick();
        if (pTarget == R.id.view_share_panel_pic_more || pTarget == R.id.view_share_panel_video_more) {
            GridView apps = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_gridview);
            // The chooser dialog lists ShareAppInfo entries; the one whose package is
            // org.example.mail is clicked, with a null view.
            for (int i = 0; i < apps.getCount(); i++) {
                if (((ShareAppInfo) apps.getItemAtPosition(i)).mPackageName.equals("org.example.mail")) {
                    apps.performItemClick(null, i, i);
                }
            }
        }
        Intent[] started = {null};
        // The assignment runs inside the poll, so started holds the last intent looked at; when
        // only a toast appears it stays null.
        waitFor("the share", 10000, () -> (started[0] = shadowOf(pViewer).getNextStartedActivity()) != null
                || ShadowToast.shownToastCount() > toasts);
        return started[0];
    }

    private static Intent next(Activity pActivity) {
        Intent[] started = {null};
        // For a screen the viewer starts by itself after a result arrives, with no click.
        waitFor("the next screen", 10000, () -> (started[0] = shadowOf(pActivity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A photo saved earlier under the app's Photos folder. */
    private static File localPhoto() throws Exception {
        File photo = new File(Constant.PHOTO_DOWNLOAD_DIR, "IMG_202401021200_0001.JPG");
        photo.getParentFile().mkdirs();
        // A 640x480 picture in one colour, saved as a JPEG at quality 90, so the viewer has a real
        // image to decode.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 160, 60));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Set a minute in the past, older than any file written after it; the tests open this
        // photo as item 0 of the local tab.
        photo.setLastModified(System.currentTimeMillis() - 60000);
        return photo;
    }

    /** A video saved earlier under the app's Videos folder. */
    private static File localVideo(String pName) throws Exception {
        File video = new File(Constant.VIDEO_DOWNLOAD_DIR, pName);
        video.getParentFile().mkdirs();
        // The file is 4096 zero bytes; the picture the viewer shows for it is the frame registered
        // through frame().
        Files.write(video.toPath(), new byte[4096]);
        return video;
    }

    /** A picture the phone's video decoder gives as pSource's frame at pTimeUs. */
    private static Bitmap frame(String pSource, long pTimeUs) {
        // A 64x36 bitmap in one colour; the same object is returned so that tests can compare it
        // with sameAs against what the viewer shows.
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 120, 200));
        // Registered for the exact source string and time, so a camera video's frame is keyed by
        // its URL and a local video's frame by its path.
        ShadowMediaMetadataRetriever.addFrame(pSource, pTimeUs, frame);
        return frame;
    }

    private static BitmapDrawable shown(Activity pActivity, int pId) {
        // Pages carry their index as a string tag, so the current page is the one whose tag equals
        // getCurrentItem.
        ImageView view = pActivity.findViewById(R.id.act_gallery_item_viewPager).findViewWithTag(
                String.valueOf(((CustomViewPager) pActivity.findViewById(R.id.act_gallery_item_viewPager)).getCurrentItem()))
                .findViewById(pId);
        // A hidden view counts as nothing shown, which lets tests wait on the photo view for
        // photos and on the video thumbnail for videos.
        return view.getVisibility() == View.VISIBLE ? (BitmapDrawable) view.getDrawable() : null;
    }

    @Test
    public void cancellingADelayShotSaveStopsItsFramesAndSavesNoVideo() throws Exception {
        connect();
        for (int i = 0; i < 3; i++) {
            // Three stills put three photos on the card.
            camera("/ctrl/still?action=cap");
        }
        GalleryItemActivity viewer = openFromGallery(0);
        View save = viewer.findViewById(R.id.act_gallery_item_bottombar_LinearSaveClick);
        // The save button is waited on as well as the picture, and only then clicked.
        waitFor("the screennail", 15000, () -> shown(viewer, R.id.act_gallery_item_photoviewImgVi) != null && save.isEnabled());
        // The item as a delay shot of the card's three photos.
        MediaInfo shot = GalleryDataHelper.getInstance().getGalleryData().get(0);
        shot.setMediaType(MediaInfo.TYPE_VIDEO_DELAY);
        for (String name : mCamera.getFolder().list()) {
            shot.addToDelayList("/DCIM/100MEDIA/" + name, name);
        }
        // Save starts building the delay video, and cancelling its dialog right away is the case
        // under test.
        save.performClick();
        ShadowDialog.getLatestDialog().cancel();
        File folder = new File(Constant.DELAY_VIDEO_DOWNLOAD_DIR);
        // Frames are kept as .tmp files in DELAY_VIDEO_DOWNLOAD_DIR; the wait ends when none is
        // left, and the folder must then hold nothing at all, including no video.
        waitFor("the frames' folder to go", 15000, () -> !Arrays.stream(folder.list()).anyMatch(n -> n.endsWith(".tmp")));
        assertEquals(0, folder.list().length);
    }

    @Test
    public void cameraPhotoShownTurnedSwipedSavedAndDeleted() throws Exception {
        connect();
        camera("/ctrl/still?action=cap");
        camera("/ctrl/still?action=cap");
        File[] photos = mCamera.getFolder().listFiles();
        // Sorted by name, so photos[0] is the first capture; only that photo gets the rotate-90
        // EXIF orientation, written back into the card file.
        Arrays.sort(photos);
        ExifInterface exif = new ExifInterface(photos[0].getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        GalleryItemActivity viewer = openFromGallery(0);
        waitFor("the screennail", 15000, () -> shown(viewer, R.id.act_gallery_item_photoviewImgVi) != null);
        Bitmap turned = shown(viewer, R.id.act_gallery_item_photoviewImgVi).getBitmap();
        // The rotated first photo comes out 576 wide and 1024 high, while the unrotated second
        // photo is checked below at 1024 wide.
        assertEquals(576, turned.getWidth());
        assertEquals(1024, turned.getHeight());

        CustomViewPager pager = viewer.findViewById(R.id.act_gallery_item_viewPager);
        // Moving the pager to page 1 in code shows the second photo, and the page counter then
        // reads 2/2.
        pager.setCurrentItem(1);
        View save = viewer.findViewById(R.id.act_gallery_item_bottombar_LinearSaveClick);
        waitFor("the next screennail", 15000, () -> shown(viewer, R.id.act_gallery_item_photoviewImgVi) != null && save.isEnabled());
        assertEquals(1024, shown(viewer, R.id.act_gallery_item_photoviewImgVi).getBitmap().getWidth());
        assertTrue(texts(viewer).contains("2/2"));

        save.performClick();
        // Saved under the same name in the Photos folder.
        File saved = new File(Constant.PHOTO_DOWNLOAD_DIR, photos[1].getName());
        // The save button turns disabled once the save is done, and the length check waits for the
        // whole file.
        waitFor("the saved photo", 15000, () -> !save.isEnabled() && saved.length() == photos[1].length());
        assertArrayEquals(Files.readAllBytes(photos[1].toPath()), Files.readAllBytes(saved.toPath()));
        // Item 1 of the shared gallery list is the second photo; it is marked downloaded, and its
        // download record, looked up by media key, holds the saved name.
        MediaInfo info = GalleryDataHelper.getInstance().getGalleryData().get(1);
        assertTrue(info.isDownloaded());
        assertEquals(saved.getName(), DownloadManager.getInstance().getMediaInfo(info.getMediaKey()).getMediaFileNameSaved());

        viewer.findViewById(R.id.act_gallery_item_bottombar_LinearDeleteClick).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_dialog_positiveBtn).performClick();
        // Deleting finishes the viewer, so isFinishing signals that the delete is done.
        waitFor("the delete", 15000, viewer::isFinishing);
        assertFalse(photos[1].exists());
        assertTrue(photos[0].exists());
        // The result intent's intent_key_media_deal_type extra tells the opener that a delete
        // happened.
        assertEquals("intent_media_deal_type_delete", shadowOf(viewer).getResultIntent().getStringExtra("intent_key_media_deal_type"));
    }

    @Test
    public void cameraLostWhileViewingCameraMediaBringsTheErrorDialog() throws Exception {
        connect();
        camera("/ctrl/still?action=cap");
        GalleryItemActivity viewer = openFromGallery(0);
        // Stopping the server makes the viewer's next request fail, and the error dialog must show
        // the message for NO_ROUTE_TO_HOST.
        mCamera.stop();
        waitFor("the error dialog", 15000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(viewer.getString(HttpError.getMsgResId(HttpError.NO_ROUTE_TO_HOST))));
        // The dialog's single button sends the user to HomeActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_dialog_single_btn_btnPositive).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraVideoShowsItsFirstFrameAndSaves() throws Exception {
        connect();
        // Switching to record mode, then starting and stopping, leaves one video, the only file on
        // the card.
        camera("/ctrl/mode?action=to_rec");
        camera("/ctrl/rec?action=start");
        camera("/ctrl/rec?action=stop");
        File video = mCamera.getFolder().listFiles()[0];
        // The frame at time 0 is registered under the URL the viewer reads the video from:
        // MEIGO_HOST plus the card path.
        Bitmap frame = frame(CameraController.MEIGO_HOST + "/DCIM/100MEDIA/" + video.getName(), 0);

        GalleryItemActivity viewer = openFromGallery(0);
        View save = viewer.findViewById(R.id.act_gallery_item_bottombar_LinearSaveClick);
        waitFor("the first frame", 15000, () -> shown(viewer, R.id.act_gallery_item_imgvi_videoThumb) != null && save.isEnabled());
        // sameAs compares pixels, so the viewer must show exactly the registered frame.
        assertTrue(frame.sameAs(shown(viewer, R.id.act_gallery_item_imgvi_videoThumb).getBitmap()));

        save.performClick();
        // Saved under the same name in the Videos folder.
        File saved = new File(Constant.VIDEO_DOWNLOAD_DIR, video.getName());
        waitFor("the saved video", 15000, () -> !save.isEnabled() && saved.length() == video.length());
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(GalleryDataHelper.getInstance().getGalleryData().get(0).isDownloaded());
    }

    @Test
    public void localPhotoAndVideoOpenFromTheHomeScreenAndOneIsDeleted() throws Exception {
        File photo = localPhoto();
        File video = localVideo("VID_202401021200_0001.MP4");
        // The local video's frame is registered at time 1 under the file's path.
        Bitmap frame = frame(video.getPath(), 1);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.act_home_tabLocalGallery_rdobtn).performClick();

        GalleryItemActivity viewer = open(home, R.id.act_gallery_gvMedia, 0);
        waitFor("the photo", 15000, () -> shown(viewer, R.id.act_gallery_item_photoviewImgVi) != null);
        // A local photo's bar offers Beautify and Edit besides Share and Delete, and 1/2 counts
        // the two local files.
        assertEquals(Arrays.asList("Back", "1/2", "Beautify", "Edit", "Share", "Delete"), texts(viewer));
        // Back closes the viewer; open paused and stopped home, so home is resumed before the
        // second open.
        viewer.onBackPressed();

        home.resume();
        GalleryItemActivity videoViewer = open(home, R.id.act_gallery_gvMedia, 1);
        View delete = videoViewer.findViewById(R.id.act_gallery_item_bottombar_LinearDeleteClick);
        waitFor("the video's frame", 15000, () -> shown(videoViewer, R.id.act_gallery_item_imgvi_videoThumb) != null && delete.isEnabled());
        assertTrue(frame.sameAs(shown(videoViewer, R.id.act_gallery_item_imgvi_videoThumb).getBitmap()));
        // A video's bar has no Beautify or Edit.
        assertEquals(Arrays.asList("Back", "2/2", "Share", "Delete"), texts(videoViewer));

        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_dialog_positiveBtn).performClick();
        // The local delete is checked without waiting: right after the confirm click the viewer is
        // finishing and the file is gone.
        assertTrue(videoViewer.isFinishing());
        assertFalse(video.exists());
        assertTrue(photo.exists());
        home.resume();
        // Robolectric does not deliver results by itself, so the viewer's result intent is handed
        // to home against the intent home started for a result; the counts line then drops the
        // video.
        shadowOf(home.get()).receiveResult(shadowOf(home.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(videoViewer).getResultIntent());
        assertTrue(texts(home.get()).contains("0 videos, 1 photos"));
    }

    @Test
    public void localPhotoSharedToEachTargetAndThroughMore() throws Exception {
        Uri photo = Uri.fromFile(localPhoto());
        // Each panel entry needs its app installed, each taking ACTION_SEND of images; one also
        // takes its own sign-in action, and the mail app takes any type, so it appears in the More
        // chooser.
        install("com.tencent.mm", 0x21020001, "image/*");
        install("com.tencent.mobileqq", 1, "image/*");
        install("com.sina.weibo", 1, "image/*", "com.sina.weibo.sdk.action.AUTHORIZE");
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        install(mail.getPackageName(), 1, "*/*");
        GalleryItemActivity viewer = openLocal(0);

        // The first two entries start the same app with the photo as EXTRA_STREAM and differ only
        // in the wx_scene extra, 0 for one and 1 for the other.
        Intent wechat = share(viewer, R.id.view_share_panel_pic_friend);
        assertEquals(photo, wechat.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(0, wechat.getIntExtra("wx_scene", -1));
        assertEquals(1, share(viewer, R.id.view_share_panel_pic_wechat_circle).getIntExtra("wx_scene", -1));

        // The next two entries differ in cflag, 2 and 1.
        Intent qq = share(viewer, R.id.view_share_panel_pic_qq_friend);
        assertEquals(photo, qq.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(2, qq.getIntExtra("cflag", 0));
        // A RESULT_OK result for that share makes the viewer show the Shared toast.
        shadowOf(viewer).receiveResult(qq, Activity.RESULT_OK, new Intent());
        assertEquals("Shared", ShadowToast.getTextOfLatestToast());
        assertEquals(1, share(viewer, R.id.view_share_panel_pic_qq_zone).getIntExtra("cflag", 0));

        // This entry first starts a sign-in; the result it gets back carries access_token and
        // expires_in, after which the viewer starts the app's package with the image as a byte
        // array extra.
        Intent signIn = share(viewer, R.id.view_share_panel_pic_sina);
        shadowOf(viewer).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "token").putExtra("expires_in", "3600"));
        Intent weibo = next(viewer);
        assertEquals("com.sina.weibo", weibo.getPackage());
        assertNotNull(weibo.getByteArrayExtra("weibo_image_data"));

        // More goes through the chooser dialog to the mail app, and the intent names its Send
        // activity, the type image/jpeg and the photo's URI.
        Intent more = share(viewer, R.id.view_share_panel_pic_more);
        assertEquals(mail, more.getComponent());
        assertEquals("image/jpeg", more.getType());
        assertEquals(photo, more.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theShareHelperHandsThePhotoToEachAppThatTakesIt() throws Exception {
        Uri photo = Uri.fromFile(localPhoto());
        install("org.example.mail", 1, "*/*");
        install("org.example.chat", 1, "image/*");
        // A bare Activity hosts the helper's calls.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareMediaHelper.getInstance().shareImageWithIntent(activity, photo.getPath());
        // The plain share starts a chooser whose inner EXTRA_INTENT carries the photo.
        Intent plain = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(photo, plain.getParcelableExtra(Intent.EXTRA_STREAM));

        // With the filter variant the photo may reach apps through EXTRA_INTENT or
        // EXTRA_INITIAL_INTENTS, so both are collected, and the package of each intent carrying
        // the photo is gathered.
        ShareMediaHelper.getInstance().shareImageWithIntentAndFilter(activity, photo.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        List<Parcelable> targets = new ArrayList<Parcelable>();
        targets.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        if (chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.addAll(Arrays.asList(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)));
        }
        List<String> withPhoto = new ArrayList<String>();
        for (Parcelable target : targets) {
            if (photo.equals(((Intent) target).getParcelableExtra(Intent.EXTRA_STREAM))) {
                withPhoto.add(((Intent) target).getPackage());
            }
        }
        // The failure message lists the packages found, and both installed apps must be among
        // them.
        assertTrue(withPhoto.toString(), withPhoto.containsAll(Arrays.asList("org.example.mail", "org.example.chat")));
    }

    @Test
    public void localVideoSharedToMeipaiOnlyAsMp4AndThroughMore() throws Exception {
        // The MOV is dated a minute ahead, and the MP4 is written after it with the current time;
        // the test expects the MP4 as item 0 and the MOV as item 1.
        localVideo("VID_202401021200_0002.MOV").setLastModified(System.currentTimeMillis() + 60000);
        Uri mp4 = Uri.fromFile(localVideo("VID_202401021200_0001.MP4"));
        install("com.renvozo.meipaimv", 1, "video/*");
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        install(mail.getPackageName(), 1, "*/*");
        GalleryItemActivity viewer = openLocal(0);

        // The video entry targets that package directly, with the MP4's URI.
        Intent meipai = share(viewer, R.id.view_share_panel_video_meipai);
        assertEquals("com.renvozo.meipaimv", meipai.getPackage());
        assertEquals(mp4, meipai.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent more = share(viewer, R.id.view_share_panel_video_more);
        assertEquals(mail, more.getComponent());
        assertEquals(mp4, more.getParcelableExtra(Intent.EXTRA_STREAM));

        ((CustomViewPager) viewer.findViewById(R.id.act_gallery_item_viewPager)).setCurrentItem(1);
        waitFor("the next video", 10000, () -> texts(viewer).contains("2/2"));
        // For the MOV the entry starts nothing, so share returns null once the toast shows, and
        // that toast states the refusal.
        assertNull(share(viewer, R.id.view_share_panel_video_meipai));
        assertEquals("This file type cannot be shared there", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraButtonGoesBackToTheCameraScreen() throws Exception {
        connect();
        camera("/ctrl/still?action=cap");
        GalleryItemActivity viewer = openFromGallery(0);
        viewer.findViewById(R.id.view_titlebar_rightImgBtn).performClick();
        Intent main = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // assertEquals checks the whole flags value: CLEAR_TOP and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        assertTrue(viewer.isFinishing());
        // A MainActivity built from that intent stays open instead of finishing at once.
        assertFalse(Robolectric.buildActivity(MainActivity.class, main).setup().get().isFinishing());
    }

    @Test
    public void transposedAndTransversePhotosAreTurnedUpright() {
        // Red at the stored top-left, blue at the top-right: upright, transpose puts blue at the bottom-left,
        // transverse (the other diagonal) at the top-left.
        Bitmap stored = Bitmap.createBitmap(new int[] { Color.RED, Color.BLUE }, 2, 1, Bitmap.Config.ARGB_8888);
        // The 2x1 stored bitmap comes back 1 wide and 2 high for both orientations, and only the
        // order of the pixels differs.
        Bitmap transpose = BitmapUtils.getBitmapByOrientation(stored, ExifInterface.ORIENTATION_TRANSPOSE, false);
        assertEquals(Color.RED, transpose.getPixel(0, 0));
        assertEquals(Color.BLUE, transpose.getPixel(0, 1));
        Bitmap transverse = BitmapUtils.getBitmapByOrientation(stored, ExifInterface.ORIENTATION_TRANSVERSE, false);
        assertEquals(Color.BLUE, transverse.getPixel(0, 0));
        assertEquals(Color.RED, transverse.getPixel(0, 1));
    }

    @Test
    public void photosDecodedForSharingLeaveNoFileOpen() throws Exception {
        File photo = mFolder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // /proc/self/fd holds one entry for each descriptor open in this process, so comparing its
        // size before and after counts the files left open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            // Twenty decodes with 4 as the second argument, each of which must return a bitmap.
            assertNotNull(CommonUtils.getBitmapFromFile(photo, 4));
        }
        // Fewer than 10 new descriptors after 20 decodes leaves room for a few unrelated ones but
        // not for one per decode.
        assertTrue(new File("/proc/self/fd").list().length - open < 10);
    }

    @Test
    public void aLockedPagerLeavesTouchesToItsPages() {
        CustomViewPager pager = new CustomViewPager(RuntimeEnvironment.getApplication());
        pager.setCanScroll(false);
        // A down touch at (5,5) on the locked pager is not intercepted, so it goes on to the page
        // beneath.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }
}
