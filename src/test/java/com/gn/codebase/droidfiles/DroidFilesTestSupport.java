/*
 * Static helpers that play the application host and the user while Robolectric drives the file
 * browser. Call start first in each test: it initializes settings, registers the content provider,
 * mounts a storage root, grants storage permissions, and clears static state that would otherwise
 * carry over from an earlier test. browse then opens FileActivity and waits for its list. names,
 * rows, subtitle, longPress, action and dialog read or drive that screen, while idle, settle and
 * await run the main looper so posted and timed work happens. Call bindableService before the
 * browser binds, so the bind connects to a real service instance.
 */
package com.gn.codebase.droidfiles;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gn.codebase.droidfiles.activity.FileActivity;
import com.gn.codebase.droidfiles.adapter.ActionAdapter;
import com.gn.codebase.droidfiles.adapter.FileListAdapter;
import com.gn.codebase.droidfiles.helper.SelectionStore;
import com.gn.codebase.droidfiles.service.FileProcessService;
import com.gn.codebase.droidfiles.util.MenuActions;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.StorageHelper;
import com.gn.droidoptimizer.model.DroidFilesContentProvider;
import com.gn.file.codebase.preview.ThumbnailLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The host's part for Droid Files tests (settings, provider, storage root, permission), and the user's taps. */
final class DroidFilesTestSupport {
    /**
     * Both URIs use the authority that start registers the provider under. They are written into
     * the settings store so code that reads those keys reaches this provider.
     */
    static final String HISTORY = "content://com.gn.droidfiles.cm.provider/history";
    static final String SHORTCUT = "content://com.gn.droidfiles.cm.provider/shortcut";

    /** Prepares the app as BaseApplication does, with storage at root, and returns the app. */
    static Application start(File root) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The settings store must be initialized before the next two lines write to it.
        AppSettings.initialize(app);
        AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_HISTORY", HISTORY);
        AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_SHORTCUT", SHORTCUT);
        // The authority must match the one in HISTORY and SHORTCUT, or resolver calls on those
        // URIs find no provider.
        Robolectric.setupContentProvider(DroidFilesContentProvider.class, "com.gn.droidfiles.cm.provider");
        // Both the general storage state and the state for root itself are set to mounted, so
        // either kind of query sees usable storage.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a phone, unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Singletons outlive a test's application.
        for (Class<?> type : new Class<?>[]{StorageHelper.class, ThumbnailLoader.class}) {
            // Setting the static instance field to null drops the singleton kept from an earlier
            // test's application.
            Field f = type.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The selection and the default menu id are static too, so they are reset: each test
        // starts with nothing selected and menu id 0.
        SelectionStore.getInstance().clear();
        MenuActions.defaultMenuId = 0;
        return app;
    }

    /**
     * Writes length zero bytes to path under dir, creating missing parent folders first, and
     * overwrites an existing file. For example, "a/b.txt" with length 3 makes folder a and a
     * 3-byte file in it.
     */
    static File file(File dir, String path, int length) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[length]);
        out.close();
        return f;
    }

    /** Runs the main looper, letting timed work such as animations run. */
    static void idle() {
        // Advances the main looper's clock by 500 ms and runs everything that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper and draws the window, so that the drawers move. */
    static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's current size, so the window must already be laid out:
        // createBitmap rejects a width or height of zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Five rounds of idling and drawing, 2.5 s of looper time in all, let drawer movement that
        // advances on each draw finish.
        for (int i = 0; i < 5; i++) {
            idle();
            decor.draw(canvas);
        }
    }

    /** Runs the main looper until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // At most 2000 rounds. Each round sleeps 5 ms of real time so background threads can
        // progress, then idles the looper. The condition is checked before each round, so one that
        // already holds costs no round.
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            Thread.sleep(5);
            idle();
        }
        // The condition is checked once more after the loop, so one that becomes true during the
        // last round still passes.
        if (!condition.call()) throw new AssertionError("timed out");
    }

    /** Each row's shown texts, joined by " | ". */
    static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row gets a fresh holder bound under a throwaway FrameLayout parent. That way
            // rows outside the visible area are read too, and the list's own children are not
            // touched.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(list.getContext()), adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(texts(holder.itemView));
        }
        return rows;
    }

    static String texts(View view) {
        // A hidden TextView counts as empty, and a group joins its non-empty children depth-first.
        // For example, a row with a visible "a.txt", a view that is gone and a visible "3 KB"
        // gives "a.txt | 3 KB". A view that is neither kind gives "".
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = texts(((ViewGroup) view).getChildAt(i));
            if (t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t);
        }
        return sb.toString();
    }

    /** Opens the folder browser as a storage row does. */
    static ActivityController<FileActivity> browse(Application app, File folder, String name) throws Exception {
        // The extras carry the folder's path and the name the browser shows for it.
        Intent intent = new Intent(app, FileActivity.class).putExtra("KEY_PATH", folder.getPath()).putExtra("KEY_SHORT_NAME", name);
        ActivityController<FileActivity> controller = Robolectric.buildActivity(FileActivity.class, intent).setup();
        // The browser counts as ready once its list has an adapter and the action bar has a
        // subtitle.
        await(() -> list(controller.get()).getAdapter() != null && controller.get().getSupportActionBar().getSubtitle() != null);
        return controller;
    }

    static RecyclerView list(FileActivity activity) {
        // The lookup searches inside the file_stack view, so the storage_list returned is the one
        // held there.
        return (RecyclerView) activity.findViewById(R.id.file_stack).findViewById(R.id.storage_list);
    }

    static List<String> names(FileActivity activity) {
        FileListAdapter adapter = (FileListAdapter) list(activity).getAdapter();
        List<String> names = new ArrayList<>();
        // Names come from the adapter's items, not from views, so entries outside the visible area
        // count too.
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).name);
        return names;
    }

    static String subtitle(FileActivity activity) {
        // String.valueOf turns a missing subtitle into the text "null" instead of throwing.
        return String.valueOf(activity.getSupportActionBar().getSubtitle());
    }

    /** Long-presses the named row, which opens the actions drawer for it. */
    static void longPress(FileActivity activity, String name) {
        // The named row must be laid out: findViewHolderForAdapterPosition returns null for a row
        // that is not, and an unknown name gives position -1.
        list(activity).findViewHolderForAdapterPosition(names(activity).indexOf(name)).itemView.performLongClick();
        settle(activity);
    }

    /** Picks the drawer entry with this label, as a tap on it does. */
    static void action(FileActivity activity, String label) {
        // The label must equal the whole joined text that rows builds for a drawer row. Its index
        // goes straight to the adapter's click handler instead of a tap on a view.
        RecyclerView menu = (RecyclerView) activity.findViewById(R.id.menu_list);
        ((ActionAdapter) menu.getAdapter()).onItemClick(rows(menu).indexOf(label));
        settle(activity);
    }

    static AlertDialog dialog() {
        // Idles first so a dialog posted by the last action is shown. Returns null when no dialog
        // has appeared.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The host's part: the service the browser starts and binds is built and handed its binder. */
    static FileProcessService bindableService(Application app) {
        // The service is created through its lifecycle, and the binder from its onBind is
        // registered for an equal explicit intent. A bindService with that intent then connects to
        // this same instance.
        FileProcessService service = Robolectric.buildService(FileProcessService.class).create().get();
        Intent intent = new Intent(app, FileProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FileProcessService.class), service.onBind(intent));
        return service;
    }
}
