/*
 * Checks, under Robolectric, the behaviour the browser's jobs depend on: adapter ordering and
 * filtering, the background folder listing with and without hidden entries, the copy and move
 * service answering name clashes, the content provider's shortcut and history tables, and the
 * operation bar. Each test gets a fresh temporary folder, which is handed to
 * DroidFilesTestSupport.start to get the application. Copy and move tests go through select, which
 * fills the shared SelectionStore singleton, and then process, which starts FileProcessService and
 * replies to each clash by broadcasting an answer until a result arrives. Asynchronous work is
 * waited on with await and idle from the support class.
 */
package com.gn.codebase.droidfiles;

import static com.gn.codebase.droidfiles.DroidFilesTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.util.SparseArray;

import com.gn.codebase.droidfiles.activity.FileActivity;
import com.gn.codebase.droidfiles.activity.MainActivity;
import com.gn.codebase.droidfiles.adapter.FileListAdapter;
import com.gn.codebase.droidfiles.adapter.SearchResultAdapter;
import com.gn.codebase.droidfiles.data.FileItem;
import com.gn.codebase.droidfiles.helper.FileListLoader;
import com.gn.codebase.droidfiles.helper.SelectionStore;
import com.gn.codebase.droidfiles.operation.ProgressListener;
import com.gn.codebase.droidfiles.service.FileProcessService;
import com.gn.codebase.droidfiles.view.FileProcessView;
import com.gn.codebase.settings.AppSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on: sorting, hidden files, copy and move with each clash answer, the provider. */
@RunWith(RobolectricTestRunner.class)
public class DroidFilesRulesTest {
    /**
     * Each test gets its own directory, deleted afterwards, so files made by one test never appear
     * in another test's listing.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Application returned by start; used to broadcast clash answers and to reach the content
     * resolver and notification manager.
     */
    private Application app;
    /**
     * The "sdcard" folder inside the temporary directory; every source and target tree is built
     * under it.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        // The folder is created first so that start receives an existing directory.
        root = temp.newFolder("sdcard");
        app = DroidFilesTestSupport.start(root);
    }

    /**
     * Builds a FileItem without touching disk, so sort and filter tests need no files. Paths are
     * "/x/" plus the name, so they stay unique as long as names do; item("b.txt", false, 5, 1) is
     * a 5-byte file modified at time 1.
     */
    private static FileItem item(String name, boolean folder, long size, long modified) {
        FileItem item = new FileItem();
        item.name = name;
        item.path = "/x/" + name;
        item.directory = folder;
        item.size = size;
        item.lastModified = modified;
        return item;
    }

