package com.renvozo.smartcamera.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.renvozo.smartcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WavingViewTest {

    /** The alpha of pWave's ring at its top, after some frames. */
    private static int ringAlpha(WavingView pWave) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap shown = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        pWave.draw(new Canvas(shown));
        return Color.alpha(shown.getPixel(30, 10));
    }

    @Test
    public void aRepeatingWaveResizedWhileRunningStops() {
        // Frames at the looper clock's pace, as AppTest has them.
        ShadowChoreographer.setPaused(true);
        WavingView wave = new WavingView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.view_diam, "40px").addAttribute(R.attr.wave_start_width, "4px")
                .addAttribute(R.attr.wave_color, "#ff0000").addAttribute(R.attr.wave_duration, "1000")
                .addAttribute(R.attr.repeat, "true").build());
        wave.layout(0, 0, 40, 40);
        wave.start();
        wave.layout(0, 0, 60, 60);
        assertEquals(255, ringAlpha(wave));
        wave.stop();
        assertEquals(0, ringAlpha(wave));
    }
}
