/*
 * Checks the App Manager's backup, APK-list and uninstall rules by running its real activities and
 * fragments under Robolectric, against packages that AppManagerTestSupport installs with real APK
 * files in temp folders. Each test resets the shared singletons first, then starts a screen, taps
 * rows by label, and drains the main looper before it asserts. The backup tests also call
 * AppListFragment.backupApk directly and compare the returned file with the file under the
 * external storage root.
 */
package com.gn.codebase.appmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.gn.codebase.R;
import com.gn.codebase.appmanager.activity.AppUninstallActivity;
import com.gn.codebase.appmanager.activity.ContainerActivity;
import com.gn.codebase.appmanager.fragment.AppListFragment;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.gn.codebase.appmanager.AppManagerTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the App Manager's jobs rest on: the backup copy, storage permission for the APK
 * list, and when an uninstalled app leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerRulesTest {

    /**
     * The singletons are cleared before every test, so a StorageHelper or IconLoader built in one
     * test is never seen by the next.
     */
    @Before
    public void setUp() {
        reset();
    }

    /**
     * EXTRA_KEY_FRAGMENT picks the page the container shows. As these tests use it, 0 is the
     * installed-app list, where a tap backs the app up, and 1 is the APK list. setup() runs the
     * activity through to resumed, and idle() lets the posted list loads finish before anyone
     * reads the rows.
     */
    private static Activity startContainer(int fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
        intent.putExtra("EXTRA_KEY_FRAGMENT", fragment);
        Activity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void backupIsNamedByPackageAndVersionAndReplacesTheSameVersionOnly() throws Exception {
        PackageInfo info = install("com.example.notes", "Notes", "2.1", false);
        File first = AppListFragment.backupApk(RuntimeEnvironment.getApplication(), "com.example.notes");
        // The installed APK is overwritten between the two backups, so the second copy's content
        // shows whether the existing backup was replaced or left as it was.
        FileUtils.writeStringToFile(new File(info.applicationInfo.publicSourceDir), "newer build", StandardCharsets.UTF_8);
        File again = AppListFragment.backupApk(RuntimeEnvironment.getApplication(), "com.example.notes");

        assertEquals(new File(Environment.getExternalStorageDirectory(), "AppBackup/com.example.notes_2.1.apk"), again);
        assertEquals(first, again);
        assertEquals("newer build", FileUtils.readFileToString(again, StandardCharsets.UTF_8));

        // Installing the same package again with version 2.2 replaces its entry, so the next
        // backup gets a new name: notes_2.2 beside notes_2.1, which must survive.
        install("com.example.notes", "Notes", "2.2", false);
        File other = AppListFragment.backupApk(RuntimeEnvironment.getApplication(), "com.example.notes");
        assertEquals("com.example.notes_2.2.apk", other.getName());
        assertTrue(first.exists());
    }

    @Test
    public void backupOfAGonePackageOrUnreadableApkFailsAndSaysSo() throws Exception {
        // A package the package manager does not know must fail with NameNotFoundException instead
        // of returning a file.
        try {
            AppListFragment.backupApk(RuntimeEnvironment.getApplication(), "com.example.gone");
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }

        // With the storage permission granted, the failure below can only come from the deleted
        // APK file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PackageInfo info = install("com.example.maps", "Maps", "1.0", false);
        new File(info.applicationInfo.publicSourceDir).delete();
        Activity activity = startContainer(0);
        tap(activity, "Maps");

        // The failure reaches the user as a toast, and no partial backup file is left behind under
        // AppBackup.
        assertEquals(activity.getString(R.string.appmgr_backup_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "AppBackup/com.example.maps_1.0.apk").exists());
    }

    @Test
    public void apkListAsksForStorageAndScansAgainOnceGranted() throws Exception {
        Activity activity = startContainer(1);
        // Starting without the permission must leave a storage request. Its request code is reused
        // below to answer that request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // The APK is written before the grant, so it appears in the list only if the grant
        // triggers a fresh scan.
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "Download/game.apk"), "apk", StandardCharsets.UTF_8);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is delivered to the activity directly, as the platform would after the
        // user accepts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        assertEquals(Arrays.asList("game.apk"), labels(activity));
    }

    @Test
    public void aCancelledUninstallKeepsTheApp() throws Exception {
        install("com.example.maps", "Maps", "1.0", false);
        Activity activity = Robolectric.buildActivity(AppUninstallActivity.class).setup().get();
        idle();
        tap(activity, "Maps");

        // The tap starts the system uninstall for a result. Answering RESULT_CANCELED plays a user
        // who backs out, and the row must stay.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertTrue(labels(activity).contains("Maps"));
    }
}
