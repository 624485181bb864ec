/*
 * Checks the app-data content provider and the package scan through the content resolver. After a
 * scan, app_info holds each installed package with its label and a type, 0 for the plain app and 1
 * for the one flagged as system. app_usage holds a matching row for each package, with memory
 * starting at 0. A second scan must pick up installs and removals without writing any package
 * twice. The provider test covers inserts, deleting by row URI with an extra selection, a batch of
 * updates and change notifications.
 */
package com.gn.codebase.memorybooster;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.gn.codebase.memorybooster.MemoryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the app data provider and the scan the splash starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    @Before
    public void setUp() {
        // The shared setup from MemoryTestSupport runs before every test.
        init();
    }

    @Test
    public void scanFillsAppInfoAndUsageThenBroadcasts() throws Exception {
        install("com.example.maps", "Maps", 0);
        install("com.example.phone", "Phone", ApplicationInfo.FLAG_SYSTEM);

        runScan();

        assertTrue(column("app_info", "package", null).containsAll(Arrays.asList("com.example.maps", "com.example.phone")));
        assertEquals(Arrays.asList("Maps"), column("app_info", "app_name", "package='com.example.maps'"));
        assertEquals(Arrays.asList("0"), column("app_info", "app_type", "package='com.example.maps'"));
        assertEquals(Arrays.asList("1"), column("app_info", "app_type", "package='com.example.phone'"));
        assertEquals(Arrays.asList("0"), column("app_usage", "memory", "package='com.example.maps'"));
        // Both tables must list the same packages in the same order.
        assertEquals(column("app_info", "package", null), column("app_usage", "package", null));
    }

    @Test
    public void rescanAddsNewDropsRemovedAndKeepsOneRowPerPackage() throws Exception {
        install("com.example.maps", "Maps", 0);
        install("com.example.old", "Old", 0);
        runScan();
        // The removed package must disappear from both tables. Maps, present in both scans, must
        // still appear exactly once.
        shadowOf(app().getPackageManager()).deletePackage("com.example.old");
        install("com.example.mail", "Mail", 0);

        runScan();

        for (String table : new String[]{"app_info", "app_usage"}) {
            List<String> packages = column(table, "package", null);
            assertEquals(1, Collections.frequency(packages, "com.example.maps"));
            assertEquals(1, Collections.frequency(packages, "com.example.mail"));
            assertEquals(0, Collections.frequency(packages, "com.example.old"));
        }
    }

    @Test
    public void providerRowOperationsBatchAndChangeNotification() throws Exception {
        ContentResolver cr = app().getContentResolver();
        // A one-element array lets the anonymous observer change the count, since a local captured
        // by it must be effectively final.
        final int[] changes = {0};
        // The true argument makes changes on URIs below hibernate_list count as well.
        cr.registerContentObserver(uri("hibernate_list"), true, new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });

        Uri first = cr.insert(uri("hibernate_list"), values("package", "a"));
        cr.insert(uri("hibernate_list"), values("package", "b"));
        assertEquals(Arrays.asList("a", "b"), column("hibernate_list", "package", null));
        // One row by id; the selection is ANDed in.
        assertEquals(0, cr.delete(first, "package='b'", null));
        // With no extra selection the row matches its id, so exactly one row is deleted.
        assertEquals(1, cr.delete(first, null, null));
        assertEquals(Arrays.asList("b"), column("hibernate_list", "package", null));

        insert("app_usage", "package", "a");
        insert("app_usage", "package", "b");
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The first update sets memory only where package is a. The second has no selection, so
        // pid becomes 3 in every row. Memory for b keeps its 0.
        ops.add(ContentProviderOperation.newUpdate(uri("app_usage")).withValue("memory", 7)
                .withSelection("package=?", new String[]{"a"}).build());
        ops.add(ContentProviderOperation.newUpdate(uri("app_usage")).withValue("pid", 3).build());
        // The batch is addressed to the provider by its authority.
        cr.applyBatch("com.gn.appmanager.cm.provider", ops);
        assertEquals(Arrays.asList("7", "0"), column("app_usage", "memory", null));
        assertEquals(Arrays.asList("3", "3"), column("app_usage", "pid", null));

        // The two inserts and the successful delete on hibernate_list give at least three
        // notifications. They are delivered through the observer's handler, so the looper has to
        // run before they are counted.
        waitFor(() -> changes[0] >= 3);
    }

    private static ContentValues values(String key, String value) {
        ContentValues v = new ContentValues();
        v.put(key, value);
        return v;
    }
}
