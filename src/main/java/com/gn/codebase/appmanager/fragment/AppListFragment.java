/*
 * Builds, shows and acts on one App Manager list whose behaviour is fixed by the mode passed to
 * newInstance. onCreateView reads the mode, installs an empty AppAdapter and starts a LoadTask,
 * which builds the rows off the main thread with loadItems and then swaps them into the adapter's
 * list. A tap comes back through onItemClick, which either starts a BackupTask or launches a
 * system screen. For uninstall, the tapped package is held in uninstallingPackage until
 * onActivityResult checks it.
 */
package com.gn.codebase.appmanager.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gn.clean.codebase.model.AppInfo;
import com.gn.codebase.R;
import com.gn.codebase.adapter.ItemClickListener;
import com.gn.codebase.appmanager.adapter.AppAdapter;
import com.gn.codebase.storage.PermissionUtils;
import com.gn.codebase.storage.StorageHelper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The App Manager's lists, by mode: 0 backup (the user apps; a tap copies the app's APK into the
 * backup folder), 1 APK install (the APK files on storage; a tap hands one to the system
 * installer), 2 app move (the user apps; a tap opens the system's app details, where moving
 * happens), 3 uninstall (the user apps; a tap asks the system to uninstall, and the row goes once
 * the package is gone).
 */
public class AppListFragment extends Fragment implements ItemClickListener {
    public static final int MODE_BACKUP = 0;
    public static final int MODE_APK_INSTALL = 1;
    public static final int MODE_APP_MOVE = 2;
    public static final int MODE_UNINSTALL = 3;

    /**
     * These request codes only need to differ from each other, so that onRequestPermissionsResult
     * and onActivityResult can tell their callbacks apart.
     */
    private static final int REQUEST_UNINSTALL = 1;
    private static final int REQUEST_STORAGE = 2;

    private int mode;
    private AppAdapter adapter;
    /**
     * Set just before the uninstall screen is launched and cleared after its result, because that
     * result does not name the package.
     */
    private String uninstallingPackage;

    /**
     * The mode travels in the arguments bundle, so it survives the system recreating the fragment.
     */
    public static AppListFragment newInstance(int mode) {
        AppListFragment fragment = new AppListFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the installed APK of packageName into the "AppBackup" folder of the primary storage
     * as "package_versionName.apk", replacing an earlier copy of the same version, and returns the
     * copy.
     */
    public static File backupApk(Context context, String packageName) throws PackageManager.NameNotFoundException, IOException {
        // Throws NameNotFoundException when the package is not installed and IOException when the
        // copy fails; BackupTask turns either one into a failure message.
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
        File backupDir = new File(StorageHelper.getInstance(context).getInternalPath(), "AppBackup");
        // For example, package com.example at versionName 1.2 gives com.example_1.2.apk, so each
        // version keeps its own file.
        File backup = new File(backupDir, packageName + "_" + info.versionName + ".apk");
        FileUtils.copyFile(new File(info.applicationInfo.publicSourceDir), backup);
        return backup;
    }

    /**
     * Runs on LoadTask's background thread and reads only the mode field and the given context; it
     * returns a new list rather than touching the adapter's list.
     */
    private ArrayList<AppInfo> loadItems(Context context) {
        ArrayList<AppInfo> items = new ArrayList<>();
        if (mode == MODE_APK_INSTALL) {
            // An APK row carries the file's path where an app row carries the package name.
            for (String path : StorageHelper.getInstance(context).findAllApkFiles()) {
                AppInfo item = new AppInfo();
                item.setLabel(new File(path).getName());
                item.setPackageName(path);
                items.add(item);
            }
            // APK rows are returned in the order the storage scan found them; only app rows are
            // sorted.
            return items;
        }
        PackageManager packageManager = context.getPackageManager();
        for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(0)) {
            // System apps can be neither backed up, moved nor uninstalled here.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            AppInfo item = new AppInfo();
            item.setLabel(applicationInfo.loadLabel(packageManager).toString());
            item.setPackageName(applicationInfo.packageName);
            item.setUid(applicationInfo.uid);
            items.add(item);
        }
        // Labels are compared ignoring case, so "alpha" comes before "Beta", where a plain
        // compareTo would put "Beta" first.
        Collections.sort(items, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        });
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mode = getArguments().getInt("mode");
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.appmgr_fragment_app_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts empty and keeps this list for its whole life; LoadTask later fills
        // the same list instead of creating a new adapter.
        adapter = new AppAdapter(getActivity(), new ArrayList<AppInfo>(), this);
        recyclerView.setAdapter(adapter);

        // Backups are written to and APK files found on the shared storage.
        if ((mode == MODE_BACKUP || mode == MODE_APK_INSTALL)
                && !PermissionUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The request is asynchronous, so the LoadTask below starts at once without waiting
            // for an answer.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
        new LoadTask().execute();
        return recyclerView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Without the permission the first scan found nothing, so it runs again.
        if (requestCode == REQUEST_STORAGE && mode == MODE_APK_INSTALL
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new LoadTask().execute();
        }
    }

    @Override
    public void onItemClick(int position) {
        // In APK install mode this value is the file path, not a package name.
        String packageName = adapter.getItems().get(position).getPackageName();
        switch (mode) {
            case MODE_BACKUP:
                // The application context is passed so that the backup can finish and show its
                // toast even if this fragment goes away.
                new BackupTask(getActivity().getApplicationContext()).execute(packageName);
                break;
            case MODE_APK_INSTALL:
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(Uri.fromFile(new File(packageName)), "application/vnd.android.package-archive");
                startActivity(installIntent);
                break;
            case MODE_APP_MOVE:
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
                break;
            case MODE_UNINSTALL:
                uninstallingPackage = packageName;
                // Started for a result only so that onActivityResult runs when the user leaves the
                // uninstall screen.
                startActivityForResult(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)), REQUEST_UNINSTALL);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_UNINSTALL || uninstallingPackage == null) return;
        // Whatever the result, the package's absence is what shows the uninstall was done.
        try {
            getActivity().getPackageManager().getPackageInfo(uninstallingPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ArrayList<AppInfo> items = adapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                // Only the first row with that package is removed; the list holds each installed
                // package once.
                if (uninstallingPackage.equals(items.get(i).getPackageName())) {
                    adapter.removeItem(i);
                    break;
                }
            }
        }
        // Cleared whether or not the package went, so a later result for this request code does
        // nothing.
        uninstallingPackage = null;
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<AppInfo>> {
        /**
         * Captured when the task is constructed on the main thread, because getActivity may return
         * null by the time the background work runs.
         */
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... params) {
            return loadItems(context);
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> items) {
            // Replaces the adapter's contents in place, so a reload after the permission grant
            // overwrites the first, possibly empty, result instead of adding to it.
            ArrayList<AppInfo> shown = adapter.getItems();
            shown.clear();
            shown.addAll(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it takes the package name as its single
     * parameter and yields the backup file, or null on failure.
     */
    private static class BackupTask extends AsyncTask<String, Void, File> {
        private final Context context;

        BackupTask(Context context) {
            this.context = context;
        }

        @Override
        protected File doInBackground(String... params) {
            try {
                return backupApk(context, params[0]);
            } catch (PackageManager.NameNotFoundException | IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(File backup) {
            // The success message receives the backup's absolute path as its format argument.
            Toast.makeText(context, backup != null ? context.getString(R.string.appmgr_backup_done, backup.getAbsolutePath())
                    : context.getString(R.string.appmgr_backup_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
