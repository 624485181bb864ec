/*
 * Robolectric tests that start each App Manager screen the way its entry would, tap a row or
 * button, and check the intent started, the file written or the list shown. The fixture installs
 * two apps with the last install flag false and one with it true. It also grants storage write
 * permission so the backup and APK scan can reach external storage.
 */
package com.gn.codebase.appmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.gn.codebase.R;
import com.gn.codebase.appmanager.activity.AppDetailActivity;
import com.gn.codebase.appmanager.activity.AppUninstallActivity;
import com.gn.codebase.appmanager.activity.ContainerActivity;
import com.gn.droidoptimizer.activity.tool.AppManagerActivity;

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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The App Manager's jobs, each started as the side menu, the shortcut or the notification starts
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerJobsTest {

    @Before
    public void setUp() throws Exception {
        reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        install("com.example.notes", "Notes", "2.1", false);
        install("com.example.maps", "Maps", "1.0", false);
        // Installed with the flag true, Phone is the app the backup test expects to be left out of
        // the list.
        install("com.android.phone", "Phone", "9", true);
    }

    /**
     * Starts ContainerActivity with the fragment index the App Manager home sends: 0 backup, 1 APK
     * install, 2 app move. idle() runs before returning so that tests read the list after it.
     */
    private static Activity startContainer(int fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
        intent.putExtra("EXTRA_KEY_FRAGMENT", fragment);
        Activity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void appBackupCopiesTheTappedAppsApkIntoTheBackupFolder() throws Exception {
        Activity activity = startContainer(0);
        assertTrue(labels(activity).containsAll(Arrays.asList("Maps", "Notes")));
        assertFalse(labels(activity).contains("Phone"));

        tap(activity, "Notes");

        // The expected name joins package and version: com.example.notes at version 2.1 gives
        // com.example.notes_2.1.apk in AppBackup.
        File backup = new File(Environment.getExternalStorageDirectory(), "AppBackup/com.example.notes_2.1.apk");
        assertEquals("apk of com.example.notes", FileUtils.readFileToString(backup, StandardCharsets.UTF_8));
        assertEquals(activity.getString(R.string.appmgr_backup_done, backup.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apkInstallListsTheApkFilesOnStorageAndHandsTheTappedOneToTheInstaller() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/game.apk");
        FileUtils.writeStringToFile(apk, "apk", StandardCharsets.UTF_8);
        // A .txt file sits next to the APK, so the list must filter by extension and show only
        // game.apk.
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "Download/readme.txt"), "", StandardCharsets.UTF_8);

        Activity activity = startContainer(1);
        assertEquals(Arrays.asList("game.apk"), labels(activity));
        tap(activity, "game.apk");

        // The tap must hand the file to the system installer as a view intent carrying the file
        // URI and the APK MIME type.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(apk), started.getData());
        assertEquals("application/vnd.android.package-archive", started.getType());
    }

    @Test
    public void appMoveOpensTheSystemAppDetailsOfTheTappedApp() {
        Activity activity = startContainer(2);
        tap(activity, "Maps");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.example.maps"), started.getData());
    }

    @Test
    public void uninstallAsksTheSystemAndDropsTheAppOnceGone() {
        Activity activity = Robolectric.buildActivity(AppUninstallActivity.class).setup().get();
        idle();
        tap(activity, "Maps");

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, request.intent.getAction());
        assertEquals(Uri.parse("package:com.example.maps"), request.intent.getData());
        // The package is removed before the result arrives, as the system would do after a
        // confirmed uninstall, so the screen's reload no longer finds Maps.
        shadowOf(activity.getPackageManager()).removePackage("com.example.maps");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // idle() lets the reload finish before the list is read.
        idle();

        assertFalse(labels(activity).contains("Maps"));
        assertTrue(labels(activity).contains("Notes"));
    }

    @Test
    public void appManagerHomeFromTheShortcutOpensTheFourScreens() {
        // As SettingsShortcutFragment builds the launcher's intent.
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), AppManagerActivity.class);
        shortcut.setAction(Intent.ACTION_MAIN);
        shortcut.putExtra("shortcut", true);
        shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Activity activity = Robolectric.buildActivity(AppManagerActivity.class, shortcut).setup().get();

        int[] buttons = {R.id.appmgr_backup, R.id.appmgr_apk_install, R.id.appmgr_app_move};
        // Button index i must arrive as fragment extra i, which ties the button order in
        // AppManagerActivity to ContainerActivity's screens.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ContainerActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(i, started.getIntExtra("EXTRA_KEY_FRAGMENT", -1));
        }
        activity.findViewById(R.id.appmgr_uninstall).performClick();
        assertEquals(AppUninstallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appDetailsShowTheAppAndUninstallIt() {
        // As InstalledAppAutoStartService's notification starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class);
        intent.putExtra("EXTRA_KEY_PACKAGE_ID", "com.example.notes");
        Activity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();

        assertEquals("Notes", ((TextView) activity.findViewById(R.id.app_title)).getText().toString());
        RecyclerView rows = list(activity);
        // Seven rows are expected. Rows 0, 2, 3 and 5 are checked for package, version, size and
        // storage place; the others are not read here.
        assertEquals(7, rows.getAdapter().getItemCount());
        assertEquals("com.example.notes", text(rows, 0));
        assertEquals("2.1", text(rows, 2));
        assertEquals("24 B", text(rows, 3));
        assertEquals(activity.getString(R.string.app_detail_phone_storage), text(rows, 5));

        activity.findViewById(R.id.uninstall_fab).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Uri.parse("package:com.example.notes"), request.intent.getData());
        // The same removal-then-result order as in the uninstall test, but here the screen must
        // finish with RESULT_OK.
        shadowOf(activity.getPackageManager()).removePackage("com.example.notes");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Reads a row's secondary spec text. findViewHolderForAdapterPosition returns null for a row
     * that is not laid out, so only rows shown after setup can be read.
     */
    private static String text(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.list_item_secondary_spec)).getText().toString();
    }
}
