/*
 * Shared static helpers that put the application into the state the memory tests need. They
 * rebuild the settings store and content URIs as start-up does and reset the app's singletons.
 * They also install packages, list running services with per-pid memory, and read and write
 * provider rows. MemoryShadow answers ActivityManager memory queries from a static map that init
 * clears and tests fill afterwards. waitFor and idleFor drive the main looper so worker threads
 * and delayed posts progress. Tests call init first; setMemInfo only after it, since it writes
 * into the current MemInfoReporter instance.
 */
package com.gn.codebase.memorybooster;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.clean.codebase.service.AppListScanService;
import com.gn.codebase.memorybooster.task.CpuStatsReporter;
import com.gn.codebase.memorybooster.task.MemInfoReporter;
import com.gn.codebase.memorybooster.task.MemoryCleaner;
import com.gn.codebase.settings.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the memory tests: the settings store and content URIs the application sets
 * up, installed packages, running services with their memory, and waiting for worker threads.
 */
public class MemoryTestSupport {
    /**
     * Base for every provider URI; uri and init append the table name to it.
     */
    public static final String AUTHORITY = "content://com.gn.appmanager.cm.provider/";

    /** What the platform reports as private dirty memory (kB) per pid; Robolectric reports none. */
    @Implements(ActivityManager.class)
    public static class MemoryShadow extends ShadowActivityManager {
        /**
         * Static so values set by a test reach whatever shadow instance answers the query; keyed
         * by pid, in kB.
         */
        public static final Map<Integer, Integer> privateDirtyKb = new HashMap<>();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One entry per requested pid in the same order; a pid not in the map reports 0, so
            // pid 101 gives 20480 and pid 999 gives 0.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                Integer kb = privateDirtyKb.get(pids[i]);
                infos[i].otherPrivateDirty = kb == null ? 0 : kb;
            }
            return infos;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** As the application does on start; the app's singletons start afresh for each test. */
    public static void init() {
        // Must come first: the store used below exists only after initialize.
        AppSettings.initialize(app());
        AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_APP", AUTHORITY + "app_info");
        AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_WHITE_LIST", AUTHORITY + "white_list");
        AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_APP_USAGE", AUTHORITY + "app_usage");
        AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_HIBERNATE_LIST", AUTHORITY + "hibernate_list");
        // Nulling each static instance field makes the next getInstance build a fresh object, so
        // state such as the meminfo path cannot leak from an earlier test.
        for (Class<?> c : new Class<?>[]{MemoryCleaner.class, MemInfoReporter.class, CpuStatsReporter.class, IconLoader.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Cleared so memory figures from a previous test do not apply to reused pids.
        MemoryShadow.privateDirtyKb.clear();
    }

    public static Uri uri(String table) {
        return Uri.parse(AUTHORITY + table);
    }

    public static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Flags 0 leaves out ApplicationInfo.FLAG_SYSTEM, so the app is installed as a user app.
        info.applicationInfo.flags = flags;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Packages with a running background service: pairs of package and pid. */
    public static void runServices(Object... packageAndPid) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        // Reads pairs; an odd number of arguments throws ArrayIndexOutOfBoundsException and wrong
        // types throw ClassCastException.
        for (int i = 0; i < packageAndPid.length; i += 2) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName((String) packageAndPid[i], "Service");
            info.pid = (Integer) packageAndPid[i + 1];
            info.started = true;
            services.add(info);
        }
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the whole running-service list, so each call states every running service.
        shadowOf(am).setServices(services);
    }

    public static void insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object v = columnsAndValues[i + 1];
            // Only Integer, Float and String are handled; any other value type fails the String
            // cast.
            if (v instanceof Integer) values.put((String) columnsAndValues[i], (Integer) v);
            else if (v instanceof Float) values.put((String) columnsAndValues[i], (Float) v);
            else values.put((String) columnsAndValues[i], (String) v);
        }
        app().getContentResolver().insert(uri(table), values);
    }

    /** The rows of one column, in _id order, as strings. */
    public static List<String> column(String table, String column, String selection) {
        List<String> result = new ArrayList<>();
        // Sorted by _id so results follow insertion order; a null selection returns every row.
        Cursor c = app().getContentResolver().query(uri(table), new String[]{column}, selection, null, "_id");
        while (c.moveToNext()) result.add(c.getString(0));
        c.close();
        return result;
    }

    /** Counts the local broadcasts of an action from now on. */
    public static int[] countBroadcasts(String action) {
        // Array so the anonymous receiver can update the count; the receiver is never unregistered
        // and keeps counting for the rest of the test.
        final int[] count = {0};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count[0]++;
            }
        }, new IntentFilter(action));
        return count;
    }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A real-time limit of 10 seconds, since worker threads run on the wall clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Advances simulated main-looper time and then sleeps for real, so both posted
            // callbacks and background threads move forward on each pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The /proc/meminfo text the memory reporter reads. */
    public static void setMemInfo(String text) throws Exception {
        // A new temp file per call, so rewriting the text never touches a file an earlier read
        // still uses.
        File file = File.createTempFile("meminfo", null);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        ReflectionHelpers.setField(MemInfoReporter.getInstance(app()), "memInfoFile", file.getPath());
    }

    /** Whether a TextView under root shows the text. */
    public static boolean showsText(View root, String text) {
        // Matches the whole text exactly, searching depth-first through every child.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Lets time pass on the main looper (animations, delayed posts). */
    public static void idleFor(long millis) {
        // Simulated time only; background threads get no extra real time from this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the app scan as the splash starts it and waits for its broadcast. */
    public static void runScan() throws Exception {
        // The counter is registered before the service starts, or a quick broadcast would be
        // missed.
        final int[] done = countBroadcasts("com.gn.apk.appupdate");
        Robolectric.buildService(AppListScanService.class, new Intent(app(), AppListScanService.class))
                .create().startCommand(0, 1);
        waitFor(() -> done[0] > 0);
    }
}
