package com.gn.codebase.droidfiles;

import static com.gn.codebase.droidfiles.DroidFilesTestSupport.await;
import static com.gn.codebase.droidfiles.DroidFilesTestSupport.file;
import static com.gn.codebase.droidfiles.DroidFilesTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.RadioGroup;

import com.gn.codebase.droidfiles.activity.FileActivity;
import com.gn.codebase.droidfiles.adapter.FileListAdapter;
import com.gn.codebase.droidfiles.view.FilePathRecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 2: the folder browser, as a storage row opens it. */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("sdcard");
        app = DroidFilesTestSupport.start(root);
    }

    static FileActivity open(Application app, File folder, String name) throws Exception {
        return start(app, folder, name).get();
    }

    static ActivityController<FileActivity> start(Application app, File folder, String name) throws Exception {
        Intent intent = new Intent(app, FileActivity.class).putExtra("KEY_PATH", folder.getPath()).putExtra("KEY_SHORT_NAME", name);
        ActivityController<FileActivity> controller = Robolectric.buildActivity(FileActivity.class, intent).setup();
        FileActivity activity = controller.get();
        await(() -> list(activity).getAdapter() != null && activity.getSupportActionBar().getSubtitle() != null);
        return controller;
    }

    static RecyclerView list(FileActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.file_stack).findViewById(R.id.storage_list);
    }

    static List<String> names(FileActivity activity) {
        FileListAdapter adapter = (FileListAdapter) list(activity).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).name);
        return names;
    }

    @Test
    public void listsFoldersFirstWithoutHiddenFilesAndFollowsTheFolder() throws Exception {
        file(root, "Docs/x.txt", 10);
        file(root, "b.txt", 2000);
        file(root, "a.pdf", 10);
        file(root, ".hidden", 1);
        FileActivity activity = open(app, root, "Phone storage");

        assertEquals(Arrays.asList("Docs", "a.pdf", "b.txt"), names(activity));
        assertEquals("1 folder, 2 files", activity.getSupportActionBar().getSubtitle());
        assertEquals("Phone storage", activity.getSupportActionBar().getTitle());

        // Sort by size, down.
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        idle();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) sort.findViewById(R.id.sort_type_group)).check(R.id.sort_by_size);
        ((RadioGroup) sort.findViewById(R.id.sort_order_group)).check(R.id.sort_by_descending);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("b.txt", "a.pdf", "Docs"), names(activity));

        // Filter through the toolbar's search field.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView search = null;
        for (int i = 0; i < toolbar.getMenu().size(); i++)
            if (toolbar.getMenu().getItem(i).getActionView() instanceof SearchView)
                search = (SearchView) toolbar.getMenu().getItem(i).getActionView();
        search.setQuery("a", false);
        await(() -> names(activity).equals(Arrays.asList("a.pdf")));
        search.setQuery("b", false);
        await(() -> names(activity).equals(Arrays.asList("b.txt")));
        search.setQuery("", false);
        await(() -> names(activity).size() == 3);

        // A file made elsewhere shows up; one deleted elsewhere goes.
        file(root, "c.mp3", 5);
        await(() -> names(activity).contains("c.mp3"));
        new File(root, "b.txt").delete();
        await(() -> !names(activity).contains("b.txt"));

        // Tapping a file opens it and records it in history.
        int pdf = names(activity).indexOf("a.pdf");
        list(activity).findViewHolderForAdapterPosition(pdf).itemView.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Cursor history = app.getContentResolver().query(Uri.parse(DroidFilesTestSupport.HISTORY), null, null, null, null);
        history.moveToFirst();
        assertEquals(new File(root, "a.pdf").getPath(), history.getString(history.getColumnIndex("path")));
        history.close();

        // Tapping a folder opens it on top, with the path bar following.
        list(activity).findViewHolderForAdapterPosition(names(activity).indexOf("Docs")).itemView.performClick();
        await(() -> names(activity).equals(Arrays.asList("x.txt")));
        FilePathRecyclerView path = (FilePathRecyclerView) activity.findViewById(R.id.file_path);
        assertEquals(Arrays.asList("Phone storage", "Docs"), Arrays.asList(path.getShortnames()));
        assertEquals("1 file", activity.getSupportActionBar().getSubtitle());
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Phone storage"), Arrays.asList(path.getShortnames()));
        assertEquals(3, names(activity).size());
    }
}
