/*
 * Shows recorded data usage: two totals read from a base usage provider and a list of apps read
 * from an app usage provider, both at content URIs looked up by key in the app settings. The list
 * adapter observes its cursor. On a change it re-queries the apps and recomputes the totals, so
 * both views follow new records. Opening the screen may also start DataMonitorService.
 */
package com.gn.droidoptimizer.activity.tool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.codebase.activity.ToolbarActivity;
import com.gn.codebase.adapter.BaseCursorAdapter;
import com.gn.codebase.appmanager.adapter.AppAdapter;
import com.gn.codebase.datamonitor.service.DataMonitorService;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.theme.ThemeUtils;

/**
 * Data Monitor, from the side menu and shortcut 4: the bytes received and sent in all and over
 * mobile data, and the apps by data used, as DataMonitorService recorded them.
 */
public class DataMonitorActivity extends ToolbarActivity {
    private Uri appDataUri;
    private Uri baseDataUri;
    private TextView totalText;
    private TextView mobileText;
    private DataUsageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getNormalThemeStyle(this));
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name_data_monitor);
        getLayoutInflater().inflate(R.layout.appmgr_data_monitor, (ViewGroup) findViewById(R.id.container), true);
        appDataUri = Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP_DATA_USAGE"));
        baseDataUri = Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP_BASE_USAGE"));
        totalText = (TextView) findViewById(R.id.data_monitor_total);
        mobileText = (TextView) findViewById(R.id.data_monitor_mobile);

        RecyclerView recyclerView = (RecyclerView) findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The observer flag makes the adapter hear changes to the queried data, and those changes
        // reach onContentChanged below.
        adapter = new DataUsageAdapter(this, queryApps(), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        recyclerView.setAdapter(adapter);
        // Totals are read once here, and again on every content change.
        showTotals();

        // Opening the screen records the latest traffic while monitoring is on (on when unset).
        if (AppSettings.store.getPreferences().getBoolean(getString(R.string.pref_data_monitor_enabled), true))
            startService(new Intent(this, DataMonitorService.class));
    }

    @Override
    public void onDestroy() {
        // Done before super.onDestroy so the adapter lets go of the app cursor as the screen goes.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    private Cursor queryApps() {
        // Sorted by rx + tx descending, so the app with the most bytes in both directions comes
        // first. For example, 5 MB received plus 1 MB sent (6 MB) ranks above 4 MB plus 1 MB (5
        // MB).
        return getContentResolver().query(appDataUri, null, null, null, "rx + tx DESC");
    }

    private void showTotals() {
        // Index 0 holds received bytes and index 1 sent bytes. Both stay 0 when the cursor is null
        // or empty, and the labels then show zero.
        long[] total = new long[2];
        long[] mobile = new long[2];
        Cursor cursor = getContentResolver().query(baseDataUri, new String[]{"name", "rx", "tx"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A row named "mobile" fills the mobile pair and any other name fills the total
                // pair. Because values are assigned rather than added, a later non-mobile row
                // replaces an earlier one.
                long[] target = "mobile".equals(cursor.getString(0)) ? mobile : total;
                target[0] = cursor.getLong(1);
                target[1] = cursor.getLong(2);
            }
            cursor.close();
        }
        totalText.setText(getString(R.string.appmgr_data_total, FileSizeFormatter.formatBytes(total[0]), FileSizeFormatter.formatBytes(total[1])));
        mobileText.setText(getString(R.string.appmgr_data_mobile, FileSizeFormatter.formatBytes(mobile[0]), FileSizeFormatter.formatBytes(mobile[1])));
    }

    /**
     * One row per app_data row: the app's icon and label, and its bytes received and sent.
     */
    private class DataUsageAdapter extends BaseCursorAdapter {

        DataUsageAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppAdapter.AppViewHolder(LayoutInflater.from(context).inflate(R.layout.appmgr_list_item_app, parent, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            AppAdapter.AppViewHolder appHolder = (AppAdapter.AppViewHolder) holder;
            // The package name keys both the label lookup and the icon load below.
            String packageName = cursor.getString(cursor.getColumnIndex("package"));
            PackageManager packageManager = context.getPackageManager();
            // A package that is no longer installed has no label, so the row falls back to showing
            // its package name.
            try {
                appHolder.primaryText.setText(packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                appHolder.primaryText.setText(packageName);
            }
            appHolder.secondaryText.setText(getString(R.string.appmgr_data_app,
                    FileSizeFormatter.formatBytes(cursor.getLong(cursor.getColumnIndex("rx"))),
                    FileSizeFormatter.formatBytes(cursor.getLong(cursor.getColumnIndex("tx")))));
            IconLoader.getInstance(context.getApplicationContext()).loadIcon(packageName, appHolder.iconView);
        }

        /**
         * Runs when the observed data changes. A fresh app cursor replaces the old one and the
         * totals are read again, so the list and the totals stay in step.
         */
        @Override
        protected void onContentChanged() {
            changeCursor(queryApps());
            showTotals();
        }
    }
}
