/*
 * Supplies the Data Monitor tests' host side. A shadow serves per-uid traffic counters from a
 * static map, and packages are installed with their uids. run() carries a recorded service start
 * through create and startCommand, and bytes() reads a row back through the provider. reset() must
 * run before each test because the map and the ShadowTrafficStats totals are static and would
 * otherwise carry over between tests.
 */
package com.gn.codebase.datamonitor;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.codebase.datamonitor.service.DataMonitorService;
import com.gn.codebase.settings.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the Data Monitor tests: installed packages and the platform's traffic
 * counters, by uid and in total, and running the service the app starts.
 */
public class DataMonitorTestSupport {

    /** The counters by uid, {received, sent}; a uid not set reads UNSUPPORTED as Robolectric's. */
    @Implements(TrafficStats.class)
    public static class UidTrafficShadow extends ShadowTrafficStats {
        /**
         * The map is static, so it is shared by every TrafficStats call in the test, and it is
         * emptied only by reset().
         */
        public static final Map<Integer, long[]> byUid = new HashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            long[] bytes = byUid.get(uid);
            // A uid with no entry reads UNSUPPORTED, which stands for an app with no counters.
            return bytes == null ? TrafficStats.UNSUPPORTED : bytes[0];
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            long[] bytes = byUid.get(uid);
            return bytes == null ? TrafficStats.UNSUPPORTED : bytes[1];
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void reset() {
        UidTrafficShadow.byUid.clear();
        // Sets the total and mobile counters that the job test writes back to Robolectric's
        // defaults.
        ShadowTrafficStats.restoreDefaults();
        ReflectionHelpers.setStaticField(IconLoader.class, "instance", null);
    }

    public static void install(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // The uid links a package to its counters, since traffic() stores readings by uid and not
        // by package name.
        info.applicationInfo.uid = uid;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    public static void traffic(int uid, long received, long sent) {
        UidTrafficShadow.byUid.put(uid, new long[]{received, sent});
    }

    /** Runs a start of the service as the platform does for a recorded startService. */
    public static ServiceController<DataMonitorService> run(Intent intent) {
        // The start uses flags 0 and start id 1. The controller is returned, so a test can destroy
        // the service and stop its timed readings.
        return Robolectric.buildService(DataMonitorService.class, intent).create().startCommand(0, 1);
    }

    public static Uri appData() {
        // The app's settings store holds the provider URIs under fixed keys, so tests query the
        // same tables the service writes.
        return Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP_DATA_USAGE"));
    }

    public static Uri baseData() {
        return Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP_BASE_USAGE"));
    }

    /** {received, sent} of the row whose column equals key, or null without one. */
    public static long[] bytes(Uri table, String column, String key) {
        // Only rx and tx are asked for, so the column indexes are 0 and 1 in that order.
        Cursor cursor = app().getContentResolver().query(table, new String[]{"rx", "tx"}, column + "=?", new String[]{key}, null);
        try {
            return cursor.moveToFirst() ? new long[]{cursor.getLong(0), cursor.getLong(1)} : null;
        } finally {
            // The cursor is closed in every case, including when reading a column throws.
            cursor.close();
        }
    }
}
