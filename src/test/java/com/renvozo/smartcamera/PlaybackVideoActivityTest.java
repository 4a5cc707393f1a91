/*
 * Robolectric test of the video player. Saved videos are empty files registered with
 * ShadowMediaPlayer under a duration, so the shadow player can play them. A create listener keeps
 * every shadow player, and the last one's data source shows what is playing. The local part
 * reaches the player through PhotoEditorActivityTest's localTab and openFirstItem. The camera part
 * records on the test camera through camera() and streams the clip from mCamera's port.
 */
package com.renvozo.smartcamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renvozo.smartcamera.ijkplayer.IjkVideoView;
import com.renvozo.smartcamera.utils.Constant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video player, reached from a video in the viewer: a saved local video (home screen, local tab) and a camera
 * video streamed from the camera stand-in (camera gallery).
 */
public class PlaybackVideoActivityTest extends AppTest {

    /** The phone's media framework knows pUri as a video of pMillis. */
    private static DataSource playable(Uri pUri, int pMillis) {
        // The DataSource is built from the application and the URI as the player will see them;
        // the shadow player finds media info by this DataSource.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), pUri);
        // MediaInfo takes the duration and a preparation delay, here 200 ms.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(pMillis, 200));
        return source;
    }

    private static ActivityController<PlaybackVideoActivity> play(Activity pViewer) {
        // The play icon records an intent for the player, and the player is built from it here.
        pViewer.findViewById(R.id.act_gallery_item_imgvi_playIcon).performClick();
        Intent intent = shadowOf(pViewer).getNextStartedActivity();
        return Robolectric.buildActivity(PlaybackVideoActivity.class, intent).setup();
    }

    private static String text(Activity pActivity, int pId) {
        return ((TextView) pActivity.findViewById(pId)).getText().toString();
    }

    private static void click(Activity pActivity, int pId) {
        pActivity.findViewById(pId).performClick();
    }

    @Test
    public void playsALocalAndAStreamedCameraVideoWithPauseSeekPreviousNextCompletionAndBack() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every shadow player created is appended, so the list's last entry is the player in use.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        new File(Constant.VIDEO_DOWNLOAD_DIR).mkdirs();
        DataSource[] sources = new DataSource[2];
        for (int i = 0; i < 2; i++) {
            // two saved videos of one day, a minute apart, of 4 and 6 seconds
            File file = new File(Constant.VIDEO_DOWNLOAD_DIR, "VID_20150102030" + (4 + i) + "_000" + (1 + i) + ".MP4");
            // 64 zero bytes: the content is never decoded, because playback comes from the
            // registered media info.
            Files.write(file.toPath(), new byte[64]);
            // The second file is 60000 ms newer, so the first one is listed first in the gallery.
            file.setLastModified(1420167840000L + i * 60000);
            // Durations of 4000 and 6000 ms show as 00:04 and 00:06.
            sources[i] = playable(Uri.fromFile(file), 4000 + 2000 * i);
        }

        // a saved local video: the older one comes first in the local gallery
        GalleryItemActivity viewer = PhotoEditorActivityTest.openFirstItem(
                PhotoEditorActivityTest.localTab("2 videos, 0 photos"));
        ActivityController<PlaybackVideoActivity> controller = play(viewer);
        PlaybackVideoActivity player = controller.get();
        IjkVideoView video = player.findViewById(R.id.act_player_video_view);
        waitFor("the video to play", 10000, video::isPlaying);
        assertEquals(sources[0], players.get(players.size() - 1).getDataSource());
        // The title shows the position among the two videos: at 1 of 2, previous is disabled and
        // next is enabled.
        assertEquals("1/2", text(player, R.id.player_media_ctrl_actionbar_txtTitle));
        assertFalse(player.findViewById(R.id.player_media_controller_imgvi_prev).isEnabled());
        assertTrue(player.findViewById(R.id.player_media_controller_imgvi_next).isEnabled());
        waitFor("the total time", 5000, () -> "00:04".equals(text(player, R.id.player_media_controller_txt_totalTime)));

