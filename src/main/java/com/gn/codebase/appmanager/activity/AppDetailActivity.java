/*
 * Shows one installed package's details and offers to uninstall it. onCreate reads the package
 * name from the intent and closes with a toast if it is not installed. Otherwise it builds label
 * and value rows from the package info and hands them to AdWareDetailAdapter as maps with name and
 * value keys. The uninstall button starts the system delete screen for a result, and
 * onActivityResult checks whether the package still exists, returning RESULT_OK and finishing only
 * when it is gone.
 */
package com.gn.codebase.appmanager.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.codebase.R;
import com.gn.codebase.activity.BaseActivity;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.storage.TimeFormatUtils;
import com.gn.codebase.trashcleaner.adapter.AdWareDetailAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Details of the app named by EXTRA_KEY_PACKAGE_ID, in the adware detail screen's rows, with
 * uninstall. It closes once the package is gone.
 */
public class AppDetailActivity extends BaseActivity {
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window and views are inflated with
        // it; the green theme is used when none is stored.
        setTheme(AppSettings.store.getPreferences().getInt("KEY_MAIN_THEME", R.style.DroidOptimizerAppNormalThemeGreen));
        super.onCreate(savedInstanceState);

        packageName = getIntent().getStringExtra("EXTRA_KEY_PACKAGE_ID");
        PackageManager packageManager = getPackageManager();
        PackageInfo info;
        try {
            // Flags 0 suffice: version, first install time and applicationInfo come with the basic
            // PackageInfo.
            info = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, R.string.app_is_not_installed, Toast.LENGTH_SHORT).show();
            finish();
            // Returning before setContentView means nothing else is set up for an activity that is
            // finishing.
            return;
        }

        setContentView(R.layout.activity_adware_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ApplicationInfo applicationInfo = info.applicationInfo;
        // The icon may be shown later, once the loader's background thread has it.
        IconLoader.getInstance(getApplicationContext()).loadIcon(packageName, (ImageView) findViewById(R.id.app_icon));
        ((TextView) findViewById(R.id.app_title)).setText(applicationInfo.loadLabel(packageManager));

        // names and values are parallel arrays paired by index below, so a new row needs an entry
        // in both at the same place; a value can be null, as the size and path are when
        // publicSourceDir is null.
        String[] names = new String[]{
                getString(R.string.app_detail_package_name),
                getString(R.string.app_detail_version_code),
                getString(R.string.app_detail_version_name),
                getString(R.string.app_detail_size),
                getString(R.string.app_detail_install_time),
                getString(R.string.app_detail_install_location),
                getString(R.string.app_detail_install_path)
        };
        // The size is that of the app's APK file.
        String[] values = new String[]{packageName,
                info.versionCode + "",
                info.versionName,
                applicationInfo.publicSourceDir != null ? FileSizeFormatter.formatBytes(new File(applicationInfo.publicSourceDir).length()) : null,
                TimeFormatUtils.formatInstallTime(this, info.firstInstallTime),
                getString((applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0
                        ? R.string.app_detail_sd_storage : R.string.app_detail_phone_storage),
                applicationInfo.publicSourceDir
        };
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        // Each row is a separate map holding the label under name and the text under value.
        for (int i = 0; i < names.length; i++) {
            HashMap<String, String> item = new HashMap<>();
            item.put("name", names[i]);
            item.put("value", values[i]);
            items.add(item);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AdWareDetailAdapter(this, items));

        findViewById(R.id.uninstall_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is not checked; any return from the delete screen leads to the
                // presence check.
                startActivityForResult(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)), 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the result, the package's absence is what shows the uninstall was done.
        try {
            // Still installed means the user cancelled or the delete did not happen, and the
            // screen stays open.
            getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // RESULT_OK tells the caller that the package was removed.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts as Back, returning to the screen that opened this one.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
