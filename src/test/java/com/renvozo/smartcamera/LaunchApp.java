/*
 * Launches whichever activity the package manager resolves for the app's launcher intent, under
 * Robolectric with CameraWifi shadowing WiFi and the camera network made visible. It advances the
 * main looper three seconds, prints the screen's class and texts, and draws the window's decor
 * view into target/launch.png.
 */
package com.renvozo.smartcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the phone (its WiFi showing the camera stand-in, which runs on its own, see the README) launches the
 * app from the manifest's launcher intent; prints what the screen shows and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraWifi.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Paused so frame callbacks follow the looper time advanced below instead of running on
        // their own.
        ShadowChoreographer.setPaused(true);
        CameraWifi.showNetworks(RuntimeEnvironment.getApplication(), true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity matching MAIN/LAUNCHER in this package; get(0) throws if the manifest
        // declares none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // asSubclass throws at once if the resolved class is not an Activity.
        Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : AppTest.texts(activity)) {
            System.out.println("  " + text);
        }
        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) because createBitmap rejects a zero width or height, which a decor view
        // that was never laid out reports.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // A path relative to the working directory; the target folder must already exist for the
        // stream to open.
        File file = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
