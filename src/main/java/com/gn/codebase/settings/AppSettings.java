/*
 * Holds process-wide shared objects behind one static field. initialize builds them once from the
 * application context, and callers reach them through store. The preferences wrap two
 * SharedPreferences files, the bus delivers events on the main thread, and the size cache lives in
 * memory only.
 */
package com.gn.codebase.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one settings store: the preferences (the default SharedPreferences, which the settings
 * screens write), the content URIs registered at start, the event bus and the folder-size cache.
 * initialize must run before the first use of store.
 */
public class AppSettings {

    /**
     * Null until initialize runs. Calling initialize again replaces the whole store, including the
     * bus, so subscribers registered on the old bus no longer receive posts.
     */
    public static AppSettings store;

    private final Preferences preferences;
    private final Preferences contentUris;
    private final Bus bus = new MainThreadBus();
    private final SizeCache sizeCache = new SizeCache();

    private AppSettings(Context context) {
        preferences = new Preferences(PreferenceManager.getDefaultSharedPreferences(context));
        contentUris = new Preferences(context.getSharedPreferences("content_uris", Context.MODE_PRIVATE));
    }

    public static void initialize(Context context) {
        // The application context outlives any activity, so holding it here keeps no screen in
        // memory.
        store = new AppSettings(context.getApplicationContext());
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public Preferences getContentUris() {
        return contentUris;
    }

    public Bus getBus() {
        return bus;
    }

    public SizeCache sizeCache() {
        return sizeCache;
    }

    /**
     * Events are posted from worker threads too; subscribers always receive them on the main
     * thread.
     */
    private static class MainThreadBus extends Bus {
        private final Handler handler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            // ThreadEnforcer.ANY stops Otto from rejecting calls made off the main thread; post
            // moves delivery to the main thread instead.
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            // On the main thread the event is delivered at once, before post returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // From any other thread the event is queued, so subscribers see it later and the
                // posting thread does not wait.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
