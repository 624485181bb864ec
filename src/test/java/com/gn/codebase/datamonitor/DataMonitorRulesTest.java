/*
 * Pins down the Data Monitor content provider and service at the level of single rows. It checks
 * the provider's table and row URIs, how successive per-uid readings add to an app's stored rx and
 * tx, and the removal of an uninstalled app's row through AppChangeReceiver. The service is
 * started through DataMonitorTestSupport.run. Its timed readings are driven by moving the paused
 * main looper's clock, and each check reads the stored row back through the provider.
 */
package com.gn.codebase.datamonitor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.gn.codebase.datamonitor.service.DataMonitorService;
import com.gn.droidoptimizer.receiver.AppChangeReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static com.gn.codebase.datamonitor.DataMonitorTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules Data Monitor rests on: the provider's table and row URIs, how readings add to an
 * app's row, and dropping an uninstalled app's row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataMonitorTestSupport.UidTrafficShadow.class)
public class DataMonitorRulesTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Moving the main looper's clock forward runs whatever the service has scheduled for that
     * time, which is how a periodic reading happens here.
     */
    private static void minutesPass(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void providerServesTablesAndSingleRows() {
        ContentResolver resolver = app().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("package", "com.a");
        values.put("rx", 1);
        // An insert into the table URI returns the new row's URI, and later calls address that row
        // by it.
        Uri a = resolver.insert(appData(), values);
        values.put("package", "com.b");
        Uri b = resolver.insert(appData(), values);

        Cursor row = resolver.query(b, new String[]{"package"}, null, null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("com.b", row.getString(0));
        row.close();

        values.clear();
        values.put("rx", 5);
        assertEquals(1, resolver.update(a, values, null, null));
        // A row URI and a selection both apply. Row a with package=com.b matches nothing, so no
        // row is updated.
        assertEquals(0, resolver.update(a, values, "package=?", new String[]{"com.b"}));
        assertEquals(5, bytes(appData(), "package", "com.a")[0]);
        // com.b still holds the rx of 1 that came with its insert, so the update through row a
        // touched only a.
        assertEquals(1, bytes(appData(), "package", "com.b")[0]);

        values.clear();
        values.put("name", "total");
        Uri total = resolver.insert(baseData(), values);
        // Deleting works through a row URI on the base table and through a selection on the app
        // table; each call removes one row.
        assertEquals(1, resolver.delete(total, null, null));
        assertEquals(1, resolver.delete(appData(), "package=?", new String[]{"com.a"}));
        Cursor rest = resolver.query(appData(), null, null, null, null);
        assertEquals(1, rest.getCount());
        rest.close();
        try {
            // A path the provider does not serve is refused with IllegalArgumentException instead
            // of being read.
            resolver.query(ContentUris.withAppendedId(Uri.parse("content://com.gn.datamonitor.cm.provider/other"), 1), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readingsAddWhatTheCountersGainedAndCountWholeAfterARestart() {
        install("com.example.video", "Video", 10001);
        install("com.example.idle", "Idle", 10003);
        install("com.example.legacy", "Legacy", 10004);
        traffic(10001, 1000, 100);
        traffic(10003, 0, 0);
        // As the settings switch starts it.
        ServiceController<DataMonitorService> service = run(new Intent(app(), DataMonitorService.class));
        // The first reading stores the counters as they are. Idle read 0/0 and Legacy has no
        // counters (UNSUPPORTED), so neither gets a row.
        assertArrayEquals(new long[]{1000, 100}, bytes(appData(), "package", "com.example.video"));
        assertNull(bytes(appData(), "package", "com.example.idle"));
        assertNull(bytes(appData(), "package", "com.example.legacy"));

        traffic(10001, 1500, 300);
        minutesPass(1);
        // Only the gain is added: 1000→1500 and 100→300 add 500 and 200, giving 1500/300.
        assertArrayEquals(new long[]{1500, 300}, bytes(appData(), "package", "com.example.video"));

        // The counters restarted without a boot start: a reading below the last one counts whole.
        traffic(10001, 200, 50);
        minutesPass(1);
        // 200 is below the last 1500, so it is added whole: 1500+200 = 1700 and 300+50 = 350.
        assertArrayEquals(new long[]{1700, 350}, bytes(appData(), "package", "com.example.video"));

        // After a boot the first reading counts whole, even above the last one.
        service.destroy();
        traffic(10001, 400, 100);
        // A boot start treats 400/100 as fresh counters, giving 1700+400 = 2100 and 350+100 = 450.
        // It is destroyed at once, so nothing else is left running.
        run(new Intent(Intent.ACTION_BOOT_COMPLETED, null, app(), DataMonitorService.class)).destroy();
        assertArrayEquals(new long[]{2100, 450}, bytes(appData(), "package", "com.example.video"));

        // Stopped, it records nothing more.
        traffic(10001, 900, 100);
        // Two minutes pass with both starts destroyed, and the 900/100 reading must not be added.
        minutesPass(2);
        assertArrayEquals(new long[]{2100, 450}, bytes(appData(), "package", "com.example.video"));
    }

    @Test
    public void anUninstalledAppsRowIsDropped() {
        install("com.example.video", "Video", 10001);
        install("com.example.chat", "Chat", 10002);
        traffic(10001, 1000, 100);
        traffic(10002, 2000, 200);
        run(new Intent(app(), DataMonitorService.class));
        // The package leaves the package manager before the broadcast, as it does on a device.
        shadowOf(app().getPackageManager()).removePackage("com.example.chat");

        // The data URI in package: form carries the name of the removed package.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chat"));
        new AppChangeReceiver().onReceive(app(), removed);
        Intent start = shadowOf(app()).getNextStartedService();
        // The receiver only asks the service to drop the row; the row is deleted once this start
        // is run.
        assertEquals("com.gn.datamonitor.uninstall", start.getAction());
        run(start);

        assertNull(bytes(appData(), "package", "com.example.chat"));
        // Only the removed package's row goes; Video keeps its 1000/100.
        assertArrayEquals(new long[]{1000, 100}, bytes(appData(), "package", "com.example.video"));
    }
}
