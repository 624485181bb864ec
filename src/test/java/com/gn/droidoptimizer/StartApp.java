/*
 * Launches the app as a phone's launcher would, under Robolectric with native graphics and a
 * paused main looper, and plays the host's part until the app settles on one screen. Each round
 * runs the services waiting in the queue, sleeps in real time for their worker threads and
 * advances the virtual clock for animations. It then follows any activity the app starts, or
 * grants any permission the app asks for. Once no new activity appears, the final screen is laid
 * out at the configured size, its visible texts are printed and its pixels are written as a PNG
 * next to the resource APK.
 */
package com.gn.droidoptimizer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): starts the manifest's launcher activity as a phone would, does
 * the host's part (runs the services the app starts, lets the splash animation run), follows to
 * the main screen, prints its texts and saves its screenshot as main-screen.png in the build dir.
 * Not named like a test, so the normal suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's shared storage: mounted, with the sizes of this machine's disk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // StatFs is given block counts, each byte total divided by ShadowStatFs.BLOCK_SIZE, so the
        // app's readings of free and total space follow this machine's disk.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // The intent comes from the manifest's launcher entry, so the start follows whatever
        // activity the manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        System.out.println("Launcher: " + launch.getComponent().getClassName());

        Activity activity = start(launch);
        // Follow the activities the app starts until one stays.
        for (int hop = 0; hop < 5; hop++) {
            Intent next = null;
            // The services' own worker threads run in real time; the clock drives the animations.
            for (int tick = 0; tick < 100 && next == null; tick++) {
                // Services run first, so any that the previous tick queued are created before time
                // moves on.
                runStartedServices(app);
                // Each tick gives 50 ms of real time to service threads and 100 ms of virtual time
                // to the looper. The 100 ticks cap a hop at about 5 s real and 10 s virtual.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(activity).getNextStartedActivity();
            }
            // If no new activity appears within the ticks, the current one stays, and the walk
            // ends.
            if (next == null)
                break;
            if (next.getComponent() == null) {
                // The runtime permission dialog: the user allows what the app asks for.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                System.out.println("Permission asked and granted: " + java.util.Arrays.toString(request.requestedPermissions));
                // The permissions are granted first, so any checks the app makes in its result
                // callback find them held.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested
                // permission is reported as granted.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                // Undoes the loop's increment, so a permission request does not use up one of the
                // five hops.
                hop--;
                continue;
            }
            System.out.println("Started: " + next.getComponent().getClassName());
            activity = start(next);
        }
        // A last 2 s of virtual time, then the services started meanwhile, then an idle, let the
        // final screen settle before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        runStartedServices(app);
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The view is measured and laid out exactly at the screen size. With w411dp-h731dp at
        // xhdpi's density of 2, that is 822 by 1462 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        System.out.println("=== " + activity.getClass().getName() + " ===");
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        java.util.Properties config = new java.util.Properties();
        // The test config written by the Android Gradle plugin names the resource APK, and that
        // APK's folder is taken as the build dir.
        config.load(StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
        File buildDir = new File(config.getProperty("android_resource_apk")).getParentFile();
        File png = new File(buildDir, "main-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // The quality of 100 has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class is resolved by name so that any activity the app starts can be built; setup
        // then takes it through create, start and resume.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The host's part: each service the app asked for is created and given its start command. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices(Application app) throws ClassNotFoundException {
        Intent service;
        // Each service is taken off the queue as it runs, so the loop ends when the queue is
        // empty. A service started twice is built twice.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("Service: " + service.getComponent().getClassName());
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
            // Each service gets its start command with flags 0 and start id 1.
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
    }

    /**
     * A depth-first walk that prints each non-empty TextView actually on screen. A parent that is
     * not visible hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new android.graphics.Rect()))
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
