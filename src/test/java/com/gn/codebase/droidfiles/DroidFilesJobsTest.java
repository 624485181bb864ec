/*
 * Drives each job of Droid Files as a user would, under Robolectric, with a fresh temporary folder
 * as the storage root. Every test builds its files under root, starts a screen through the
 * activity or intent a user would reach, and acts by clicks, menu items and dialog buttons. It
 * waits for background work with await before checking the lists, dialogs and files on disk. Some
 * tests replace the AsyncTask executor with a list, so they decide when each queued scan or load
 * runs and can check results that arrive late or out of order.
 */
package com.gn.codebase.droidfiles;

import static com.gn.codebase.droidfiles.DroidFilesTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gn.codebase.droidfiles.activity.FileActivity;
import com.gn.codebase.droidfiles.activity.FileDetailActivity;
import com.gn.codebase.droidfiles.activity.MainActivity;
import com.gn.codebase.droidfiles.activity.SearchActivity;
import com.gn.codebase.droidfiles.helper.SelectionStore;
import com.gn.codebase.droidfiles.service.FileProcessService;
import com.gn.codebase.droidfiles.service.StorageSizeService;
import com.gn.codebase.droidfiles.view.FilePathRecyclerView;
import com.gn.codebase.droidfiles.view.FileProcessView;
import com.gn.droidoptimizer.activity.tool.DroidFilesActivity;
import com.gn.file.codebase.preview.ThumbnailLoader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** One test per job of Droid Files, each started the way a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class DroidFilesJobsTest {
    /**
     * A new folder for each test, so files from one test never show up in another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("sdcard");
        // Everything below builds its paths from this root, which start() sets up as the app's
        // storage.
        app = DroidFilesTestSupport.start(root);
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void storageOverviewShowsSizesAndOpensAFolder() throws Exception {
        // With 100 blocks of 4096 bytes, 40 of them free: total 409,600 bytes = 400 KB, used 60 ×
        // 4096 = 240 KB, as the first row expects.
        ShadowStatFs.registerStats(root, 100, 40, 40);
        file(root, "DCIM/a.jpg", 3000);
        // The nested file counts toward DCIM: 3000 + 2000 = 5000 bytes ≈ 4.9 KB.
        file(root, "DCIM/b/c.jpg", 2000);
        DroidFilesActivity host = Robolectric.buildActivity(DroidFilesActivity.class).setup().get();
        // The tool's activity only forwards to MainActivity and finishes, so the overview is built
        // from the intent it sent.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertTrue(host.isFinishing());
        ActivityController<MainActivity> overview = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = overview.get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        RecyclerView list = (RecyclerView) pager.getChildAt(0).findViewById(R.id.storage_list);

        // The host runs each size service the page started.
        Intent service;
        int started = 0;
        // The test plays the platform's part and runs each StorageSizeService start that the page
        // recorded, with rising start ids. There is one for each of the six category rows.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(StorageSizeService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(StorageSizeService.class, service).create().startCommand(0, ++started);
        }
        assertEquals(6, started);
        // The sizes arrive after the services finish, so the list is polled until Camera's figure
        // appears.
        await(() -> rows(list).get(1).equals("Camera | 4.9 KB"));
        assertEquals(Arrays.asList("Phone storage | 240 KB / 400 KB", "Camera | 4.9 KB", "Pictures", "Music", "Movies",
                "Documents", "Downloads"), rows(list));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(root.getPath() + "/DCIM", open.getStringExtra("KEY_PATH"));
        assertEquals("Camera", open.getStringExtra("KEY_SHORT_NAME"));

        // Deleting a.jpg takes its 3000 bytes off the size that the overview shows on its return.
        FileActivity camera = browse(app, new File(root, "DCIM"), "Camera").get();
        // The camera folder is opened directly, as the Camera row's intent would open it.
        longPress(camera, "a.jpg");
        action(camera, "Delete");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !names(camera).contains("a.jpg"));
        // pause().resume() stands for coming back to the overview, which is when the new size is
        // shown.
        overview.pause().resume();
        // 5000 − 3000 = 2000 bytes, shown as 2 KB.
        assertEquals("Camera | 2 KB", rows(list).get(1));
    }

    @Test
    public void folderBrowserListsSortsFiltersFollowsAndOpens() throws Exception {
        file(root, "Docs/x.txt", 10);
        file(root, "b.txt", 2000);
        file(root, "a.pdf", 10);
        file(root, ".hidden", 1);
        FileActivity activity = browse(app, root, "Phone storage").get();
        // The hidden file is left out. The folder comes first, then the files by name.
        assertEquals(Arrays.asList("Docs", "a.pdf", "b.txt"), names(activity));
        assertEquals("1 folder, 2 files", subtitle(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        // In the sort dialog the type group and the order group are set separately, then
        // confirmed.
        AlertDialog sort = dialog();
        ((RadioGroup) sort.findViewById(R.id.sort_type_group)).check(R.id.sort_by_size);
        ((RadioGroup) sort.findViewById(R.id.sort_order_group)).check(R.id.sort_by_descending);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // By size, largest first, b.txt's 2000 bytes lead a.pdf's 10, and the folder ends up last.
        assertEquals(Arrays.asList("b.txt", "a.pdf", "Docs"), names(activity));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The search field is the action view of the toolbar's last menu item.
        SearchView search = (SearchView) toolbar.getMenu().getItem(toolbar.getMenu().size() - 1).getActionView();
        search.setQuery("a", false);
        await(() -> names(activity).equals(Arrays.asList("a.pdf")));
        search.setQuery("b", false);
        await(() -> names(activity).equals(Arrays.asList("b.txt")));
        search.setQuery("", false);
        // Clearing the query brings back all three entries.
        await(() -> names(activity).size() == 3);

        // Made or deleted elsewhere, the list follows.
        file(root, "c.mp3", 5);
        // Changes made outside the app show up without any refresh by the user.
        await(() -> names(activity).contains("c.mp3"));
        new File(root, "b.txt").delete();
        await(() -> !names(activity).contains("b.txt"));

        list(activity).findViewHolderForAdapterPosition(names(activity).indexOf("a.pdf")).itemView.performClick();
        // Opening a file starts a viewer for its MIME type and writes the path to the history
        // provider.
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
        Cursor history = app.getContentResolver().query(Uri.parse(HISTORY), null, null, null, null);
        assertTrue(history.moveToFirst());
        assertEquals(new File(root, "a.pdf").getPath(), history.getString(history.getColumnIndex("path")));

        list(activity).findViewHolderForAdapterPosition(names(activity).indexOf("Docs")).itemView.performClick();
        await(() -> names(activity).equals(Arrays.asList("x.txt")));
        FilePathRecyclerView path = (FilePathRecyclerView) activity.findViewById(R.id.file_path);
        assertEquals(Arrays.asList("Phone storage", "Docs"), Arrays.asList(path.getShortnames()));
        assertEquals("1 file", subtitle(activity));
        activity.onBackPressed();
        idle();
        // After back only the root crumb is left, and root now lists Docs, a.pdf and c.mp3 (b.txt
        // was deleted, c.mp3 added).
        assertEquals(1, path.getShortnames().length);
        assertEquals(3, names(activity).size());
    }

    @Test
    public void aCrumbTappedWhileThePathBarChangesIsIgnored() throws Exception {
        file(root, "Docs/x.txt", 10);
        FileActivity activity = browse(app, root, "Phone storage").get();
        FilePathRecyclerView path = (FilePathRecyclerView) activity.findViewById(R.id.file_path);
        // The tap on Docs changes the path bar. The crumb clicked before the bar lays out again
        // must not undo that move.
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Before the bar is laid out again its crumbs have no position.
        path.getChildAt(0).performClick();
        await(() -> names(activity).equals(Arrays.asList("x.txt")));
        assertEquals(Arrays.asList("Phone storage", "Docs"), Arrays.asList(path.getShortnames()));
    }

    @Test
    public void actionsDrawerSelectsAndBookmarks() throws Exception {
        file(root, "Docs/x.txt", 1);
        file(root, "a.txt", 1);
        file(root, "b.txt", 1);
        FileActivity activity = browse(app, root, "Phone storage").get();
        RecyclerView menu = (RecyclerView) activity.findViewById(R.id.menu_list);
        longPress(activity, "a.txt");
        // A long press opens the end drawer with the file's actions. Empty strings in the list are
        // separators between action groups.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
        assertEquals(Arrays.asList("Send", "Bookmark", "", "Rename", "Details", "", "Move", "Copy", "Delete", "", "Select more"), rows(menu));
        action(activity, "Select more");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_tool).getVisibility());
        assertEquals("1 item selected", subtitle(activity));
        activity.findViewById(R.id.bottom_check_box).performClick();
        // The check box in the bottom bar selects all three rows: Docs, a.txt and b.txt.
        assertEquals("3 items selected", subtitle(activity));
        // A folder is among them, so there is nothing to send.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_share).getVisibility());
        // A second click clears the whole selection.
        activity.findViewById(R.id.bottom_check_box).performClick();
        assertEquals("No item selected", subtitle(activity));
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_tool).getVisibility());

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END);
        // Opened with no file pressed, the drawer offers folder actions. Bookmark stores the
        // current folder's name and path.
        settle(activity);
        assertEquals(Arrays.asList("Bookmark", "New folder", "", "Home", "Select more"), rows(menu));
        action(activity, "Bookmark");
        Cursor c = app.getContentResolver().query(Uri.parse(SHORTCUT), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Phone storage", c.getString(c.getColumnIndex("name")));
        assertEquals(root.getPath(), c.getString(c.getColumnIndex("path")));
    }

    @Test
    public void selectionFollowsARowDeletedElsewhere() throws Exception {
        file(root, "a.txt", 1);
        file(root, "b.txt", 1);
        file(root, "c.txt", 1);
        FileActivity activity = browse(app, root, "Phone storage").get();
        longPress(activity, "a.txt");
        action(activity, "Select more");
        checkBox(activity, "c.txt").performClick();
        assertEquals("2 items selected", subtitle(activity));
        // Deleting b.txt shifts c.txt up one row. The second click must still toggle c.txt,
        // leaving only a.txt selected.
        new File(root, "b.txt").delete();
        await(() -> !names(activity).contains("b.txt"));
        checkBox(activity, "c.txt").performClick();
        assertEquals("1 item selected", subtitle(activity));
    }

    private static View checkBox(FileActivity activity, String name) {
        // The row is found by the file's current place in the list, not a fixed position.
        return list(activity).findViewHolderForAdapterPosition(names(activity).indexOf(name)).itemView.findViewById(R.id.list_item_checkbox);
    }

    /** Picks Copy for the named file in a browser of folder, then leaves that browser. */
    static void copy(Application app, File folder, String name) throws Exception {
        // The source browser is destroyed after Copy, so the pick must outlive it and reach the
        // browser where Paste is done.
        ActivityController<FileActivity> from = browse(app, folder, folder.getName());
        longPress(from.get(), name);
        action(from.get(), "Copy");
        from.pause().stop().destroy();
    }

    @Test
    public void copyPastesIntoAnotherFolderAndAsksOnAClash() throws Exception {
        File src = file(root, "src/a.txt", 3000).getParentFile();
        File dst = file(root, "dst/old.txt", 1).getParentFile();
        // The waits below watch this service handle's isRunning to know when a paste has finished.
        FileProcessService service = bindableService(app);
        copy(app, src, "a.txt");
        ActivityController<FileActivity> to = browse(app, dst, "dst");
        FileProcessView bar = (FileProcessView) to.get().findViewById(R.id.file_operation_status_area);
        // The bar's third child is Paste. Clicking it starts FileProcessService.
        assertEquals("Cancel | 1 item selected | Paste", texts(bar));
        bar.getChildAt(2).performClick();
        idle();
        assertEquals(FileProcessService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        await(() -> names(to.get()).contains("a.txt") && !service.isRunning());
        assertEquals(3000, new File(dst, "a.txt").length());
        assertTrue(new File(src, "a.txt").exists());
        // The copy leaves the source in place and clears the stored selection once done.
        assertTrue(SelectionStore.getInstance().getSelection().isEmpty());

        // Pasting it again asks what to do; "Replace" answers.
        file(src, "a.txt", 10);
        // The source now holds 10 bytes, so the destination's length shows whether Replace took
        // effect.
        to.pause().stop().destroy();
        copy(app, src, "a.txt");
        ActivityController<FileActivity> second = browse(app, dst, "dst");
        FileActivity again = second.get();
        ((FileProcessView) again.findViewById(R.id.file_operation_status_area)).getChildAt(2).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog clash = dialog();
        assertEquals("File exists", ((TextView) clash.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Replace", clash.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        clash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !service.isRunning());
        assertEquals(10, new File(dst, "a.txt").length());
        assertEquals(Arrays.asList("a.txt", "old.txt"), names(again));

        // "Skip" with "Do this for all" keeps every clashing file and still copies the others.
        file(src, "a.txt", 20);
        // src holds a, b and c at 20 bytes; dst already has a (10) and b (1), so two of the three
        // clash.
        file(src, "b.txt", 20);
        file(src, "c.txt", 20);
        file(dst, "b.txt", 1);
        second.pause().stop().destroy();
        ActivityController<FileActivity> from = browse(app, src, "src");
        longPress(from.get(), "a.txt");
        action(from.get(), "Select more");
        from.get().findViewById(R.id.bottom_check_box).performClick();
        from.get().findViewById(R.id.bottom_copy).performClick();
        from.pause().stop().destroy();
        FileActivity third = browse(app, dst, "dst").get();
        ((FileProcessView) third.findViewById(R.id.file_operation_status_area)).getChildAt(2).performClick();
        // The wait is for a new dialog, not the earlier clash dialog, which may still be the
        // latest.
        await(() -> ShadowDialog.getLatestDialog() != clash && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog skip = dialog();
        ((CheckBox) ((ViewGroup) skip.findViewById(R.id.custom)).getChildAt(0)).setChecked(true);
        skip.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> !service.isRunning());
        // Skip for all keeps a at 10 and b at 1, while c, which does not clash, is copied at 20
        // bytes.
        assertEquals(Arrays.asList(10L, 1L, 20L), Arrays.asList(new File(dst, "a.txt").length(),
                new File(dst, "b.txt").length(), new File(dst, "c.txt").length()));
    }

    @Test
    public void deleteAfterConfirmingCountsAndRemovesTheSelection() throws Exception {
        file(root, "Docs/x.txt", 1);
        file(root, "Docs/y/z.txt", 1);
        file(root, "a.txt", 1);
        FileActivity activity = browse(app, root, "Phone storage").get();
        longPress(activity, "Docs");
        action(activity, "Select more");
        activity.findViewById(R.id.bottom_check_box).performClick();
        activity.findViewById(R.id.bottom_delete).performClick();
        AlertDialog confirm = dialog();
        // All rows are selected: Docs and a.txt, so the confirmation counts 2 items.
        assertEquals("Delete 2 items?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog progress = dialog();
        await(() -> names(activity).isEmpty() && !progress.isShowing());
        assertEquals(0, root.listFiles().length);
        ProgressBar bar = (ProgressBar) progress.findViewById(R.id.delete_progress);
        assertEquals(5, bar.getMax());
        // The progress counts every entry it removes: Docs, x.txt, y, z.txt and a.txt make 5.
        assertEquals(5, bar.getProgress());
    }

    @Test
    public void deleteFinishesWhenTheBrowserGoesAway() throws Exception {
        file(root, "Docs/x.txt", 1);
        file(root, "a.txt", 1);
        ActivityController<FileActivity> controller = browse(app, root, "Phone storage");
        longPress(controller.get(), "Docs");
        action(controller.get(), "Delete");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pending fragment transactions are run so the delete's dialog is attached before the
        // browser goes away.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // The browser closes (as a turned phone closes it) while the task is deleting.
        controller.pause().stop().destroy();
        // The deletion still completes after the browser is destroyed, and idle() runs its late
        // callbacks without an activity.
        await(() -> !new File(root, "Docs").exists());
        idle();
        assertTrue(new File(root, "a.txt").exists());
    }

    private static String error(AlertDialog dialog, int wrapper) {
        // String.valueOf turns a missing error into "null", so a check against an error text fails
        // instead of throwing.
        return String.valueOf(((TextInputLayout) dialog.findViewById(wrapper)).getError());
    }

    @Test
    public void newFolderAndRenameCheckTheName() throws Exception {
        // "New Folder" and "new folder 1" are taken, so the suggested name is "new folder 2":
        // taken names are found regardless of case.
        file(root, "New Folder/x", 1);
        file(root, "new folder 1/x", 1);
        file(root, "b.txt", 1);
        file(root, "d.txt", 1);
        FileActivity activity = browse(app, root, "Phone storage").get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END);
        settle(activity);
        action(activity, "New folder");
        AlertDialog create = dialog();
        EditText name = (EditText) create.findViewById(R.id.folder_name);
        assertEquals("new folder 2", name.getText().toString());
        name.setText("NEW folder");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "NEW folder" clashes with "New Folder", so the name check ignores case.
        assertEquals("A Folder with this name already exists", error(create, R.id.folder_name_wrapper));
        // The harmless mistake: an empty name keeps the dialog open with its error.
        name.setText("  ");
        // A name of blanks counts as empty.
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("The Folder name is empty", error(create, R.id.folder_name_wrapper));
        name.setText("Music");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(create.isShowing());
        await(() -> names(activity).contains("Music"));

        longPress(activity, "b.txt");
        action(activity, "Rename");
        AlertDialog rename = dialog();
        EditText field = (EditText) rename.findViewById(R.id.folder_rename);
        // The rename field shows the name without its extension, which is added back on confirm.
        assertEquals("b", field.getText().toString());
        for (String same : new String[]{"b", "B"}) {
            field.setText(same);
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("The File name is unchanged", error(rename, R.id.folder_rename_wrapper));
        }
        // "D" gets the extension back, and D.txt would overwrite d.txt.
        field.setText("D");
        // D becomes D.txt, which clashes with d.txt when case is ignored.
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("A File with this name already exists", error(rename, R.id.folder_rename_wrapper));
        field.setText("c");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(rename.isShowing());
        await(() -> names(activity).contains("c.txt") && !names(activity).contains("b.txt"));
    }

    @Test
    public void detailsShowAFolderWithItsSize() throws Exception {
        file(root, "Docs/x.txt", 1000);
        file(root, "Docs/y/z.txt", 24);
        FileActivity activity = browse(app, root, "Phone storage").get();
        longPress(activity, "Docs");
        action(activity, "Details");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FileDetailActivity details = Robolectric.buildActivity(FileDetailActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) details.findViewById(android.R.id.list);
        // 1000 + 24 = 1024 bytes = 1 KB, counting the file in the subfolder. The size arrives
        // later, so the wait is for that row.
        await(() -> rows(list).get(2).equals("Size | 1 KB"));
        assertEquals(Arrays.asList("Name | Docs", "Type | Folder", "Size | 1 KB"), rows(list).subList(0, 3));
        // Row 3 is left out of both comparisons.
        assertEquals(Arrays.asList("Path | " + new File(root, "Docs").getPath(), "Permission | Read and write"), rows(list).subList(4, 6));
    }

    @Test
    public void sendsOneOrSeveralFiles() throws Exception {
        file(root, "a.txt", 1);
        file(root, "b.txt", 1);
        ComponentName other = new ComponentName("com.other", "com.other.Share");
        // An outside activity that takes SEND and SEND_MULTIPLE of any type lets the share intents
        // resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
        FileActivity activity = browse(app, root, "Phone storage").get();
        longPress(activity, "a.txt");
        action(activity, "Send");
        Intent one = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals(Uri.parse("file://" + new File(root, "a.txt").getPath()), one.getParcelableExtra(Intent.EXTRA_STREAM));

        longPress(activity, "b.txt");
        action(activity, "Select more");
        activity.findViewById(R.id.bottom_check_box).performClick();
        activity.findViewById(R.id.bottom_share).performClick();
        Intent several = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        // a.txt and b.txt are both selected, so one SEND_MULTIPLE carries both file URIs.
        assertEquals(2, several.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void searchFindsNamesBelowTheStorageAndOpensAResult() throws Exception {
        file(root, "Pictures/Photo_1.JPG", 10);
        file(root, "Pictures/trip/photos/x.txt", 10);
        file(root, "Music/song.mp3", 10);
        MainActivity main = main();
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search));
        shadowOf(main).clickMenuItem(R.id.menu_search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView()).setQuery("photo", true);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search_result_list);
        await(() -> results.getAdapter().getItemCount() == 2 && search.findViewById(R.id.search_progress).getVisibility() != View.VISIBLE);
        // "photo" matches Photo_1.JPG and the folder photos regardless of case, but not trip or
        // x.txt. Folder rows show no size.
        assertEquals(Arrays.asList("Photo_1.JPG | " + new File(root, "Pictures/Photo_1.JPG").getPath() + " | 10 bytes",
                "photos | " + new File(root, "Pictures/trip/photos").getPath()), rows(results));
        RecyclerView.ViewHolder first = results.findViewHolderForAdapterPosition(0);
        Spanned name = (Spanned) ((TextView) first.itemView.findViewById(R.id.list_item_primary_file)).getText();
        ForegroundColorSpan span = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        // The highlight covers the matched "Photo", characters 0 to 5.
        assertEquals(Arrays.asList(0, 5), Arrays.asList(name.getSpanStart(span), name.getSpanEnd(span)));
        first.itemView.performClick();
        assertEquals("image/*", shadowOf(search).getNextStartedActivity().getType());
        results.findViewHolderForAdapterPosition(1).itemView.performClick();
        // A folder result opens a browser with the folder's name as its title.
        assertEquals("photos", shadowOf(search).getNextStartedActivity().getStringExtra("KEY_SHORT_NAME"));
    }

    @Test
    public void aNewSearchShowsOnlyItsOwnResults() throws Exception {
        file(root, "alpha.txt", 1);
        file(root, "beta.txt", 1);
        List<Runnable> scans = new ArrayList<>();
        // Scans are held in this list instead of being run, so the test decides when each one
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("KEY_PATH", root.getPath())).setup().get();
        SearchView field = (SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView();
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search_result_list);
        field.setQuery("alpha", true);
        // The first scan ends while its match still waits for the screen, then a new query is sent.
        scans.remove(0).run();
        // The alpha match is posted but not yet shown when the new query goes out. After idle() it
        // must be dropped, leaving an empty list with the progress still showing.
        field.setQuery("beta", true);
        idle();
        assertTrue(rows(results).isEmpty());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_progress).getVisibility());
        scans.remove(0).run();
        idle();
        assertEquals(Arrays.asList("beta.txt | " + new File(root, "beta.txt").getPath() + " | 1 bytes"), rows(results));
        assertEquals(View.GONE, search.findViewById(R.id.search_progress).getVisibility());

        // A tap on a row as the cleared list is being laid out again does nothing.
        RecyclerView.ViewHolder row = results.findViewHolderForAdapterPosition(0);
        // Clearing the query empties the list, and the old holder's click must not open anything.
        field.setQuery("", false);
        row.itemView.performClick();
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void searchOnATurkishPhoneMatchesAsItHighlights() throws Exception {
        file(root, "KAPI.JPG", 1);
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("KEY_PATH", root.getPath())).setup().get();
            RecyclerView results = (RecyclerView) search.findViewById(R.id.search_result_list);
            // Turkish lowercases "I" to a dotless "\u0131", English to "i"; both sides must fold alike.
            ((SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView()).setQuery("kap\u0131", true);
            // The search must end with no rows: folding the same way turns KAPI into kapi, which
            // does not contain the dotless query.
            await(() -> search.findViewById(R.id.search_progress).getVisibility() == View.GONE);
            assertTrue(rows(results).isEmpty());
        } finally {
            // The default locale is global to the JVM, so it is restored even when the test fails.
            Locale.setDefault(before);
        }
    }

    private static void swipe(RecyclerView list, int direction) throws Exception {
        // The swipe callback is reached by reflection and called with row 0 directly, in place of
        // a touch drag. The helper is expected to be decoration 1 of the list.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(1))).onSwiped(list.findViewHolderForAdapterPosition(0), direction);
    }

    @Test
    public void historyAndBookmarkDrawersOpenSwipeAndClear() throws Exception {
        File song = file(root, "Music/song.mp3", 10);
        for (String name : new String[]{"gone.txt", "song.mp3"}) {
            ContentValues v = new ContentValues();
            v.put("name", name);
            v.put("path", new File(song.getParentFile(), name).getPath());
            v.put("extension", name.substring(name.length() - 3));
            // song.mp3 gets the later time, so newest first puts it in row 0 and gone.txt, whose
            // file does not exist, in row 1.
            v.put("time", name.startsWith("s") ? 2000L : 1000L);
            app.getContentResolver().insert(Uri.parse(HISTORY), v);
        }
        ContentValues b = new ContentValues();
        b.put("name", "Music");
        b.put("path", song.getParent());
        app.getContentResolver().insert(Uri.parse(SHORTCUT), b);
        MainActivity main = main();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        RecyclerView history = (RecyclerView) main.findViewById(R.id.history_list).findViewById(android.R.id.list);
        RecyclerView bookmarks = (RecyclerView) main.findViewById(R.id.shortcut_list).findViewById(android.R.id.list);
        await(() -> history.getAdapter().getItemCount() == 2 && bookmarks.getAdapter().getItemCount() == 1);

        drawer.openDrawer(Gravity.START);
        settle(main);
        assertEquals("History", main.getTitle().toString());
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_clear).isVisible());
        // The open drawer lies below the toolbar, which keeps its title and "Clear history" in view.
        int[] bar = new int[2], open = new int[2];
        main.findViewById(R.id.toolbar).getLocationInWindow(bar);
        main.findViewById(R.id.history_list).getLocationInWindow(open);
        // The drawer must start at or below the toolbar's bottom edge, so the toolbar stays fully
        // in view.
        assertTrue(main.findViewById(R.id.toolbar).getHeight() > 0 && open[1] >= bar[1] + main.findViewById(R.id.toolbar).getHeight());
        // Newest first; a missing file's row is dropped when tapped.
        assertTrue(rows(history).get(0).startsWith("song.mp3"));
        history.findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> history.getAdapter().getItemCount() == 1);
        history.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(main);
        assertEquals("audio/*", shadowOf(main).getNextStartedActivity().getType());
        // Opening an entry also closes the drawer.
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        drawer.openDrawer(Gravity.END);
        settle(main);
        assertEquals("Bookmarks", main.getTitle().toString());
        assertEquals(Arrays.asList("Music | " + song.getParent()), rows(bookmarks));
        bookmarks.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(main);
        assertEquals(song.getParent(), shadowOf(main).getNextStartedActivity().getStringExtra("KEY_PATH"));
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        swipe(bookmarks, ItemTouchHelper.LEFT);
        // A left swipe deletes the bookmark.
        await(() -> bookmarks.getAdapter().getItemCount() == 0);

        shadowOf(main).clickMenuItem(R.id.action_clear);
        // Clearing history asks first and empties the list only after the confirming button.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> history.getAdapter().getItemCount() == 0);
    }

    @Test
    public void thumbnailsShowTypeIconsAndLoadPictures() throws Exception {
        File png = new File(root, "p.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ThumbnailLoader loader = ThumbnailLoader.getInstance(app);
        ImageView view = new ImageView(app);
        loader.display(root.getPath(), view);
        // The folder shows its type icon at once.
        assertEquals(R.drawable.ic_file_folder, shadowOf(view.getDrawable()).getCreatedFromResId());
        loader.display(root.getPath() + "/.x.pdf", view);
        assertEquals(R.drawable.ic_file_pdf, shadowOf(view.getDrawable()).getCreatedFromResId());
        // The hidden file keeps its type icon but is dimmed to 0.6.
        assertEquals(0.6f, view.getAlpha(), 0);
        loader.display(png.getPath(), view);
        assertEquals(R.drawable.ic_file_image, shadowOf(view.getDrawable()).getCreatedFromResId());
        // A picture shows its type icon first and its bitmap once loaded.
        await(() -> view.getDrawable() instanceof BitmapDrawable);

        // A photo taken sideways is shown upright.
        File jpg = new File(root, "sideways.jpg");
        // A real JPEG is written so ExifInterface can store the rotation. 300×200 rotated 90° must
        // come out taller than wide.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        ExifInterface exif = new ExifInterface(jpg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        loader.display(jpg.getPath(), view);
        await(() -> view.getDrawable() instanceof BitmapDrawable);
        assertTrue(view.getDrawable().getIntrinsicHeight() > view.getDrawable().getIntrinsicWidth());

        // A row rebound before its load starts still gets the picture when it shows it again.
        List<Runnable> queued = new ArrayList<>();
        // From here loads are queued instead of run, so the rebinding below happens before the
        // first load.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        File other = new File(root, "other.png");
        Files.copy(png.toPath(), other.toPath());
        loader.display(other.getPath(), view);
        loader.display(root.getPath(), view);
        queued.remove(0).run();
        idle();
        loader.display(other.getPath(), view);
        // Exactly one new waiting load shows that showing other.png again queued a fresh load.
        assertEquals(1, queued.size());
    }
}
