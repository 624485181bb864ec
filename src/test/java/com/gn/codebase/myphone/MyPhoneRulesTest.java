/*
 * Checks the rules the My Phone pages share. It covers how SpecAdapter turns name/value maps into
 * header and plain rows, how the RAM figure is computed, and what rows show when a permission is
 * missing. It also covers how a refused or granted permission is handled, and that refreshing and
 * sensor listening follow the page's visibility. The adapter and the StorageInfo and RadioInfo
 * collectors are called directly. The permission and refresh rules go through the activity started
 * by MyPhoneTestSupport, with the test answering its permission requests and advancing the main
 * looper's clock by hand.
 */
package com.gn.codebase.myphone;

import static com.gn.codebase.myphone.MyPhoneTestSupport.answer;
import static com.gn.codebase.myphone.MyPhoneTestSupport.rows;
import static com.gn.codebase.myphone.MyPhoneTestSupport.showPage;
import static com.gn.codebase.myphone.MyPhoneTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.gn.codebase.myphone.adapter.SpecAdapter;
import com.gn.codebase.myphone.hardware.RadioInfo;
import com.gn.codebase.myphone.hardware.StorageInfo;
import com.gn.droidoptimizer.activity.tool.AboutMyPhoneActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The rules the My Phone pages rest on: rows and headers, refused permissions, refreshing. */
@RunWith(RobolectricTestRunner.class)
public class MyPhoneRulesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MyPhoneTestSupport.setUpHost();
    }

    /**
     * Builds one row in the shape SpecAdapter reads: a map with "name" and "value" keys, where the
     * name "header" marks a section title.
     */
    private static HashMap<String, String> row(String name, String value) {
        HashMap<String, String> row = new HashMap<>();
        row.put("name", name);
        row.put("value", value);
        return row;
    }

    /** MemFree + Buffers + Cached of /proc/meminfo, in bytes. */
    private static long freeRam() throws Exception {
        long kb = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Splitting on runs of spaces skips the padding between the label and its number,
                // so a line "MemFree:   123456 kB" adds 123456.
                String[] parts = line.split("[ ]+");
                if (parts[0].equals("MemFree:") || parts[0].equals("Buffers:") || parts[0].equals("Cached:")) {
                    kb += Long.parseLong(parts[1]);
                }
            }
        }
        // /proc/meminfo counts in kB, so the sum is multiplied by 1024 to match the byte sizes
        // parsed from the page.
        return kb * 1024;
    }

    private static double parseSize(String text) {
        String[] parts = text.split(" ");
        // "1.6 MB" gives 1.6 × 2^20 bytes; any unit other than GB or MB is taken as KB.
        double unit = parts[1].equals("GB") ? 1 << 30 : parts[1].equals("MB") ? 1 << 20 : 1 << 10;
        return Double.parseDouble(parts[0]) * unit;
    }

    @Test
    public void rowsAndHeaders() throws Exception {
        // A "header" row is a section title showing its value; the others show name and value.
        ArrayList<HashMap<String, String>> data = new ArrayList<>(Arrays.asList(
                row("header", "RAM"), row("Total", "2 GB"), row("Available", "1 GB")));
        RecyclerView list = new RecyclerView(app);
        SpecAdapter adapter = new SpecAdapter(app, data);
        list.setAdapter(adapter);
        assertEquals(Arrays.asList("# RAM", "Total: 2 GB", "Available: 1 GB"), rows(list));
        // Header rows and plain rows use different view types, so each gets its own layout.
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));
        // updateData replaces the whole list, so only the one new row remains.
        adapter.updateData(new ArrayList<>(Arrays.asList(row("Total", "4 GB"))));
        assertEquals(Arrays.asList("Total: 4 GB"), rows(list));

        // Free RAM is MemFree + Buffers + Cached; MemAvailable, listed third by newer kernels,
        // is not added in. Read before and after, allowing for rounding to one decimal.
        long before = freeRam();
        // The specs are collected without the storage permission, so the RAM rows hold figures
        // while the storage totals do not.
        ArrayList<HashMap<String, String>> storage = new StorageInfo().getSpecs(app);
        long after = freeRam();
        // Row 2 is available RAM and row 1 is total RAM.
        double shown = parseSize(storage.get(2).get("value"));
        // Free memory changes while the specs are collected, so the shown value must lie within 2%
        // plus 64 MB of the lower and the higher reading. With both readings at 1024 MB, the range
        // is about 940 MB to 1108 MB.
        double slack = 64 << 20;
        assertTrue(storage.get(2).get("value"), shown >= Math.min(before, after) * 0.98 - slack
                && shown <= Math.max(before, after) * 1.02 + slack);
        // Available RAM may exceed total RAM by at most 5%, which allows for both figures being
        // rounded.
        assertTrue(shown <= parseSize(storage.get(1).get("value")) * 1.05);

        // Without the storage permission the storage totals ask for it.
        assertEquals("Permission needed", storage.get(4).get("value"));
        assertEquals("Permission needed", storage.get(7).get("value"));
        // Without location, the radio's cell signal row asks for it.
        ArrayList<HashMap<String, String>> radio = new RadioInfo(app, new android.os.Handler()).getItems(app);
        assertEquals("Permission needed", radio.get(6).get("value"));
    }

    @Test
    public void refusedPermissionShowsRationaleAndGrantReloads() throws Exception {
        AboutMyPhoneActivity activity = start().get();
        Fragment page = showPage(activity, 0);
        // Showing the system page without the phone state permission makes the activity request it
        // at once.
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.list);
        // Waits for the first list, so that the adapter compared below is the one the page built
        // before the grant.
        rows(page);

        // Refused once: the rationale explains the permission and its button asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // answer() delivers a denial for the last request through the activity's own result path.
        answer(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Reading the phone details needs the phone state permission."));
        // The request made before the click is kept so that a new request can be told apart from
        // it.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A different last request shows that the rationale button asked again.
        assertNotEquals(first, shadowOf(activity).getLastRequestedPermission());

        // Granted: the list is collected again.
        RecyclerView.Adapter before = list.getAdapter();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertNotEquals(before, list.getAdapter());

        // The radio page asks for location; refused for good (no rationale), no dialog is shown.
        showPage(activity, 4);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // The only dialog shown so far is the phone state one from earlier.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refreshRunsOnlyWhileShown() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A light sensor gives the live values page something to listen to.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ActivityController<AboutMyPhoneActivity> controller = start();
        // Wi-Fi is turned off after start but before the page is shown, so the page's first
        // collection reads it as off.
        wifi.setWifiEnabled(false);
        Fragment page = showPage(controller.get(), 5);
        assertEquals("Enabled: No", rows(page).get(1));

        // Shown: the next refresh, 2 s later, picks up the change.
        wifi.setWifiEnabled(true);
        // One refresh period of 2 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Enabled: Yes", rows(page).get(1));

        // Hidden: no refresh.
        controller.pause();
        wifi.setWifiEnabled(false);
        // Six seconds spans three refresh periods with no update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Enabled: Yes", rows(page).get(1));

        // Shown again: refreshing resumes at once.
        controller.resume();
        // No time passes here, because resuming refreshes straight away.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enabled: No", rows(page).get(1));

        // The live sensor page listens while shown and stops once swiped away.
        showPage(controller.get(), 8);
        assertFalse(shadowOf(sensorManager).getListeners().isEmpty());
        showPage(controller.get(), 0);
        // Moving to page 0 unregisters every sensor listener.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }
}
