/*
 * Exercises the cleaner's secondary screens and services under Robolectric: large files, deep
 * cache, white list, privacy, saved Wi-Fi, adware scanning and details, ComponentFilter,
 * CacheCleanService's accessibility flow and message cleaning. Tests register fake packages
 * through install, launch each screen with the extras it reads, then check its rows, the intents
 * it starts and the result it returns. Some tests hold a row view, change the adapter under it and
 * tap the stale view. Others replace the AsyncTask executor with a list, so background work runs
 * only when runQueued is called, to show that late callbacks are tolerated.
 */
package com.gn.codebase.trashcleaner;

import static com.gn.codebase.trashcleaner.TrashTestHost.await;
import static com.gn.codebase.trashcleaner.TrashTestHost.findText;
import static com.gn.codebase.trashcleaner.TrashTestHost.row;
import static com.gn.codebase.trashcleaner.TrashTestHost.sparse;
import static com.gn.codebase.trashcleaner.TrashTestHost.storageRoot;
import static com.gn.codebase.trashcleaner.TrashTestHost.whiteList;
import static com.gn.codebase.trashcleaner.TrashTestHost.whiteListUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gn.clean.codebase.service.CacheCleanService;
import com.gn.codebase.trashcleaner.activity.AdWareDetailActivity;
import com.gn.codebase.trashcleaner.activity.DeepCacheActivity;
import com.gn.codebase.trashcleaner.activity.LargeFileActivity;
import com.gn.codebase.trashcleaner.activity.SavedWifiActivity;
import com.gn.codebase.trashcleaner.activity.WhiteListActivity;
import com.gn.codebase.trashcleaner.privacy.SmsCleaner;
import com.gn.codebase.trashcleaner.adapter.AdWareAdapter;
import com.gn.codebase.trashcleaner.adapter.DeepCacheAdapter;
import com.gn.codebase.trashcleaner.adapter.LargeFileAdapter;
import com.gn.codebase.trashcleaner.service.InstalledAppAdsService;
import com.gn.codebase.trashcleaner.util.db.CleanerDatabase;
import com.gn.codebase.trashcleaner.whitelist.ComponentFilter;
import com.gn.codebase.trashcleaner.whitelist.StringListItem;
import com.gn.droidoptimizer.activity.AdWareActivity;
import com.gn.droidoptimizer.activity.PrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrashScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds an installed package with a version, an APK path and one ActivityInfo per given class
     * name, all sharing its ApplicationInfo, so ComponentFilter and the adware scan have
     * activities to read. It returns the PackageStats object so a test can change cacheSize
     * afterwards, as the deep-cache test does.
     */
    private PackageStats install(String packageName, long cacheSize, String... activities) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.publicSourceDir = "/data/app/" + packageName + "/base.apk";
        info.activities = new ActivityInfo[activities.length];
        for (int i = 0; i < activities.length; i++) {
            info.activities[i] = new ActivityInfo();
            info.activities[i].name = activities[i];
            info.activities[i].packageName = packageName;
            info.activities[i].applicationInfo = info.applicationInfo;
        }
        PackageStats stats = new PackageStats(packageName);
        stats.cacheSize = cacheSize;
        shadowOf(app.getPackageManager()).addPackage(info, stats);
        return stats;
    }

    /**
     * Presses OK on the newest dialog and idles the main looper, so whatever the click posts has
     * run before the caller asserts.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void largeFilesDeletesTheCheckedFileAndReturnsItsPath() throws Exception {
        File root = storageRoot();
        // 11 << 20 is 11 MiB and 12 << 20 is 12 MiB.
        File keep = sparse(root, "a.mkv", 11 << 20);
        File drop = sparse(root, "b.iso", 12 << 20);
        Intent intent = new Intent(app, LargeFileActivity.class)
                .putExtra("SCANNED_LARGE_FILES_PATHS", new String[]{keep.getAbsolutePath(), drop.getAbsolutePath()});
        final LargeFileActivity activity = Robolectric.buildActivity(LargeFileActivity.class, intent).setup().get();
        await(() -> ((RecyclerView) activity.findViewById(android.R.id.list)).getAdapter() != null);

        // select all, then uncheck the first row again
        activity.findViewById(R.id.select_all).performClick();
        // Select all checked both rows, and this tap unchecks a.mkv, so the select-all box clears
        // and the button counts one file.
        row(activity, android.R.id.list, 0).itemView.performClick();
        assertFalse(((CheckBox) activity.findViewById(R.id.select_all)).isChecked());
        assertEquals(app.getString(R.string.delete_files, "1"), ((TextView) activity.findViewById(R.id.delete)).getText().toString());

        activity.findViewById(R.id.delete).performClick();
        clickPositive();
        // The wait needs both the checked file gone and the list down to one row.
        await(() -> !drop.exists() && ((RecyclerView) activity.findViewById(android.R.id.list)).getAdapter().getItemCount() == 1);
        assertTrue(keep.exists());
        // With nothing checked left, the button falls back to the plain delete text with no count.
        assertEquals(app.getString(R.string.delete), ((TextView) activity.findViewById(R.id.delete)).getText().toString());

        // Back returns RESULT_OK with the removed paths, so the caller can drop them from its own
        // list.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(drop.getAbsolutePath()),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("DELETED_LARGE_FILES_PATHS"));
    }

    @Test
    public void deepCacheDropsAnAppOnceItsCacheIsCleared() throws Exception {
        PackageStats stats = install("com.example.cached", 3 << 20);
        install("com.example.other", 2 << 20);
        // Packages, names and sizes are parallel arrays matched by index; sizes travel as decimal
        // strings, here 3145728 and 2097152.
        Intent intent = new Intent(app, DeepCacheActivity.class)
                .putExtra("SCANNED_DEEP_CACHE_PACKAGES", new String[]{"com.example.cached", "com.example.other"})
                .putExtra("SCANNED_DEEP_CACHE_NAMES", new String[]{"Cached", "Other"})
                .putExtra("SCANNED_DEEP_CACHE_SIZES", new String[]{"" + (3 << 20), "" + (2 << 20)});
        final DeepCacheActivity activity = Robolectric.buildActivity(DeepCacheActivity.class, intent).setup().get();
        await(() -> ((RecyclerView) activity.findViewById(android.R.id.list)).getAdapter() != null);
        // A dialog is already showing once the list is set up.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals("Cached", ((TextView) row(activity, android.R.id.list, 0).itemView
                .findViewById(R.id.list_item_trash_child_title)).getText().toString());

        // a tap opens the system app details; the user clears the cache there and comes back
        row(activity, android.R.id.list, 0).itemView.performClick();
        // The tap opens the system details screen for that package; the screen clears nothing
        // itself.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.cached", details.getDataString());
        // Setting cacheSize to 1024 is what the screen will read after the user has cleared the
        // cache in settings.
        stats.cacheSize = 1024;
        // The result code is RESULT_CANCELED, yet the screen still re-reads the size and drops the
        // row.
        shadowOf(activity).receiveResult(details, Activity.RESULT_CANCELED, null);
        final RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(android.R.id.list)).getAdapter();
        await(() -> adapter.getItemCount() == 1);

        activity.onBackPressed();
        // Back reports the package whose cache went away, for the caller to remove.
        assertEquals(Arrays.asList("com.example.cached"),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("DELETED_DEEP_CACHE_APPS"));
    }

    @Test
    public void whiteListShowsTheEntriesAndRemovesTheCheckedOne() throws Exception {
        // Group 0 holds an app entry and group 3 a file path entry.
        whiteList("Kept app", "com.kept.app", 0);
        whiteList("crash.log", "/sdcard/crash.log", 3);
        final WhiteListActivity activity = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.list);
        await(() -> list.getAdapter().getItemCount() == 2);
        // The hint is hidden once the list has entries.
        assertEquals(View.GONE, activity.findViewById(R.id.hint).getVisibility());

        // Checking row 1 and pressing the clean button deletes that entry; the query below shows
        // that the crash.log row is the one that went.
        row(activity, R.id.list, 1).itemView.performClick();
        activity.findViewById(R.id.clean_button).performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        Cursor left = app.getContentResolver().query(whiteListUri(), null, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("com.kept.app", left.getString(left.getColumnIndex("package")));
        left.close();
    }

    @Test
    public void privacyAutoTabCleansTheClipboardAndManualTabOpensHistory() throws Exception {
        // Granting READ_CALL_LOG up front keeps the screen from asking for it, and installing
        // com.android.chrome makes its history source appear on the manual tab.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        install("com.android.chrome", 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "secret text"));

        final PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // The wait needs both the clipboard text and a row counting 0 entries, so every row has
        // loaded before the clean.
        await(() -> findText(activity.getWindow().getDecorView(), "secret text") != null
                && findText(activity.getWindow().getDecorView(), "0" + app.getString(R.string.entry)) != null);

        // browser history and clipboard rows start checked
        activity.findViewById(R.id.fab).performClick();
        await(() -> findText(activity.getWindow().getDecorView(), app.getString(R.string.record_removed)) != null);
        // Cleaning replaces the clip with empty text; it does not leave the clipboard unset.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(null, findText(activity.getWindow().getDecorView(), "secret text"));

        // the manual tab lists the installed history sources; a tap opens that source's screen
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Idling lets the switch to page 1, the manual tab, settle before its rows are searched.
        shadowOf(Looper.getMainLooper()).idle();
        TextView chrome = findText(activity.getWindow().getDecorView(), app.getString(R.string.history_chrome));
        ((View) chrome.getParent()).performClick();
        // The tap went to the label's parent row view, and the intent it started targets the
        // browser package with its history page as data.
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", history.getPackage());
        assertEquals("https://history.google.com", history.getDataString());
    }

    @Test
    public void privacyAsksForTheCallLogAndHintsUntilGranted() throws Exception {
        // Without the grant the screen asks for READ_CALL_LOG as it starts, then shows the
        // permission_required hint.
        final PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_CALL_LOG));
        await(() -> findText(activity.getWindow().getDecorView(), app.getString(R.string.permission_required)) != null);
    }

    @Test
    public void savedWifiRemovesAConfiguredNetwork() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration stores the SSID in double quotes; the row shows it without them.
        home.SSID = "\"Home\"";
        // WPA_PSK key management maps to the wifi_security_wpa_psk label on the row's second line.
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifi.addNetwork(home);

        final SavedWifiActivity activity = Robolectric.buildActivity(SavedWifiActivity.class).setup().get();
        await(() -> ((RecyclerView) activity.findViewById(android.R.id.list)).getAdapter() != null);
        RecyclerView.ViewHolder first = row(activity, android.R.id.list, 0);
        assertEquals("Home", ((TextView) first.itemView.findViewById(R.id.list_item_primary_wifi)).getText().toString());
        assertEquals(app.getString(R.string.wifi_security_wpa_psk),
                ((TextView) first.itemView.findViewById(R.id.list_item_secondary_wifi)).getText().toString());

        // The row's button asks for confirmation; after OK the network is gone from WifiManager
        // and the row from the list.
        first.itemView.findViewById(R.id.list_item_wifi_btn).performClick();
        clickPositive();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(android.R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void adwareScansTheInstalledAppsAndDetailOffersUninstall() throws Exception {
        // One activity is in the app's own package and one comes from a foreign package.
        install("com.example.game", 0, "com.example.game.Main", "com.ads.sdk.AdActivity");
        final AdWareActivity activity = Robolectric.buildActivity(AdWareActivity.class).setup().get();
        // the cleaner database ships without rule rows, so no app is flagged
        await(() -> ((RecyclerView) activity.findViewById(android.R.id.list)).getAdapter() != null);
        assertEquals(0, ((RecyclerView) activity.findViewById(android.R.id.list)).getAdapter().getItemCount());
        // An empty result keeps the screen open.
        assertFalse(activity.isFinishing());
        // a newly installed app is scanned alike; nothing flagged posts no notification
        final Service scan = Robolectric.buildService(InstalledAppAdsService.class, new Intent(app, InstalledAppAdsService.class)
                .putExtra("PACKAGE_NAME", "com.example.game")).create().startCommand(0, 1).get();
        // The per-install scan handles the PACKAGE_NAME extra and ends by stopping itself.
        await(() -> shadowOf(scan).isStoppedBySelf());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        Intent intent = new Intent(app, AdWareDetailActivity.class)
                .putExtra("EXTRA_KEY_PACKAGE_ID", "com.example.game")
                .putExtra("EXTRA_KEY_ADWARE", new ArrayList<>(Arrays.asList("AdNet A", "AdNet B")));
        final AdWareDetailActivity detail = Robolectric.buildActivity(AdWareDetailActivity.class, intent).setup().get();
        assertNotNull(findText(detail.getWindow().getDecorView(), "com.example.game"));
        // The row at position 7 of the detail list holds the ad networks joined by newlines, in
        // the order given.
        assertEquals("AdNet A\nAdNet B", ((TextView) row(detail, android.R.id.list, 7).itemView
                .findViewById(R.id.list_item_secondary_spec)).getText().toString());
        detail.findViewById(R.id.uninstall_fab).performClick();
        Intent uninstall = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The package is removed before the uninstall result arrives, so the screen finds it gone,
        // returns RESULT_OK and finishes.
        shadowOf(app.getPackageManager()).removePackage("com.example.game");
        shadowOf(detail).receiveResult(uninstall, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void componentFilterNamesForeignActivitiesByTheirAliasOnce() throws Exception {
        install("com.example.game", 0, "com.example.game.Main", "com.ads.one.Banner", "com.ads.one.Video",
                "com.ads.two.Full", "com.unknown.Thing");
        // findAlias answers One or Two for the two foreign prefixes, Own for the app's own classes
        // and null for anything else.
        CleanerDatabase aliases = new CleanerDatabase(app) {
            @Override
            public String findAlias(String name) {
                return name.startsWith("com.ads.one") ? "One" : name.startsWith("com.ads.two") ? "Two"
                        : name.startsWith("com.example.game") ? "Own" : null;
            }
        };
        PackageInfo info = app.getPackageManager().getPackageInfo("com.example.game", PackageManager.GET_ACTIVITIES);
        // The two com.ads.one activities give One only once and com.ads.two gives Two. The app's
        // own activity and the alias-less com.unknown.Thing add nothing, and the order follows the
        // activity array.
        assertEquals(Arrays.asList("One", "Two"), ComponentFilter.listComponentNames(aliases, info));
        // the shipped database holds no rows, so nothing is found there
        assertTrue(ComponentFilter.listComponentNames(new CleanerDatabase(app), info).isEmpty());
        // With no activities at all the result is empty instead of a failure.
        info.activities = null;
        assertTrue(ComponentFilter.listComponentNames(aliases, info).isEmpty());
    }

    @Test
    public void cacheCleanServiceReportsBackToTheHibernationFlow() throws Exception {
        // Registers a settings activity that answers ACTION_APPLICATION_DETAILS_SETTINGS for
        // package data, so detail intents sent during the flow resolve.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter details = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, details);

        // Records each local broadcast action in arrival order, so the whole sequence can be
        // compared exactly.
        final ArrayList<String> reports = new ArrayList<>();
        IntentFilter filter = new IntentFilter("ACTION_CLEANED_FINISHED");
        filter.addAction("ACTION_CLEAN_LEAVE_SETTINGS");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getAction());
            }
        }, filter);

        CacheCleanService service = Robolectric.buildService(CacheCleanService.class).create().get();
        // onServiceConnected is called directly, since no accessibility binding takes place here.
        service.onServiceConnected();
        // The type extra picks which flow the service follows; idling delivers this local
        // broadcast before any event is sent.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("ACTION_ACCESSIBILITY_TYPE").putExtra("EXTRA_ACCESSIBILITY_TYPE", 1));
        shadowOf(Looper.getMainLooper()).idle();

        // a settings window without a storage entry ends the clear-cache flow
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        // A sealed node with no children gives the service a settings window with nothing in it to
        // find.
        window.setSealed(true);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.settings");
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(window);
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ACTION_CLEANED_FINISHED"), reports);

        // leaving the settings app during a force stop is reported too
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("ACTION_ACCESSIBILITY_TYPE").putExtra("EXTRA_ACCESSIBILITY_TYPE", 2));
        shadowOf(Looper.getMainLooper()).idle();
        // The same event now comes from a package other than settings while type 2 is set.
        event.setPackageName("com.example.other");
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        // Each report is appended, so the earlier finish report is still first.
        assertEquals(Arrays.asList("ACTION_CLEANED_FINISHED", "ACTION_CLEAN_LEAVE_SETTINGS"), reports);
    }

    /**
     * Passing means both calls returned without throwing; there is nothing else to check.
     */
    @Test
    public void messageCleanWithoutAMessageProviderDeletesNothing() {
        // no provider answers content://sms or content://mms here, so their queries give no cursor
        SmsCleaner.deleteSms(app, 2);
        SmsCleaner.deleteMms(app, 2);
    }

    @Test
    public void adwareScansOfTwoInstallsStopTheServiceWithTheLatestStart() throws Exception {
        install("com.example.one", 0, "com.example.one.Main");
        install("com.example.two", 0, "com.example.two.Main");
        // The first start uses startId 1 for one app; the same service instance then gets a second
        // start, with startId 2, for the other.
        final ServiceController<InstalledAppAdsService> scans = Robolectric.buildService(InstalledAppAdsService.class,
                new Intent(app, InstalledAppAdsService.class).putExtra("PACKAGE_NAME", "com.example.one")).create().startCommand(0, 1);
        scans.withIntent(new Intent(app, InstalledAppAdsService.class).putExtra("PACKAGE_NAME", "com.example.two")).startCommand(0, 2);
        // The service must stop with the latest startId; by the platform's stopSelf rules, the
        // first scan finishing cannot end the service while the second start is still pending.
        await(() -> shadowOf(scans.get()).getStopSelfId() == 2);
    }

    @Test
    public void tapsOnRowsBeingRemovedAreIgnored() throws Exception {
        // in each list a row is held, its item removed, and the held row tapped before the next layout
        install("com.example.cached", 3 << 20);
        final DeepCacheActivity deep = Robolectric.buildActivity(DeepCacheActivity.class, new Intent(app, DeepCacheActivity.class)
                .putExtra("SCANNED_DEEP_CACHE_PACKAGES", new String[]{"com.example.cached"})
                .putExtra("SCANNED_DEEP_CACHE_NAMES", new String[]{"Cached"})
                .putExtra("SCANNED_DEEP_CACHE_SIZES", new String[]{"" + (3 << 20)})).setup().get();
        await(() -> ((RecyclerView) deep.findViewById(android.R.id.list)).getAdapter() != null);
        // The row view is held before its item goes, so the click below lands on a view whose item
        // no longer exists.
        View cached = row(deep, android.R.id.list, 0).itemView;
        ((DeepCacheAdapter) ((RecyclerView) deep.findViewById(android.R.id.list)).getAdapter()).removeItemByPackage("com.example.cached");
        cached.performClick();
        // The tap on the removed deep-cache row starts no settings screen.
        assertNull(shadowOf(deep).getNextStartedActivity());

        File big = sparse(storageRoot(), "a.mkv", 11 << 20);
        final LargeFileActivity large = Robolectric.buildActivity(LargeFileActivity.class, new Intent(app, LargeFileActivity.class)
                .putExtra("SCANNED_LARGE_FILES_PATHS", new String[]{big.getAbsolutePath()})).setup().get();
        await(() -> ((RecyclerView) large.findViewById(android.R.id.list)).getAdapter() != null);
        View file = row(large, android.R.id.list, 0).itemView;
        SparseArray<String> deleted = new SparseArray<>();
        // removeCheckedItems takes positions mapped to paths; position 0 is the only row.
        deleted.put(0, big.getAbsolutePath());
        ((LargeFileAdapter) ((RecyclerView) large.findViewById(android.R.id.list)).getAdapter()).removeCheckedItems(deleted);
        // The long press on the stale row still reports that it was handled, and it does not
        // throw.
        assertTrue(file.performLongClick());

        final AdWareActivity ads = Robolectric.buildActivity(AdWareActivity.class).setup().get();
        final RecyclerView adList = ads.findViewById(android.R.id.list);
        await(() -> adList.getAdapter() != null);
        StringListItem flagged = new StringListItem();
        flagged.setPackageName("com.example.game");
        flagged.setItems(new ArrayList<>(Arrays.asList("AdNet A")));
        // A fresh adapter with one flagged app replaces the empty scanned list, so there is a row
        // to remove.
        AdWareAdapter adware = new AdWareAdapter(ads, new ArrayList<>(Arrays.asList(flagged)));
        adList.setAdapter(adware);
        View game = row(ads, android.R.id.list, 0).itemView;
        adware.removeItem(0);
        game.performClick();
        // The removed adware row starts no detail screen.
        assertNull(shadowOf(ads).getNextStartedActivity());

        // a second tap on a saved network's button while its row goes asks nothing more
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        wifi.addNetwork(home);
        final SavedWifiActivity saved = Robolectric.buildActivity(SavedWifiActivity.class).setup().get();
        await(() -> ((RecyclerView) saved.findViewById(android.R.id.list)).getAdapter() != null);
        View remove = row(saved, android.R.id.list, 0).itemView.findViewById(R.id.list_item_wifi_btn);
        remove.performClick();
        clickPositive();
        // The second tap comes after OK, while the row is going away, and the dialog that was just
        // closed is not shown again.
        remove.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs the async work queued so far, at a point the test chooses. */
    private static void runQueued(ArrayList<Runnable> background) {
        // Iterates over a copy, so work that queues more tasks while running does not disturb the
        // loop; those new tasks wait for a later call. The list is never cleared, so calling this
        // twice would rerun everything.
        for (Runnable work : new ArrayList<>(background)) {
            work.run();
        }
    }

    @Test
    public void adwareDetailWithoutNetworksClosesWithoutCrashing() throws Exception {
        // No EXTRA_KEY_ADWARE is given, so the detail has no networks to show.
        install("com.example.game", 0);
        AdWareDetailActivity detail = Robolectric.buildActivity(AdWareDetailActivity.class,
                new Intent(app, AdWareDetailActivity.class).putExtra("EXTRA_KEY_PACKAGE_ID", "com.example.game")).setup().get();
        // the size query would report on a worker thread
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of a 10 ms sleep followed by a main-looper idle give a result from a
            // worker thread about half a second to be posted and handled.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The screen finishes instead of throwing.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void adwareScanCopesWithAnAppRemovedBeforeItRuns() throws Exception {
        install("com.example.game", 0);
        ArrayList<Runnable> background = new ArrayList<>();
        // Async tasks are queued into the list instead of running, so the package can be removed
        // after the screen starts but before its scan runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        AdWareActivity activity = Robolectric.buildActivity(AdWareActivity.class).setup().get();
        shadowOf(app.getPackageManager()).removePackage("com.example.game");
        runQueued(background);
        shadowOf(Looper.getMainLooper()).idle();
        // The scan of the removed app flags nothing, so the list is empty.
        assertEquals(0, ((RecyclerView) activity.findViewById(android.R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void privacyLeftBeforeItsRowsAreShownClosesWithoutCrashing() throws Exception {
        ArrayList<Runnable> background = new ArrayList<>();
        // Queues the async work the same way, so the test chooses when it runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<PrivacyActivity> screen = Robolectric.buildActivity(PrivacyActivity.class).setup();
        // the rows are counted and published, and the user leaves before the screen takes them
        runQueued(background);
        // The screen is destroyed after the work has run but before the main looper delivers its
        // result.
        screen.pause().stop().destroy();
        // Idling now hands the result to a destroyed screen, and the test passes as long as that
        // does not throw.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
