package com.renvozo.smartcamera.wxapi;

import android.content.Intent;

import com.renvozo.smartcamera.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * WeChat's answer to a share: WeChat starts WXEntryActivity with its result.
 */
public class WXEntryActivityTest extends AppTest {

    @Test
    public void showsWeChatsShareResultAndCloses() {
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("wx_resp_errcode", 0);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertEquals("Shared", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }
}