    /**
     * Sorts the adapter in place and reads names back by position. Items that tie under a key may
     * keep whatever order the previous sort left, which is why the size checks below look at only
     * part of the list.
     */
    private static List<String> order(FileListAdapter adapter, int sort, boolean up) {
        adapter.sort(sort, up);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).name);
        return names;
    }

    @Test
    public void sortsByNameTypeSizeAndDateBothWays() {
        FileListAdapter adapter = new FileListAdapter(Robolectric.buildActivity(Activity.class).get(), null);
        adapter.addItems(new ArrayList<>(Arrays.asList(item("b.txt", false, 5, 1), item("Zed", true, 0, 4),
                item("A.pdf", false, 50, 2), item("abc", true, 0, 3))));
        // The sort dialog's codes: 0 name (folders first), 1 type, 2 size, 3 date.
        assertEquals(Arrays.asList("abc", "Zed", "A.pdf", "b.txt"), order(adapter, 0, true));
        // Descending by name still keeps folders ahead of files; only the order inside each group
        // flips. The comparison ignores case, since abc comes before Zed.
        assertEquals(Arrays.asList("Zed", "abc", "b.txt", "A.pdf"), order(adapter, 0, false));
        // Type order puts these files before the folders, and the descending result on the next
        // line is the exact reverse of this one.
        assertEquals(Arrays.asList("A.pdf", "b.txt", "abc", "Zed"), order(adapter, 1, true));
        assertEquals(Arrays.asList("abc", "Zed", "A.pdf", "b.txt"), order(adapter, 1, false));
        // Both folders are 0 bytes, so their relative order is left unchecked. Only the files are
        // compared: 5 before 50 at positions 2 and 3 when ascending, and 50 before 5 at positions
        // 0 and 1 when descending.
        assertEquals(Arrays.asList("b.txt", "A.pdf"), order(adapter, 2, true).subList(2, 4));
        assertEquals(Arrays.asList("A.pdf", "b.txt"), order(adapter, 2, false).subList(0, 2));
        // Date order follows lastModified alone (1, 2, 3, 4), with folders and files mixed.
        assertEquals(Arrays.asList("b.txt", "A.pdf", "abc", "Zed"), order(adapter, 3, true));
        assertEquals(Arrays.asList("Zed", "abc", "A.pdf", "b.txt"), order(adapter, 3, false));
    }

    @Test
    public void sizeSortOrdersEqualSizesByNameTheSameWay() {
        FileListAdapter adapter = new FileListAdapter(Robolectric.buildActivity(Activity.class).get(), null);
        adapter.addItems(new ArrayList<>(Arrays.asList(item("b.txt", false, 5, 1), item("c.txt", false, 9, 2),
                item("A.pdf", false, 5, 3))));
        // b.txt and A.pdf tie at 5 bytes and are ordered by name. Descending reverses the whole
        // list, the tie-break included, giving c.txt, b.txt, A.pdf.
        assertEquals(Arrays.asList("A.pdf", "b.txt", "c.txt"), order(adapter, 2, true));
        assertEquals(Arrays.asList("c.txt", "b.txt", "A.pdf"), order(adapter, 2, false));
    }

    @Test
    public void browserFilterKeepsARenamedItem() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        FileListAdapter adapter = new FileListAdapter(activity, null);
        adapter.addItems(new ArrayList<>(Arrays.asList(item("a.txt", false, 1, 1), item("b.txt", false, 1, 2))));
        // Filtering runs asynchronously, so the test waits for the count to drop to the single
        // match, b.txt.
        adapter.getFilter().filter("b");
        await(() -> adapter.getItemCount() == 1);
        // An SD card rename replaces the row while the search shows it.
        adapter.replaceItem("/x/c.txt", "/x/b.txt", DocumentFile.fromFile(new File("/x/c.txt")));
        // Clearing the filter restores the full list, and it shows c.txt in place of b.txt. The
        // rename therefore reached the unfiltered list too; the first path passed to replaceItem
        // is the new one.
        adapter.getFilter().filter("");
        await(() -> adapter.getItemCount() == 2);
        assertEquals(Arrays.asList("a.txt", "c.txt"), Arrays.asList(adapter.getItem(0).name, adapter.getItem(1).name));
    }

    @Test
    public void searchResultRowsShowWithoutFilterText() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RecyclerView results = new RecyclerView(activity);
        results.setAdapter(new SearchResultAdapter(activity, new ArrayList<>(Arrays.asList(item("a.txt", false, 1, 1)))));
        // The adapter takes its list directly, so rows show without any filter call; rows renders
        // name, path and size joined by " | ".
        assertEquals(Arrays.asList("a.txt | /x/a.txt | 1 bytes"), rows(results));
    }

    /**
     * Runs FileListLoader on a folder and returns the entry names in delivered order, followed by
     * "folders/files" from onCounts. The counts are read inside onResult, so the expected "1/1"
     * also shows that onCounts arrives before onResult.
     */
    private List<String> list(File folder) throws Exception {
        final List<String> names = new ArrayList<>();
        final int[] counts = new int[2];
        new FileListLoader().load(folder.getPath(), null, new FileListLoader.FileListCallback() {
            public void onStart() {
            }

            public void onCounts(int folders, int files) {
                counts[0] = folders;
                counts[1] = files;
            }

            public void onResult(ArrayList<FileItem> files) {
                for (FileItem f : files) names.add(f.name);
                names.add(counts[0] + "/" + counts[1]);
            }
        });
        // onResult always appends the counts entry, so even an empty folder ends the wait.
        await(() -> !names.isEmpty());
        return names;
    }

    @Test
    public void hiddenFilesFollowTheMainScreenSetting() throws Exception {
        File x = new File(root, "x");
        file(x, ".nomedia", 1);
        file(x, ".cache/a", 1);
        file(x, "b.txt", 1);
        file(x, "Docs/c", 1);
        // Dot-named entries are left out and not counted by default; folders come before files.
        assertEquals(Arrays.asList("Docs", "b.txt", "1/1"), list(x));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Toggling the menu item writes the preference, and the loader's next run honours it
        // without further setup.
        shadowOf(main).clickMenuItem(R.id.menu_show_hidden);
        assertTrue(AppSettings.store.getPreferences().getBoolean("KEY_SHOW_HIDDEN_FILES", false));
        // Hidden entries now appear and are counted, 2 folders and 2 files, and each group stays
        // name-sorted with dot names first.
        assertEquals(Arrays.asList(".cache", "Docs", ".nomedia", "b.txt", "2/2"), list(x));
    }

    @Test
    public void aNewListingReplacesTheOneStillRunning() throws Exception {
        file(root, "x/a.txt", 1);
        file(root, "y/b.txt", 1);
        List<Runnable> scans = new ArrayList<>();
        // Scans are collected instead of run, so both loads are queued before either starts;
        // running them in order afterwards tests that the replaced load's result is dropped.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        final List<String> names = new ArrayList<>();
        FileListLoader.FileListCallback callback = new FileListLoader.FileListCallback() {
            public void onStart() {
            }

            public void onCounts(int folders, int files) {
            }

            public void onResult(ArrayList<FileItem> files) {
                for (FileItem f : files) names.add(f.name);
            }
        };
        FileListLoader loader = new FileListLoader();
        loader.load(new File(root, "x").getPath(), null, callback);
        loader.load(new File(root, "y").getPath(), null, callback);
        for (Runnable scan : scans) scan.run();
        // Drains callbacks posted back to the main looper by the finished scans.
        idle();
        // Only y's entry arrives, even though x's scan ran first.
        assertEquals(Arrays.asList("b.txt"), names);
    }

    /** Stands in for the browser: records the clashes asked about and the result. */
    private static class Listener implements ProgressListener {
        /**
         * Every clash delivered, in order; result stays null until onFinished, and process loops
         * on that.
         */
        final List<FileProcessService.ConflictInfo> asked = new ArrayList<>();
        String result;

        public void onFinished(String result) {
            this.result = result;
        }

        public void onProgress(int count, long bytes) {
        }

        public void onConflict(FileProcessService.ConflictInfo conflict) {
            asked.add(conflict);
        }
    }

    /** Leaves sources picked for copy (1) or move (2), as the drawer does. */
    private static void select(int operation, File... sources) {
        // Keys are the positions 0 to n-1. The store is a single shared instance, so the picked
        // items stay there for the next service or screen to read.
        SparseArray<FileItem> selection = new SparseArray<>();
        for (int i = 0; i < sources.length; i++) selection.put(i, FileItem.fromFile(sources[i]));
        SelectionStore.getInstance().setSelection(selection, operation);
    }

    /** Runs the selected copy or move into target, answering each clash as the dialog does. */
    private Listener process(int operation, File target, String answer, boolean forAll, File... sources) throws Exception {
        select(operation, sources);
        // create() runs onCreate without binding, and the listener is attached directly, as a
        // bound screen would do.
        ServiceController<FileProcessService> controller = Robolectric.buildService(FileProcessService.class).create();
        FileProcessService service = controller.get();
        Listener listener = new Listener();
        service.setListener(listener);
        service.startProcess(FileItem.fromFile(target), target.getName());
        // Counts clashes already answered. seen is an effectively final copy of this counter, made
        // for the lambda. Each wake either sees the result or a clash not yet answered; only the
        // latter triggers a broadcast carrying forAll as ACTION_ALL_THE_SAME.
        int answered = 0;
        while (listener.result == null) {
            final int seen = answered;
            await(() -> listener.result != null || listener.asked.size() > seen);
            if (listener.asked.size() > answered++) app.sendBroadcast(new Intent(answer).putExtra("ACTION_ALL_THE_SAME", forAll));
        }
        // By the time onFinished has delivered a result, the service reports that it is no longer
        // running.
        assertFalse(service.isRunning());
        // The host ends the service once it has stopped itself.
        controller.destroy();
        return listener;
    }

    @Test
    public void copyAnswersEachClash() throws Exception {
        File dst = new File(root, "dst");
        file(dst, "a.txt", 1);
        file(dst, "F/y", 1);
        File a = file(root, "a.txt", 10);
        File b = file(root, "b.txt", 20);
        file(dst, "b.txt", 2);
        File folder = file(root, "F/x", 3).getParentFile();

        // a.txt (10 bytes) clashes with dst/a.txt (1 byte). Skipping still ends with
        // RESULT_SUCCESS and leaves the 1-byte file, and the choice offered for a file clash is
        // replace.
        Listener skip = process(1, dst, "ACTION_SKIP", false, a);
        assertEquals("RESULT_SUCCESS", skip.result);
        assertEquals("ACTION_REPLACE", skip.asked.get(0).action);
        assertEquals(1, new File(dst, "a.txt").length());

        // Stopping ends the job with "Stopped" and leaves the target untouched.
        assertEquals("Stopped", process(1, dst, "ACTION_STOP", false, a).result);
        assertEquals(1, new File(dst, "a.txt").length());

        // One answer for all: the second clash is not asked.
        Listener all = process(1, dst, "ACTION_REPLACE", true, a, b);
        // Both a and b clash, but with forAll set only the first is asked, and REPLACE is applied
        // to both: 10 and 20 bytes.
        assertEquals(1, all.asked.size());
        assertEquals(10, new File(dst, "a.txt").length());
        assertEquals(20, new File(dst, "b.txt").length());

        // A folder clash is offered as combine; merging keeps dst/F/y and adds x.
        Listener combine = process(1, dst, "ACTION_COMBINE", false, folder);
        assertEquals("ACTION_COMBINE", combine.asked.get(0).action);
        assertEquals(Arrays.asList("x", "y"), sorted(new File(dst, "F").list()));

        // Copying into its own folder offers a numbered copy.
        Listener duplicate = process(1, root, "ACTION_DUPLICATE", false, a, folder);
        assertEquals("ACTION_DUPLICATE", duplicate.asked.get(0).action);
        // The number goes before the extension ("a 1.txt"), and a folder becomes "F 1". Copying
        // leaves the source in place.
        assertEquals(10, new File(root, "a 1.txt").length());
        assertTrue(new File(root, "F 1/x").isFile());
        assertTrue(a.isFile());
    }

    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void moveTakesFilesAndFoldersAwayAndNotifiesWhenNoScreenListens() throws Exception {
        // Creates dst inside the existing root; it stays empty, so the move meets no clash and the
        // answer is never sent.
        File dst = temp.newFolder("sdcard", "dst");
        File a = file(root, "a.txt", 10);
        File folder = file(root, "F/sub/x", 3).getParentFile().getParentFile();
        assertEquals("RESULT_SUCCESS", process(2, dst, "ACTION_SKIP", false, a, folder).result);
        assertFalse(a.exists());
        assertFalse(folder.exists());
        assertEquals(10, new File(dst, "a.txt").length());
        assertEquals(3, new File(dst, "F/sub/x").length());
        // A finished move empties the shared selection.
        assertTrue(SelectionStore.getInstance().getSelection().isEmpty());

        // Without a listening screen the progress and the end are told by notifications.
        select(1, new File(dst, "a.txt"));
        FileProcessService service = Robolectric.buildService(FileProcessService.class).create().get();
        service.startProcess(FileItem.fromFile(root), "sdcard");
        await(() -> !service.isRunning());
        NotificationManager nm = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
        // Reads the notification the finished job posted under this id; its title and tap target
        // are then checked.
        android.app.Notification done = shadowOf(nm).getNotification(1006);
        assertEquals("Files done", shadowOf(done).getContentTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(10, new File(root, "a.txt").length());
    }

    @Test
    public void providerKeepsShortcutsAndHistory() {
        ContentResolver cr = app.getContentResolver();
        // SHORTCUT and HISTORY are URI strings from the support class.
        Uri shortcut = Uri.parse(SHORTCUT), history = Uri.parse(HISTORY);
        ContentValues a = new ContentValues();
        a.put("path", "/a");
        ContentValues b = new ContentValues();
        b.put("path", "/b");
        // bulkInsert reports the rows added; the shortcuts get ids 1 and 2, which the deletes
        // below address.
        assertEquals(2, cr.bulkInsert(shortcut, new ContentValues[]{a, b}));
        Uri row = cr.insert(history, a);
        // The returned URI is the table path plus the new row id, 1 for the first history row.
        assertEquals(history.getPath() + "/1", row.getPath());
        assertEquals(2, cr.query(shortcut, null, null, null, null).getCount());
        // A row's URI and a selection must both match.
        assertEquals(0, cr.delete(Uri.parse(shortcut + "/1"), "path=?", new String[]{"/b"}));
        // Row 2 holds "/b", so both the id and the selection match.
        assertEquals(1, cr.delete(Uri.parse(shortcut + "/2"), "path=?", new String[]{"/b"}));
        // A row URI alone, with no selection, removes that history row.
        assertEquals(1, cr.delete(row, null, null));
        assertEquals(0, cr.query(history, null, null, null, null).getCount());
        // Updating the whole shortcut table reports 0 rows changed.
        assertEquals(0, cr.update(shortcut, a, null, null));
        // Each of these must throw IllegalArgumentException: querying a single shortcut row, an
        // unknown table path, and bulk inserting into history. fail names the URI that was
        // accepted.
        for (Uri bad : new Uri[]{Uri.parse(shortcut + "/1"), Uri.parse(SHORTCUT + "s"), history}) {
            try {
                if (bad == history) cr.bulkInsert(bad, new ContentValues[]{a});
                else cr.query(bad, null, null, null, null);
                fail(bad.toString());
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void cancelStopsACopyWaitingOnAClash() throws Exception {
        File a = file(root, "a.txt", 10);
        // dst already holds a 1-byte a.txt, so pasting a.txt there clashes.
        File dst = file(root, "dst/a.txt", 1).getParentFile();
        FileProcessService service = bindableService(app);
        select(1, a);
        FileActivity activity = browse(app, dst, "dst").get();
        FileProcessView bar = (FileProcessView) activity.findViewById(R.id.file_operation_status_area);
        // Child 2 is Paste, which starts the copy; the clash dialog appears, and Cancel (child 0)
        // is then pressed while the job waits for an answer.
        bar.getChildAt(2).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        bar.getChildAt(0).performClick();
        await(() -> !service.isRunning());
        // The cancelled job leaves the target as it was, hides the bar and clears the selection.
        assertEquals(1, new File(dst, "a.txt").length());
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(SelectionStore.getInstance().getSelection().isEmpty());

        // The main screen's bar cancels a pending selection too.
        select(2, a);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bar = (FileProcessView) main.findViewById(R.id.file_operation_status_area);
        // On the main screen the bar shows Cancel and the count, with no Paste button.
        assertEquals("Cancel | 1 item selected", texts(bar));
        bar.getChildAt(0).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(SelectionStore.getInstance().getSelection().isEmpty());
    }

    @Test
    public void theBarOffersPasteAgainForTheNextSelection() {
        // The bar is built alone on a bare activity, so only its own behaviour is checked.
        FileProcessView bar = new FileProcessView(Robolectric.buildActivity(Activity.class).get());
        // A screen that cannot paste turns the button off; the next selection shown brings it back.
        bar.disableMoveButton();
        // The count 2 is shown in the plural, and Paste returns enabled after the earlier
        // disableMoveButton call.
        bar.showSelection(1, 2);
        assertEquals("Cancel | 2 items selected | Paste", texts(bar));
        assertTrue(bar.getChildAt(2).isEnabled());
    }
}
