package com.gn.codebase.trashcleaner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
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

/**
 * The host's part for the trash tests: junk files in the app's storage root, white-list rows,
 * and waiting for work the app runs on its worker threads.
 */
final class TrashTestHost {

    private TrashTestHost() {
    }

    /** The root the junk scanner walks, emptied. */
    static File storageRoot() throws IOException {
        File root = new File(StorageHelper.getInstance(RuntimeEnvironment.getApplication()).getInternalPath());
        org.apache.commons.io.FileUtils.deleteDirectory(root);
        root.mkdirs();
        return root;
    }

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
        return Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_TRASH_CLEANER"));
    }

    static Uri whiteList(String name, String packageOrPath, int group) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("package", packageOrPath);
        values.put("trash_group", group);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(whiteListUri(), values);
    }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