        // next and previous: the other video of the day, and back
        click(player, R.id.player_media_controller_imgvi_next);
        // Waits until a video is playing and the newest player holds the second source, since
        // switching creates a new player.
        waitFor("the next video", 10000, () -> video.isPlaying() && players.get(players.size() - 1).getDataSource().equals(sources[1]));
        assertEquals("2/2", text(player, R.id.player_media_ctrl_actionbar_txtTitle));
        waitFor("its total time", 5000, () -> "00:06".equals(text(player, R.id.player_media_controller_txt_totalTime)));
        click(player, R.id.player_media_controller_imgvi_prev);
        waitFor("the previous video", 10000, () -> video.isPlaying() && players.get(players.size() - 1).getDataSource().equals(sources[0]));
        assertEquals("1/2", text(player, R.id.player_media_ctrl_actionbar_txtTitle));

        // pause; seek to three quarters while paused; resume and play to the end
        click(player, R.id.player_media_controller_imgvi_playPause);
        // After pausing, a second of main-looper time must leave the position unchanged.
        assertFalse(video.isPlaying());
        int paused = video.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(paused, video.getCurrentPosition());
        View seekBar = player.findViewById(R.id.player_media_controller_seekbar);
        // x lies 75% of the way along the track between the paddings. On the 4000 ms video that is
        // 3000 ms, accepted within 100 ms either way.
        float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("the seek", 5000, () -> video.getCurrentPosition() != paused);
        int sought = video.getCurrentPosition();
        assertTrue("at " + sought, sought >= 2900 && sought <= 3100);
        // Seeking while paused must not resume playback.
        assertFalse(video.isPlaying());
        click(player, R.id.player_media_controller_imgvi_playPause);
        assertTrue(video.isPlaying());
        // Completion means not playing and a current time of the full 00:04, with the controls
        // left visible.
        waitFor("the end of the video", 10000, () -> !video.isPlaying()
                && "00:04".equals(text(player, R.id.player_media_controller_txt_currentTime)));
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_media_controller_bottombarRelLay).getVisibility());

        // The back image finishes the player.
        click(player, R.id.player_media_ctrl_actionbar_imgViBack);
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();

        // a camera video, streamed from the camera
        camera("/ctrl/mode?action=to_rec");
        // Records for over two seconds of wall time. The stop answer's msg is the clip's path on
        // the camera, and the info request gives dur and vts.
        camera("/ctrl/rec?action=start");
        long recording = System.currentTimeMillis();
        waitFor("a recording of two seconds", 10000, () -> System.currentTimeMillis() - recording > 2000);
        String url = new JSONObject(camera("/ctrl/rec?action=stop")).getString("msg");
        JSONObject info = new JSONObject(camera(url + "?act=info"));
        String stream = "http://127.0.0.1:" + mCamera.getPort() + url;
        // The duration in ms is dur * 1000 / vts: for example, dur 180000 and vts 90000 give 2000
        // ms, shown as 00:02.
        DataSource streamed = playable(Uri.parse(stream), (int) (info.getLong("dur") * 1000 / info.getLong("vts")));
        // The camera gallery lists the recorded clip, and its first item opens the stream.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        waitFor("the camera's video", 10000, () -> texts(gallery).contains("1 videos, 0 photos"));
        ActivityController<PlaybackVideoActivity> streamController = play(PhotoEditorActivityTest.openFirstItem(gallery));
        PlaybackVideoActivity streamPlayer = streamController.get();
        IjkVideoView streamVideo = streamPlayer.findViewById(R.id.act_player_video_view);
        waitFor("the stream to play", 10000, streamVideo::isPlaying);
        assertEquals(streamed, players.get(players.size() - 1).getDataSource());
        waitFor("its total time", 5000, () -> "00:02".equals(text(streamPlayer, R.id.player_media_controller_txt_totalTime)));
        // The back text also finishes the player.
        click(streamPlayer, R.id.player_media_ctrl_actionbar_txtBack);
        assertTrue(streamPlayer.isFinishing());
        streamController.pause().stop().destroy();
    }
}
