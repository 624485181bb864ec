/*
 * Runs on the IntentService worker thread and compares the installed packages with the packages
 * stored in app_info. The stored names go into a set. Each installed package found there is
 * removed from it, and each one missing queues inserts into both tables, so the set ends up
 * holding only packages no longer installed, whose rows are queued for deletion. All operations go
 * through one applyBatch, and the done broadcast is sent even when the batch fails or nothing
 * changed.
 */
package com.gn.clean.codebase.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.gn.codebase.settings.AppSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Brings app_info and app_usage in line with the installed packages: each new package gets one row
 * in both (label, type 0 user or 1 system), rows of removed packages are deleted. Sends the local
 * broadcast "com.gn.apk.appupdate" when done, which the splash waits for.
 */
public class AppListScanService extends IntentService {

    public AppListScanService() {
        super("AppListScanService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PackageManager pm = getPackageManager();
        ContentResolver cr = getContentResolver();
        // The batch below goes only to appUri's authority, so both URIs must belong to the same
        // provider.
        Uri appUri = Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP"));
        Uri usageUri = Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP_USAGE"));

        Set<String> stored = new HashSet<String>();
        Cursor cursor = cr.query(appUri, new String[]{"_id", "package"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Duplicate package rows collapse into one set entry.
                stored.add(cursor.getString(cursor.getColumnIndex("package")));
            }
            cursor.close();
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            // remove both tests membership and marks the package as still installed.
            if (stored.remove(ai.packageName)) {
                continue;
            }
            ops.add(ContentProviderOperation.newInsert(appUri)
                    .withValue("package", ai.packageName)
                    .withValue("app_name", ai.loadLabel(pm).toString())
                    .withValue("app_type", (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0)
                    .build());
            // The usage row gets only package; memory, pid and the other columns take their table
            // defaults of 0.
            ops.add(ContentProviderOperation.newInsert(usageUri)
                    .withValue("package", ai.packageName)
                    .build());
        }

        // What is left in stored is no longer installed.
        for (String packageName : stored) {
            ops.add(ContentProviderOperation.newDelete(appUri)
                    .withSelection("package=?", new String[]{packageName}).build());
            ops.add(ContentProviderOperation.newDelete(usageUri)
                    .withSelection("package=?", new String[]{packageName}).build());
        }

        if (ops.size() > 0) {
            try {
                cr.applyBatch(appUri.getAuthority(), ops);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.gn.apk.appupdate"));
    }
}
