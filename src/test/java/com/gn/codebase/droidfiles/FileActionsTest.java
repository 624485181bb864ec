package com.gn.codebase.droidfiles;

import static com.gn.codebase.droidfiles.DroidFilesTestSupport.await;
import static com.gn.codebase.droidfiles.DroidFilesTestSupport.file;
import static com.gn.codebase.droidfiles.DroidFilesTestSupport.idle;
import static com.gn.codebase.droidfiles.DroidFilesTestSupport.rows;
import static com.gn.codebase.droidfiles.FolderBrowserTest.list;
import static com.gn.codebase.droidfiles.FolderBrowserTest.names;
import static com.gn.codebase.droidfiles.FolderBrowserTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gn.codebase.droidfiles.activity.FileActivity;
import com.gn.codebase.droidfiles.activity.FileDetailActivity;
import com.gn.codebase.droidfiles.adapter.ActionAdapter;
import com.gn.codebase.droidfiles.helper.SelectionStore;
import com.gn.codebase.droidfiles.service.FileProcessService;
import com.gn.codebase.droidfiles.view.FileProcessView;
import com.gn.codebase.droidfiles.view.WidthDrawerLayout;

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

/** Jobs 3 to 8: the actions drawer and what its entries start, in the folder browser. */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("sdcard");
        app = DroidFilesTestSupport.start(root);
    }

    /** Long-presses the named row, which opens the actions drawer for it. */
    static void longPress(FileActivity activity, String name) {
        list(activity).findViewHolderForAdapterPosition(names(activity).indexOf(name)).itemView.performLongClick();
        DroidFilesTestSupport.settle(activity);
    }

    /** Picks the drawer entry with this label, as a tap on it does. */
    static void action(FileActivity activity, String label) {
        RecyclerView menu = (RecyclerView) activity.findViewById(R.id.menu_list);
        ((ActionAdapter) menu.getAdapter()).onItemClick(rows(menu).indexOf(label));
        DroidFilesTestSupport.settle(activity);
    }

    static String subtitle(FileActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getSubtitle());
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void drawerSelectionAndBookmark() throws Exception {
        file(root, "Docs/x.txt", 1);
        file(root, "a.txt", 1);
        file(root, "b.txt", 1);
        FileActivity activity = open(app, root, "Phone storage");
        WidthDrawerLayout drawer = (WidthDrawerLayout) activity.findViewById(R.id.drawer_layout);

        longPress(activity, "a.txt");
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        assertEquals(Arrays.asList("Send", "Bookmark", "", "Rename", "Details", "", "Move", "Copy", "Delete", "", "Select more"),
                rows((RecyclerView) activity.findViewById(R.id.menu_list)));
        action(activity, "Select more");
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_tool).getVisibility());
        assertEquals("1 item selected", subtitle(activity));
        activity.findViewById(R.id.bottom_check_box).performClick();
        idle();
        assertEquals("3 items selected", subtitle(activity));
        // A folder is selected, so there is nothing to send.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_share).getVisibility());
        activity.findViewById(R.id.bottom_check_box).performClick();
        idle();
        assertEquals("No item selected", subtitle(activity));
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_tool).getVisibility());

        drawer.openDrawer(Gravity.END);
        DroidFilesTestSupport.settle(activity);
        assertEquals(Arrays.asList("Bookmark", "New folder", "", "Home", "Select more"), rows((RecyclerView) activity.findViewById(R.id.menu_list)));
        action(activity, "Bookmark");
        Cursor c = app.getContentResolver().query(Uri.parse(DroidFilesTestSupport.SHORTCUT), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Phone storage", c.getString(c.getColumnIndex("name")));
        assertEquals(root.getPath(), c.getString(c.getColumnIndex("path")));
        c.close();
    }

    /** The host's part: the service the browser starts and binds is built and handed its binder. */
    static FileProcessService bindableService(Application app) {
        FileProcessService service = Robolectric.buildService(FileProcessService.class).create().get();
        Intent intent = new Intent(app, FileProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FileProcessService.class), service.onBind(intent));
        return service;
    }

    /** Picks Copy for the named file in a browser of folder, then leaves that browser. */
    static void copy(Application app, File folder, String name) throws Exception {
        ActivityController<FileActivity> from = FolderBrowserTest.start(app, folder, folder.getName());
        longPress(from.get(), name);
        action(from.get(), "Copy");
        assertEquals(View.VISIBLE, from.get().findViewById(R.id.file_operation_status_area).getVisibility());
        from.pause().stop().destroy();
    }

    @Test
    public void copyPastesIntoAnotherFolderAndAsksOnAClash() throws Exception {
        file(root, "src/a.txt", 3000);
        File dst = new File(root, "dst");
        file(dst, "old.txt", 1);
        FileProcessService service = bindableService(app);

        copy(app, new File(root, "src"), "a.txt");
        assertEquals(1, SelectionStore.getInstance().getSelection().size());

        ActivityController<FileActivity> toController = FolderBrowserTest.start(app, dst, "dst");
        FileActivity to = toController.get();
        FileProcessView processView = (FileProcessView) to.findViewById(R.id.file_operation_status_area);
        assertEquals("1 item selected", DroidFilesTestSupport.texts(processView).split(" \\| ")[1]);
        Button paste = (Button) processView.getChildAt(2);
        assertEquals("Paste", paste.getText());
        paste.performClick();
        idle();
        assertEquals(FileProcessService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        await(() -> names(to).contains("a.txt") && !service.isRunning());
        assertEquals(3000, new File(dst, "a.txt").length());
        assertTrue(new File(root, "src/a.txt").exists());
        assertTrue(SelectionStore.getInstance().getSelection().isEmpty());

        // Pasting the same file again asks what to do; "Replace" answers.
        file(root, "src/a.txt", 10);
        toController.pause().stop().destroy();
        copy(app, new File(root, "src"), "a.txt");
        FileActivity to2 = open(app, dst, "dst");
        ((Button) ((FileProcessView) to2.findViewById(R.id.file_operation_status_area)).getChildAt(2)).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog clash = dialog();
        assertEquals("File exists", ((TextView) clash.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Replace", clash.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        clash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !service.isRunning());
        assertEquals(10, new File(dst, "a.txt").length());
        assertEquals(Arrays.asList("a.txt", "old.txt"), names(to2));
    }

    @Test
    public void deleteAfterConfirmingRemovesTheSelection() throws Exception {
        file(root, "Docs/x.txt", 1);
        file(root, "Docs/y/z.txt", 1);
        file(root, "a.txt", 1);
        FileActivity activity = open(app, root, "Phone storage");
        longPress(activity, "Docs");
        action(activity, "Select more");
        activity.findViewById(R.id.bottom_check_box).performClick();
        idle();
        activity.findViewById(R.id.bottom_delete).performClick();
        AlertDialog confirm = dialog();
        assertEquals("Delete 2 items?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> names(activity).isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, root.listFiles().length);
        assertEquals("", subtitle(activity));
    }

    @Test
    public void newFolderAndRenameCheckTheName() throws Exception {
        file(root, "b.txt", 1);
        FileActivity activity = open(app, root, "Phone storage");
        WidthDrawerLayout drawer = (WidthDrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.END);
        DroidFilesTestSupport.settle(activity);
        action(activity, "New folder");
        AlertDialog create = dialog();
        EditText name = (EditText) create.findViewById(R.id.folder_name);
        assertEquals("new folder", name.getText().toString());
        // The harmless mistake: an empty name keeps the dialog open with its error.
        name.setText("  ");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(create.isShowing());
        assertEquals("The Folder name is empty", String.valueOf(((android.support.design.widget.TextInputLayout) create.findViewById(R.id.folder_name_wrapper)).getError()));
        name.setText("Music");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(create.isShowing());
        assertTrue(new File(root, "Music").isDirectory());
        await(() -> names(activity).equals(Arrays.asList("Music", "b.txt")));

        longPress(activity, "b.txt");
        action(activity, "Rename");
        AlertDialog rename = dialog();
        EditText field = (EditText) rename.findViewById(R.id.folder_rename);
        assertEquals("b", field.getText().toString());
        field.setText("c");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(rename.isShowing());
        assertTrue(new File(root, "c.txt").exists());
        await(() -> names(activity).equals(Arrays.asList("Music", "c.txt")));
    }

    @Test
    public void detailsShowAFolderWithItsSize() throws Exception {
        file(root, "Docs/x.txt", 1000);
        file(root, "Docs/y/z.txt", 24);
        FileActivity activity = open(app, root, "Phone storage");
        longPress(activity, "Docs");
        action(activity, "Details");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileDetailActivity.class.getName(), intent.getComponent().getClassName());
        FileDetailActivity details = Robolectric.buildActivity(FileDetailActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) details.findViewById(android.R.id.list);
        await(() -> rows(list).get(2).equals("Size | 1 KB"));
        assertEquals("Name | Docs", rows(list).get(0));
        assertEquals("Type | Folder", rows(list).get(1));
        assertEquals("Path | " + new File(root, "Docs").getPath(), rows(list).get(4));
        assertEquals("Permission | Read and write", rows(list).get(5));
    }

    @Test
    public void sendsOneOrSeveralFiles() throws Exception {
        file(root, "a.txt", 1);
        file(root, "b.txt", 1);
        ComponentName other = new ComponentName("com.other", "com.other.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
        FileActivity activity = open(app, root, "Phone storage");

        longPress(activity, "a.txt");
        action(activity, "Send");
        Intent one = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals(Uri.parse("file://" + new File(root, "a.txt").getPath()), one.getParcelableExtra(Intent.EXTRA_STREAM));

        longPress(activity, "b.txt");
        action(activity, "Select more");
        activity.findViewById(R.id.bottom_check_box).performClick();
        idle();
        activity.findViewById(R.id.bottom_share).performClick();
        Intent several = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
    }
}
