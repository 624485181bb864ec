/*
 * Drives the junk-cleaning feature end to end under Robolectric, using files made under
 * storageRoot and packages registered in the shadow package manager. The screen tests create
 * TrashAnalysingService by hand and route the activity's bind to it. They wait for the scan
 * summary, act on the adapter's rows, then follow the chain of started services and activities
 * from the clean button to the result screen. The scanner tests call JunkScanner and CacheScanner
 * directly and record what those scanners deliver through Groups. The state shared between tests
 * is the analysis controller and the static TrashCleanService.pendingPaths, and tearDown resets
 * both.
 */
package com.gn.codebase.trashcleaner;

import static com.gn.codebase.trashcleaner.TrashTestHost.await;
import static com.gn.codebase.trashcleaner.TrashTestHost.file;
import static com.gn.codebase.trashcleaner.TrashTestHost.findText;
import static com.gn.codebase.trashcleaner.TrashTestHost.folder;
import static com.gn.codebase.trashcleaner.TrashTestHost.rowStartingWith;
import static com.gn.codebase.trashcleaner.TrashTestHost.sparse;
import static com.gn.codebase.trashcleaner.TrashTestHost.storageRoot;
import static com.gn.codebase.trashcleaner.TrashTestHost.whiteList;
import static com.gn.codebase.trashcleaner.TrashTestHost.whiteListUri;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.trashcleaner.activity.CleanTrashActivity;
import com.gn.codebase.trashcleaner.activity.LargeFileActivity;
import com.gn.codebase.trashcleaner.adapter.TrashCleanerAdapter;
import com.gn.codebase.trashcleaner.scan.CacheScanner;
import com.gn.codebase.trashcleaner.scan.JunkScanner;
import com.gn.codebase.trashcleaner.service.AnalysisListener;
import com.gn.codebase.trashcleaner.service.TrashAnalysingService;
import com.gn.codebase.trashcleaner.service.TrashCleanService;
import com.gn.codebase.trashcleaner.activity.TrashDetailActivity;
import com.gn.codebase.trashcleaner.whitelist.model.AppCacheItem;
import com.gn.codebase.trashcleaner.whitelist.model.AppCacheItem2;
import com.gn.codebase.trashcleaner.whitelist.model.BigFileItem;
import com.gn.codebase.trashcleaner.whitelist.model.CleanItem;
import com.gn.codebase.trashcleaner.whitelist.model.EmptyFolderItem;
import com.gn.codebase.trashcleaner.whitelist.model.LostDirItem;
import com.gn.codebase.trashcleaner.whitelist.model.ResidualItem;
import com.gn.codebase.trashcleaner.whitelist.model.TempFileItem;
import com.gn.codebase.trashcleaner.whitelist.model.ThumbnailItem;
import com.gn.codebase.trashcleaner.whitelist.model.TrashEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startJunkScreen, so it stays null in the scanner-only tests; tearDown checks for
     * null for that reason.
     */
    private ServiceController<TrashAnalysingService> analysis;

    @After
    public void tearDown() {
        // the system ends the service the screen bound, which stops its scanners
        if (analysis != null) {
            analysis.destroy();
        }
        // pendingPaths is static, so a value left by one test would carry into the next and break
        // the null checks in the clean tests.
        TrashCleanService.pendingPaths = null;
    }

    /**
     * Registers an installed package together with a PackageStats whose cacheSize is what the
     * cache scan reads; a size of 0 gives an installed app with no cache worth listing.
     */
    private void install(String packageName, long cacheSize) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(packageName);
        stats.cacheSize = cacheSize;
        shadowOf(app.getPackageManager()).addPackage(info, stats);
    }

    /** Binds TrashAnalysingService the way the system would and starts the junk screen. */
    private ActivityController<TrashDetailActivity> startJunkScreen() throws Exception {
        analysis = Robolectric.buildService(TrashAnalysingService.class).create();
        // Without this mapping the activity's bindService would not reach the service created
        // above; with it the screen talks to the same instance that tearDown destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrashAnalysingService.class), analysis.get().onBind(null));
        final ActivityController<TrashDetailActivity> screen = Robolectric.buildActivity(TrashDetailActivity.class).setup();
        // Formatting total_potential_clean with an empty argument and trimming leaves only its
        // fixed wording, so the wait matches the finished summary whatever total it shows.
        await(() -> ((TextView) screen.get().findViewById(R.id.trash_progress)).getText().toString()
                .endsWith(app.getString(R.string.total_potential_clean, "").trim()));
        return screen;
    }

    private static TrashCleanerAdapter adapterOf(TrashDetailActivity activity) {
        return (TrashCleanerAdapter) ((RecyclerView) activity.findViewById(R.id.trash_list)).getAdapter();
    }

    @Test
    public void scanShowsTheJunkAndCleanDeletesTheCheckedPaths() throws Exception {
        File root = storageRoot();
        File temp = file(root, "crash.log", 2048);
        File unchecked = file(root, "debug.log", 1024);
        // The Android/data folders of packages that are not installed count as residual junk, and
        // LOST.DIR joins the same group.
        File residual = file(root, "Android/data/com.gone.app/files/a.bin", 4096);
        File kept = file(root, "Android/data/com.gone.other/files/b.bin", 100);
        File lost = file(root, "LOST.DIR/0001", 512);
        File empty = folder(root, "EmptyOne");
        // A 10 MiB file for the large-file group; it is never selected for cleaning, so it must
        // survive the clean.
        File big = sparse(root, "Movies/film.mkv", 10 * 1024 * 1024);
        install("com.example.cached", 2 * 1024 * 1024);

        TrashDetailActivity activity = startJunkScreen().get();
        TrashCleanerAdapter adapter = adapterOf(activity);
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        assertEquals(android.view.View.VISIBLE, fab.getVisibility());
        // residual, temp and empty-folder groups start checked; the 2 MiB app cache is deep cache
        long[] sizes = adapter.getGroupSizes();
        // Group 1 sums both residual package folders and LOST.DIR: 4096 + 100 + 512 = 4708.
        assertEquals(4096 + 100 + 512, sizes[1]);
        // Group 3 holds both temp files: 2048 + 1024 = 3072.
        assertEquals(2048 + 1024, sizes[3]);
        assertTrue(sizes[4] > 0);
        // the deep-cache group counts the last (here the only) app measured
        assertNotNull(findText(rowStartingWith(activity, R.id.trash_list, app.getString(R.string.group_deep_cache)),
                FileSizeFormatter.formatBytes(2 * 1024 * 1024)));

        // the user unchecks one temp file and white-lists one residual folder by a long press
        rowStartingWith(activity, R.id.trash_list, app.getString(R.string.group_temp)).performClick();
        // The first click on a group header expands it so its child rows exist; this second click,
        // on debug.log, unchecks that one file.
        rowStartingWith(activity, R.id.trash_list, "debug.log").performClick();
        rowStartingWith(activity, R.id.trash_list, app.getString(R.string.group_residual_junk)).performClick();
        // A long press on a residual row opens the white-list dialog that the next line confirms.
        rowStartingWith(activity, R.id.trash_list, "com.gone.other").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirm before the sizes are read again.
        shadowOf(Looper.getMainLooper()).idle();
        // White-listing drops that folder's 100 bytes, 4708 - 100 = 4608, and unchecking debug.log
        // takes 1024 from 3072, leaving 2048.
        assertEquals(4096 + 512, adapter.getGroupSizes()[1]);
        assertEquals(2048, adapter.getGroupSizes()[3]);
        // The white-list row is stored with trash_group 1, the same index the residual group has
        // in getGroupSizes.
        Cursor listed = app.getContentResolver().query(whiteListUri(), null, "package=? AND trash_group=1",
                new String[]{"com.gone.other"}, null);
        assertEquals(1, listed.getCount());
        listed.close();

        // Deep cache and large files are held apart from the checked groups, for their own
        // screens.
        assertEquals(1, adapter.getDeepCacheItems().size());
        assertEquals(1, adapter.getLargeFiles().size());

        // the large-file header opens LargeFileActivity with the scanned paths
        rowStartingWith(activity, R.id.trash_list, app.getString(R.string.group_big_file)).performClick();
        // A tap on the large-file header starts another screen instead of expanding the group.
        Intent largeFiles = shadowOf(activity).getNextStartedActivity();
        assertEquals(LargeFileActivity.class.getName(), largeFiles.getComponent().getClassName());
        assertArrayEquals(new String[]{big.getAbsolutePath()}, largeFiles.getStringArrayExtra("SCANNED_LARGE_FILES_PATHS"));

        fab.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The analysis service start comes first in the activity's queue of started services, so
        // it is taken off before the clean intent is read.
        assertEquals(TrashAnalysingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Intent clean = shadowOf(activity).getNextStartedService();
        assertEquals(TrashCleanService.class.getName(), clean.getComponent().getClassName());
        // The clean service is built from the recorded intent and given one start with startId 1.
        ServiceController<TrashCleanService> cleaner = Robolectric.buildService(TrashCleanService.class, clean).create().startCommand(0, 1);
        // Cleaning a residual entry removes the package folder two levels above a.bin, and
        // LOST.DIR goes as a whole; the wait also needs the service to stop itself once done.
        await(() -> !temp.exists() && !residual.getParentFile().getParentFile().exists() && !lost.getParentFile().exists()
                && !empty.exists() && shadowOf(cleaner.get()).isStoppedBySelf());
        // The unchecked file, the white-listed folder and the large file all survive the clean.
        assertTrue(big.exists() && unchecked.exists() && kept.exists());
        cleaner.destroy();
        // Once the service is destroyed, the static hand-off of paths is empty again.
        assertNull(TrashCleanService.pendingPaths);

        // Advancing the main looper by two seconds is what lets the result screen start here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(CleanTrashActivity.class.getName(), result.getComponent().getClassName());
        long[] amounts = result.getLongArrayExtra("EXTRA_KEY_TRASH_AMOUNT");
        // The amounts passed on are the sizes after unchecking and white-listing, 4608 and 2048,
        // not the scanned totals of 4708 and 3072.
        assertEquals(4096 + 512, amounts[1]);
        assertEquals(2048, amounts[3]);
        assertTrue(activity.isFinishing());

        // the result screen gets the amounts and, once its animation ends, overlays the promotion
        CleanTrashActivity done = Robolectric.buildActivity(CleanTrashActivity.class, result).setup().get();
        assertArrayEquals(amounts, done.getSupportFragmentManager().findFragmentByTag("FRAGMENT_CLEAN_MEMORY")
                .getArguments().getLongArray("EXTRA_KEY_TRASH_AMOUNT"));
        assertNotNull(done.findViewById(R.id.clean_result));
        // Five seconds of looper time let the result animation end, so the promotion fragment gets
        // added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(done.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROMOTION"));
    }

    @Test
    public void cleanWithNothingCheckedStartsNothing() throws Exception {
        File root = storageRoot();
        file(root, "crash.log", 2048);
        TrashDetailActivity activity = startJunkScreen().get();
        TrashCleanerAdapter adapter = adapterOf(activity);
        // Unchecks every row of view type 2 straight through the adapter, which leaves nothing
        // selected before the clean button is pressed.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 2) {
                adapter.setItemChecked(i, false);
            }
        }
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing selected the screen shows the no_trash_selected text instead of a confirm
        // dialog.
        assertNotNull(findText(activity.getWindow().getDecorView(), app.getString(R.string.no_trash_selected)));
        // Only the analysis start is recorded, and the next poll returns null, so no clean service
        // was started and pendingPaths stays unset.
        assertEquals(TrashAnalysingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(TrashCleanService.pendingPaths);
    }

    /** Collects each group the scanners deliver. */
    private static class Groups implements AnalysisListener {
        /**
         * Keyed by label in arrival order; a second delivery under the same label would replace
         * the first list. onPackageScanned stays empty because these tests read only the final
         * lists.
         */
        final Map<String, ArrayList<CleanItem>> found = new LinkedHashMap<>();

        @Override
        public void onFilesFound(String label, ArrayList<CleanItem> items) {
            found.put(label, items);
        }

        @Override
        public void onPackageScanned(String group, String size, String path) {
        }
    }

    @Test
    public void junkScannerGroupsEntriesAndSkipsWhiteListedOnes() throws Exception {
        File root = storageRoot();
        // Installed with no cache, so its Android/data folder is not residual; only its cache
        // subfolder is reported, as external cache.
        install("com.example.installed", 0);
        File cache = file(root, "Android/data/com.example.installed/cache/c.bin", 100);
        // A file outside cache in an installed app's folder is reported in no group.
        file(root, "Android/data/com.example.installed/files/keep.bin", 100);
        File residual = folder(root, "Android/data/com.gone.app");
        file(root, "Android/data/com.gone.app/x", 10);
        // com.kept.app has no installed package and would count as residual, but it is
        // white-listed under group 1 below.
        file(root, "Android/data/com.kept.app/x", 10);
        File lost = file(root, "LOST.DIR/0001", 20).getParentFile();
        // A YouMiCache folder is reported as ad junk under the name asserted below.
        File ad = file(root, "YouMiCache/ad.dat", 40).getParentFile();
        File thumbs = file(root, "DCIM/.thumbnails/t.jpg", 60).getParentFile();
        File temp = file(root, "crash.log", 30);
        // keep.tmp would be a temp file, but it is white-listed under group 3.
        File keptTemp = file(root, "keep.tmp", 30);
        File empty = folder(root, "EmptyOne");
        File big = sparse(root, "Movies/film.mkv", 10 * 1024 * 1024);
        // One byte under 10 MiB keeps clip.mp4 out of the large-file group, while film.mkv at
        // exactly 10 MiB is in it.
        sparse(root, "Movies/clip.mp4", 10 * 1024 * 1024 - 1);
        whiteList("keep.tmp", keptTemp.getAbsolutePath(), 3);
        whiteList("com.kept.app", "com.kept.app", 1);

        final Groups groups = new Groups();
        new JunkScanner(app).scan(groups);
        // The asserts below read six of the seven groups JunkScanner delivers.
        await(() -> groups.found.size() == 7);

        ArrayList<CleanItem> external = groups.found.get(app.getString(R.string.group_external_cache));
        assertEquals(1, external.size());
        assertEquals(Arrays.asList(cache.getParent()), ((AppCacheItem) external.get(0)).paths);

        ArrayList<CleanItem> residuals = groups.found.get(app.getString(R.string.group_residual_junk));
        assertEquals(2, residuals.size());
        // LOST.DIR comes before the residual package entry in this group.
        assertEquals(lost.getAbsolutePath(), ((LostDirItem) residuals.get(0)).path);
        assertEquals("com.gone.app", ((ResidualItem) residuals.get(1)).packageName);
        assertEquals(Arrays.asList(residual.getAbsolutePath()), ((ResidualItem) residuals.get(1)).paths);

        ArrayList<CleanItem> ads = groups.found.get(app.getString(R.string.group_ad_junk));
        assertEquals("YouMi", ads.get(0).name);
        assertEquals(Arrays.asList(ad.getAbsolutePath()), ((TrashEntry) ads.get(0)).paths);

        ArrayList<CleanItem> temps = groups.found.get(app.getString(R.string.group_temp));
        assertEquals(2, temps.size());
        // The thumbnail folder is listed ahead of the temp file.
        assertEquals(thumbs.getAbsolutePath(), ((ThumbnailItem) temps.get(0)).path);
        assertEquals(temp.getAbsolutePath(), ((TempFileItem) temps.get(1)).path);

        ArrayList<CleanItem> empties = groups.found.get(app.getString(R.string.group_empty_folder));
        assertEquals(empty.getAbsolutePath(), ((EmptyFolderItem) empties.get(0)).path);
        // EmptyOne is the only folder created without files, so it is the only empty-folder entry.
        assertEquals(1, empties.size());

        ArrayList<CleanItem> bigFiles = groups.found.get(app.getString(R.string.group_big_file));
        assertEquals(1, bigFiles.size());
        assertEquals(big.getAbsolutePath(), ((BigFileItem) bigFiles.get(0)).path);
    }

    /**
     * Uses a fresh CacheScanner and Groups on each call, waits for the internal-cache group and
     * returns its items, which is an empty list when no app qualifies.
     */
    private ArrayList<CleanItem> scanCaches() throws Exception {
        final Groups groups = new Groups();
        new CacheScanner(app).start(groups);
        final String group = app.getString(R.string.group_internal_cache);
        await(() -> groups.found.containsKey(group));
        return groups.found.get(group);
    }

    @Test
    public void cacheScannerListsCachesAboveTheThresholdAndCompletes() throws Exception {
        // with only the app itself installed the scan still completes
        assertTrue(scanCaches().isEmpty());
        // 100 KiB is listed and 24 KiB is not. The com.google.android.youtube package is left out
        // despite its 150 KiB, and a package added with no stats must not stop the scan from
        // completing.
        install("com.example.big", 100 * 1024);
        install("com.example.small", 24 * 1024);
        install("com.google.android.youtube", 150 * 1024);
        shadowOf(app.getPackageManager()).addPackage("com.example.nostats");
        ArrayList<CleanItem> items = scanCaches();
        assertEquals(1, items.size());
        assertEquals("com.example.big", ((AppCacheItem2) items.get(0)).packageName);
        // 100 * 1024 = 102400 bytes, the cacheSize given to install.
        assertEquals(100 * 1024, items.get(0).size);
    }

    @Test
    public void cacheScansStartedTogetherEachReportToTheirOwnListener() throws Exception {
        // Two scanners run at the same time, and each must deliver the one big cache to its own
        // listener, with no results crossed or dropped.
        install("com.example.big", 100 * 1024);
        final Groups first = new Groups();
        final Groups second = new Groups();
        new CacheScanner(app).start(first);
        new CacheScanner(app).start(second);
        final String group = app.getString(R.string.group_internal_cache);
        await(() -> first.found.containsKey(group) && second.found.containsKey(group));
        assertEquals(1, first.found.get(group).size());
        assertEquals(1, second.found.get(group).size());
    }

    @Test
    public void whiteListingAnUncheckedItemKeepsTheSelectedTotal() throws Exception {
        File root = storageRoot();
        file(root, "crash.log", 2048);
        file(root, "debug.log", 1024);
        TrashDetailActivity activity = startJunkScreen().get();
        TrashCleanerAdapter adapter = adapterOf(activity);
        rowStartingWith(activity, R.id.trash_list, app.getString(R.string.group_temp)).performClick();
        // debug.log is unchecked first and only then white-listed by the long press.
        rowStartingWith(activity, R.id.trash_list, "debug.log").performClick();
        rowStartingWith(activity, R.id.trash_list, "debug.log").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If white-listing subtracted the already-unchecked 1024 bytes a second time, the temp
        // total would read 1024 instead of 2048.
        assertEquals(2048, adapter.getGroupSizes()[3]);
    }
}
