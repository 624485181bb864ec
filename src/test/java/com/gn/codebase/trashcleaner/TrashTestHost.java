/*
 * Builds the fixtures the trash-cleaner tests scan and read. It empties the storage root given by
 * StorageHelper, then writes real files, sparse files or empty folders under it, and inserts
 * white-list rows through the app's content resolver at the URI kept in AppSettings. Results from
 * worker threads arrive asynchronously, so await alternates between draining the Robolectric main
 * looper and sleeping until a condition holds. row and rowStartingWith force a RecyclerView layout
 * so that view holders exist, and find walks a view tree for a TextView by exact text or by
 * prefix.
 */
package com.gn.codebase.trashcleaner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.StorageHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

/** The host's part: junk files in the storage root, white-list rows, waiting on worker threads. */
final class TrashTestHost {

    private TrashTestHost() {
    }

    /** The root the junk scanner walks, emptied. */
    static File storageRoot() throws IOException {
        File root = new File(StorageHelper.getInstance(RuntimeEnvironment.getApplication()).getInternalPath());
        // Deleting the directory first means every caller starts from an empty tree, so files left
        // by an earlier test never show up in a scan; mkdirs then recreates it along with any
        // missing parents.
        org.apache.commons.io.FileUtils.deleteDirectory(root);
        root.mkdirs();
        return root;
    }

    /**
     * Writes exactly bytes zero-valued bytes, so the file's length equals the argument: file(root,
     * "a/b.log", 10) creates folder a and a 10-byte b.log. Parents are made first because
     * FileOutputStream cannot create missing directories.
     */
    static File file(File root, String path, int bytes) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[bytes]);
        out.close();
        return f;
    }

    /** A sparse file of the given length (the big-file rule only reads the length). */
    static File sparse(File root, String path, long length) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        // setLength sets the length without writing any data, so a test can claim a very large
        // size cheaply.
        raf.setLength(length);
        raf.close();
        return f;
    }

    static File folder(File root, String path) {
        File f = new File(root, path);
        f.mkdirs();
        return f;
    }

    static Uri whiteListUri() {
        // The URI string is read from the content-URI store under the trash-cleaner key, so
        // inserts and queries reach whatever authority the app registered there.
        return Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_TRASH_CLEANER"));
    }

    /**
     * Fills the name, package and trash_group columns and returns the row URI the provider hands
     * back. The tests put a package name in package for group 0 and a file path for group 3.
     */
    static Uri whiteList(String name, String packageOrPath, int group) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("package", packageOrPath);
        values.put("trash_group", group);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(whiteListUri(), values);
    }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    static void await(Callable<Boolean> condition) throws Exception {
        // 1000 rounds with a 10 ms sleep give the workers about ten seconds of wall time before
        // the test fails. The looper is idled before each check so that results posted back to the
        // main thread are delivered first.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The row at the position, after laying the list out on a tall screen. */
    static RecyclerView.ViewHolder row(Activity activity, int listId, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(listId);
        // Measuring and laying out at a fixed 480 by 4000 pixels binds rows down to that height. A
        // position beyond what fits has no holder, and null comes back.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The first row of the list that shows a text starting with the prefix. */
    static View rowStartingWith(Activity activity, int listId, String prefix) {
        RecyclerView list = activity.findViewById(listId);
        // Positions are tried in adapter order, so the first matching row wins. Each call to row
        // lays the list out again.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View view = row(activity, listId, i).itemView;
            if (find(view, prefix, true) != null) {
                return view;
            }
        }
        throw new AssertionError("no row " + prefix);
    }

    static TextView findText(View view, String text) {
        return find(view, text, false);
    }

    /**
     * Searches depth first: a TextView is tested before any children, and children are visited in
     * index order, so the first match in that order is returned, or null if none matches.
     */
    private static TextView find(View view, String text, boolean prefix) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (prefix ? shown.startsWith(text) : shown.equals(text)) {
                return (TextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
