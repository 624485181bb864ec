/*
 * Base application setup. It creates the shared settings store, then runs the core application's
 * startup, then records nine content provider URIs under named keys, and finally installs
 * LeakCanary. Subclasses rely on this order: they call super.onCreate before touching
 * AppSettings.store.
 */
package com.gn.droidoptimizer;

import com.gn.codebase.CoreApplication;
import com.gn.codebase.settings.AppSettings;
import com.squareup.leakcanary.LeakCanary;

public abstract class BaseApplication extends CoreApplication {

  @Override
  public void onCreate() {
    // Must come before any use of AppSettings.store, here and in subclasses after
    // super.onCreate returns.
    AppSettings.initialize(getApplicationContext());

    // Runs only after the settings store exists, so the core startup can use it.
    super.onCreate();

    // The URIs are grouped by provider authority; other code looks each one up by its key in the
    // content URI store.
    AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_APP_BASE_USAGE", "content://com.gn.datamonitor.cm.provider/base_data");
    AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_APP_DATA_USAGE", "content://com.gn.datamonitor.cm.provider/app_data");

    AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_TRASH_CLEANER", "content://com.gn.trashcleaner.cm.provider/white_list");

    AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_HISTORY", "content://com.gn.droidfiles.cm.provider/history");
    AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_SHORTCUT", "content://com.gn.droidfiles.cm.provider/shortcut");

    AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_APP", "content://com.gn.appmanager.cm.provider/app_info");
    AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_WHITE_LIST", "content://com.gn.appmanager.cm.provider/white_list");
    AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_APP_USAGE", "content://com.gn.appmanager.cm.provider/app_usage");
    AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_HIBERNATE_LIST", "content://com.gn.appmanager.cm.provider/hibernate_list");
    // Installed last, after all settings have been written; LeakCanary watches for leaked objects.
    LeakCanary.install(this);
  }
}
