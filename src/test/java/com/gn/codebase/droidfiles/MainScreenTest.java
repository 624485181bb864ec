package com.gn.codebase.droidfiles;

import static com.gn.codebase.droidfiles.DroidFilesTestSupport.await;
import static com.gn.codebase.droidfiles.DroidFilesTestSupport.file;
import static com.gn.codebase.droidfiles.DroidFilesTestSupport.idle;
import static com.gn.codebase.droidfiles.DroidFilesTestSupport.rows;
import static com.gn.codebase.droidfiles.DroidFilesTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.TextView;

import com.gn.codebase.droidfiles.activity.FileActivity;
import com.gn.codebase.droidfiles.activity.MainActivity;
import com.gn.codebase.droidfiles.activity.SearchActivity;
import com.gn.codebase.droidfiles.view.WidthDrawerLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/** Jobs 9 and 10: search from the main screen, and its history and bookmark drawers. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("sdcard");
        app = DroidFilesTestSupport.start(root);
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void searchFindsNamesBelowTheStorageAndOpensAResult() throws Exception {
        file(root, "Pictures/Photo_1.JPG", 10);
        file(root, "Pictures/trip/photos/x.txt", 10);
        file(root, "Music/song.mp3", 10);
        MainActivity main = main();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_search));
        shadowOf(main).clickMenuItem(R.id.menu_search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(root.getPath(), intent.getStringExtra("KEY_PATH"));

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        SearchView field = (SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView();
        field.setQuery("photo", true);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search_result_list);
        await(() -> results.getAdapter().getItemCount() == 2 && search.findViewById(R.id.search_progress).getVisibility() != 0);
        assertEquals(Arrays.asList("Photo_1.JPG | " + new File(root, "Pictures/Photo_1.JPG").getPath() + " | 10 bytes",
                "photos | " + new File(root, "Pictures/trip/photos").getPath()), rows(results));
        RecyclerView.ViewHolder first = results.findViewHolderForAdapterPosition(0);
        Spanned name = (Spanned) ((TextView) first.itemView.findViewById(R.id.list_item_primary_file)).getText();
        ForegroundColorSpan span = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, name.getSpanStart(span));
        assertEquals(5, name.getSpanEnd(span));

        first.itemView.performClick();
        assertEquals("image/*", shadowOf(search).getNextStartedActivity().getType());
        results.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent folder = shadowOf(search).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("photos", folder.getStringExtra("KEY_SHORT_NAME"));
    }

    private static void swipe(RecyclerView list, int position, int direction) throws Exception {
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(1);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(position), direction);
    }

    private int count(String uri) {
        Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void historyAndBookmarkDrawersOpenSwipeAndClear() throws Exception {
        File song = file(root, "Music/song.mp3", 10);
        for (String name : new String[]{"gone.txt", "song.mp3"}) {
            ContentValues v = new ContentValues();
            v.put("name", name);
            v.put("path", new File(song.getParentFile(), name).getPath());
            v.put("extension", name.substring(name.length() - 3));
            v.put("time", name.startsWith("s") ? 2000L : 1000L);
            app.getContentResolver().insert(Uri.parse(DroidFilesTestSupport.HISTORY), v);
        }
        ContentValues b = new ContentValues();
        b.put("name", "Music");
        b.put("path", song.getParent());
        app.getContentResolver().insert(Uri.parse(DroidFilesTestSupport.SHORTCUT), b);
        MainActivity main = main();
        WidthDrawerLayout drawer = (WidthDrawerLayout) main.findViewById(R.id.drawer_layout);
        RecyclerView history = (RecyclerView) main.findViewById(R.id.history_list).findViewById(android.R.id.list);
        RecyclerView bookmarks = (RecyclerView) main.findViewById(R.id.shortcut_list).findViewById(android.R.id.list);
        await(() -> history.getAdapter().getItemCount() == 2 && bookmarks.getAdapter().getItemCount() == 1);

        drawer.openDrawer(Gravity.START);
        settle(main);
        assertEquals("History", main.getTitle().toString());
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_clear).isVisible());
        // Newest first; a missing file's row is dropped when tapped.
        assertEquals("song.mp3", rows(history).get(0).split(" \\| ")[0]);
        history.findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> history.getAdapter().getItemCount() == 1);
        history.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(main);
        assertEquals("audio/*", shadowOf(main).getNextStartedActivity().getType());
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        drawer.openDrawer(Gravity.END);
        settle(main);
        assertEquals("Bookmarks", main.getTitle().toString());
        assertEquals(Arrays.asList("Music | " + song.getParent()), rows(bookmarks));
        bookmarks.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(main);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(song.getParent(), open.getStringExtra("KEY_PATH"));
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        swipe(bookmarks, 0, ItemTouchHelper.LEFT);
        await(() -> bookmarks.getAdapter().getItemCount() == 0);
        assertEquals(0, count(DroidFilesTestSupport.SHORTCUT));

        drawer.openDrawer(Gravity.START);
        settle(main);
        swipe(history, 0, ItemTouchHelper.RIGHT);
        await(() -> history.getAdapter().getItemCount() == 0);
        app.getContentResolver().insert(Uri.parse(DroidFilesTestSupport.HISTORY), b);
        await(() -> history.getAdapter().getItemCount() == 1);
        shadowOf(main).clickMenuItem(R.id.action_clear);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> history.getAdapter().getItemCount() == 0);
        assertEquals(0, count(DroidFilesTestSupport.HISTORY));
    }
}
