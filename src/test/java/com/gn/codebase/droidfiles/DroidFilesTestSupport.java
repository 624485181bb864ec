package com.gn.codebase.droidfiles;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gn.codebase.droidfiles.helper.SelectionStore;
import com.gn.codebase.droidfiles.util.MenuActions;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.StorageHelper;
import com.gn.droidoptimizer.model.DroidFilesContentProvider;
import com.gn.file.codebase.preview.ThumbnailLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The host's part for Droid Files tests: settings, provider, storage root, permission. */
final class DroidFilesTestSupport {
    static final String HISTORY = "content://com.gn.droidfiles.cm.provider/history";
    static final String SHORTCUT = "content://com.gn.droidfiles.cm.provider/shortcut";

    private DroidFilesTestSupport() {
    }

    /** Prepares the app as BaseApplication does, with storage at root, and returns the app. */
    static Application start(File root) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.initialize(app);
        AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_HISTORY", HISTORY);
        AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_SHORTCUT", SHORTCUT);
        Robolectric.setupContentProvider(DroidFilesContentProvider.class, "com.gn.droidfiles.cm.provider");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a phone, unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Singletons outlive a test's application.
        clear(StorageHelper.class, "instance");
        clear(ThumbnailLoader.class, "instance");
        SelectionStore.getInstance().clear();
        MenuActions.defaultMenuId = 0;
        return app;
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    static File file(File dir, String path, int length) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[length]);
        out.close();
        return f;
    }

    /** Runs the main looper, letting animations such as the drawer's settle. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper and draws the window, so that scrolling views (the drawers) move. */
    static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 5; i++) {
            idle();
            decor.draw(canvas);
        }
    }

    /** Runs the main looper until the condition holds (work on threads posts back to it). */
    static void await(Condition condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            Thread.sleep(5);
            idle();
        }
        if (!condition.holds()) throw new AssertionError("timed out");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** The texts of each row the list's adapter binds, joined by " | " per row. */
    static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(list.getContext()), adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(texts(holder.itemView));
        }
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String t = texts(group.getChildAt(i));
                if (t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        }
        return sb.toString();
    }
}
