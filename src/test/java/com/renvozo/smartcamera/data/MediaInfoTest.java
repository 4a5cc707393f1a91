/*
 * Checks MediaInfo ordering through CommonUtils.mediaInfoSort, where a time-lapse item is placed
 * by its last picture rather than its own name. It also checks that DelMediaInfo keeps a delay
 * list that is taken, extended and set back.
 */
package com.renvozo.smartcamera.data;

import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.ContextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The gallery's media records: their order, and the time-lapse pictures a delete record keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaInfoTest {

    /** The app's context, as its first screen sets it: dates are read with its resources. */
    @Before
    public void appContext() {
        ContextUtils.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aTimeLapseItemSortsByItsLastPictureFromEitherSide() {
        // The time-lapse item is named 11:00, but its last picture is 09:00 and the photo is
        // 10:00. Only the last picture's time puts it ahead of the photo, as expected.
        MediaInfo photo = new MediaInfo("IMG_202405011000_0001.JPG", null);
        MediaInfo timeLapse = new MediaInfo("IMG_202405011100_0002.JPG", null);
        timeLapse.setMediaType(MediaInfo.TYPE_VIDEO_DELAY);
        timeLapse.mDelayLastMediaInfo = new MediaInfo("IMG_202405010900_0003.JPG", null);
        List<MediaInfo> list = new ArrayList<MediaInfo>(Arrays.asList(photo, timeLapse));
        CommonUtils.mediaInfoSort(list);
        assertEquals(Arrays.asList(timeLapse, photo), list);
    }

    @Test
    public void theDelayListHandedBackKeepsItsEntries() {
        MediaInfo media = new MediaInfo("IMG_202405011000_0001.JPG", null);
        DelMediaInfo info = new DelMediaInfo();
        // DelayPicInfo is an inner class, so each entry needs a MediaInfo to be created from.
        // Setting back the list just taken must keep both entries.
        info.setDelayMediaInfoList(new ArrayList<MediaInfo.DelayPicInfo>(Arrays.asList(media.new DelayPicInfo())));
        ArrayList<MediaInfo.DelayPicInfo> list = info.getDelayMediaInfoList();
        list.add(media.new DelayPicInfo());
        info.setDelayMediaInfoList(list);
        assertEquals(2, info.getDelayMediaInfoList().size());
    }
}
