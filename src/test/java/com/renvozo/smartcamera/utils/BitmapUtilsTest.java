package com.renvozo.smartcamera.utils;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @Test
    public void aPhotoThatCannotBeWrittenIsNotReportedSaved() {
        // /dev/full takes the file's opening but no byte, as a full disk does.
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Opening /dev/full succeeds but writing fails, and that failure must make the save return
        // false.
        assertFalse(BitmapUtils.saveBitmap2SD(photo, "/dev/full", Bitmap.CompressFormat.PNG));
    }
}
