/*
 * Shows apps with leftover cache passed in by the caller, and drops each one once its cache has
 * been emptied. onCreate reads three parallel arrays of package names, labels and byte sizes. It
 * builds the item list on a background task, then installs DeepCacheAdapter and the shared
 * CacheCleanHandler on the main thread. When a launched screen returns, onActivityResult starts a
 * CacheSizeChecker thread that queries that package's cache size; a small enough result is posted
 * to the handler, which removes the row, refreshes the title and shows a toast. Leaving by back or
 * up returns the packages removed so far.
 */
package com.gn.codebase.trashcleaner.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.gn.codebase.customview.decoration.ItemDividerDecoration;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.adapter.DeepCacheAdapter;
import com.gn.codebase.trashcleaner.whitelist.model.AppCacheItem2;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DeepCacheActivity extends AppCompatActivity{

    /**
     * Static so CacheSizeChecker threads can reach it; it is assigned only once the item list is
     * shown, in showCacheItems.
     */
    private static CacheCleanHandler cacheHandler;
    private RecyclerView recyclerView;
    private BroadcastReceiver receiver;
    private DeepCacheAdapter adapter;

    /**
     * Shows the adapter's remaining total cache size in parentheses, or the bare title when the
     * total is 0, as after the last item has been removed.
     */
    private void updateTitle(){
        long totalSize = adapter.getTotalSize();
        getSupportActionBar().setTitle(totalSize==0? getString(R.string.activity_title_deep_cache):
                getString(R.string.activity_title_deep_cache)+" ("+FileSizeFormatter.formatBytes(totalSize)+")");
    }

    /**
     * Returns RESULT_OK with the removed package names under DELETED_DEEP_CACHE_APPS only when at
     * least one was removed; an empty list or a never-created adapter gives RESULT_CANCELED. The
     * slide animation replaces the default exit transition.
     */
    private void finishWithResult(){
        if(adapter != null) {
            ArrayList<String> removedPackages = adapter.getRemovedPackages();
            if (removedPackages.size() > 0) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("DELETED_DEEP_CACHE_APPS", removedPackages);
                setResult(Activity.RESULT_OK, intent);
            }
            else setResult(Activity.RESULT_CANCELED, null);
        }
        else setResult(Activity.RESULT_CANCELED, null);
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is used as the item's adapter position, so the screen must have been
        // started with the row position as request code. The size check runs whatever resultCode
        // is.
        String packageName = adapter.getItem(requestCode).packageName;
        new CacheSizeChecker(packageName).start();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //set theme before anything
        setTheme(AppSettings.store.getPreferences().getInt("KEY_MAIN_THEME", R.style.TrashCleanerAppTheme));
        // The theme is applied before super.onCreate so that the views inflated below pick it up.
        super.onCreate(savedInstanceState);

        //get data
        final String[] packages = getIntent().getStringArrayExtra("SCANNED_DEEP_CACHE_PACKAGES");
        final String []names = getIntent().getStringArrayExtra("SCANNED_DEEP_CACHE_NAMES");
        final String []sizes = getIntent().getStringArrayExtra("SCANNED_DEEP_CACHE_SIZES");

        // All three arrays must be present and non-empty or the screen closes at once; their
        // lengths are not compared, so names and sizes need at least as many entries as packages.
        if(packages==null||packages.length==0||names==null||names.length==0||sizes==null||sizes.length==0){
            finish();
            return;
        }

        //setup view
        setContentView(R.layout.activity_large_files);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(android.R.id.list);
        Button deleteButton = (Button) findViewById(R.id.delete);
        ((View)deleteButton.getParent()).setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ItemDividerDecoration(this, LinearLayoutManager.VERTICAL));

        // Parsing runs off the main thread; the adapter and handler are created in onPostExecute,
        // so the handler binds to the main thread's looper.
        new AsyncTask(){

            protected ArrayList<AppCacheItem2> loadCacheItems(String []... strings){

                ArrayList<AppCacheItem2> appCacheItems = new ArrayList<>();

                // Index i walks the three arrays in step: package i, name i and size i describe
                // one app. For example packages {a,b}, names {A,B} and sizes {"2048","0"} give two
                // items, the first of 2048 bytes.
                for(int i=0;i<strings[0].length;i++) {
                    AppCacheItem2 appCacheItem = new AppCacheItem2();

                    appCacheItem.packageName = strings[0][i]; // set package
                    appCacheItem.name = strings[1][i]; // set name
                    // Sizes arrive as decimal strings. A non-numeric value throws
                    // NumberFormatException and fails the task.
                    appCacheItem.size = Long.parseLong(strings[2][i]); // set size

                    appCacheItems.add(appCacheItem);
                }
                return appCacheItems;
            }

            protected void showCacheItems(ArrayList<AppCacheItem2> appCacheItems) {
                adapter = new DeepCacheAdapter(DeepCacheActivity.this, appCacheItems);
                recyclerView.setAdapter(adapter);

                //below handler will be used by CacheSizeChecker
                cacheHandler = new CacheCleanHandler(adapter, DeepCacheActivity.this);
                updateTitle();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return loadCacheItems((String[][])params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showCacheItems((ArrayList<AppCacheItem2>)result);
            }
        }.execute(new String [][]{packages, names, sizes});
    }

    @Override
    protected void onDestroy() {
        //unregister receiver
        if(receiver!=null)
        {
            // The finally block clears the field even if unregistering throws, so a later call
            // skips it.
            try{
                LocalBroadcastManager.getInstance(DeepCacheActivity.this).unregisterReceiver(receiver);
            }
            catch (Exception e){}
            finally {
                receiver = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The explanation appears once: the flag defaults to true and is set false right after the
        // dialog is shown.
        if(AppSettings.store.getPreferences().getBoolean("KEY_STUBBORN_CLEAN_EXPLAIN", true))
        {
            new AlertDialog.Builder(this,
                    AppSettings.store.getPreferences().getInt("KEY_DIALOG_THEME", R.style.AppCompatTrashCleanerAlertDialogStyle))
                    .setTitle(R.string.dialog_stubborn_clean_title)
                    .setMessage(R.string.dialog_stubborn_clean_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();

            AppSettings.store.getPreferences().putBoolean("KEY_STUBBORN_CLEAN_EXPLAIN", false);
        }
    }

    /**
     * Runs the package size query on its own thread; the observer callback may arrive off the main
     * thread, so it reaches the UI only through cacheHandler.
     */
    private class CacheSizeChecker extends Thread{

        private String packageName;
        CacheSizeChecker(String packageName){
            this.packageName = packageName;
        }

        @Override
        public void run() {
            PackageManager packageManager = getPackageManager();
            Method getPackageSizeInfo;
            try{
                // getPackageSizeInfo is found by reflection with a String and an
                // IPackageStatsObserver parameter; if lookup or invocation throws, the exception
                // is swallowed and no row changes.
                getPackageSizeInfo = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                getPackageSizeInfo.invoke(packageManager, packageName, new IPackageStatsObserver.Stub(){
                    @Override
                    public void onGetStatsCompleted(final PackageStats stats, boolean succeeded) {
                        // the YouTube app keeps a slightly larger cache even after clearing
                        if(succeeded&&
                                ((stats.cacheSize <= 64 * 1024
                                        ||(packageName.equals("com.google.android.youtube")&&stats.cacheSize<=156*1024)))) {

                            cacheHandler.obtainMessage(CacheCleanHandler.SHOW_ANIMATION, packageName).sendToTarget();
                        }
                    }
                });
            }
            catch (Exception e){}
        }
    }

    /**
     * Holds adapter and activity weakly so pending messages do not keep them alive; it is built on
     * the main thread, so handleMessage runs there and may touch views.
     */
    private class CacheCleanHandler extends Handler {
        private final static int SHOW_ANIMATION = 0;
        private final WeakReference<DeepCacheAdapter> adapterRef;
        private final WeakReference<DeepCacheActivity> activityRef;

        CacheCleanHandler(DeepCacheAdapter adapter, DeepCacheActivity activity) {
            adapterRef = new WeakReference<>(adapter);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_ANIMATION:
                    // removeItemByPackage returns the removed item's size, which the toast reports
                    // as the amount cleaned.
                    long cacheSize = adapterRef.get().removeItemByPackage((String)msg.obj);
                    activityRef.get().updateTitle();
                    Toast.makeText(getApplicationContext(), String.format(getString(R.string.m_boost_cleaned),
                            FileSizeFormatter.formatBytes(cacheSize)), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }
}
