/*
 * Main file-browser screen: once read access to external storage is granted, it builds a tabbed
 * pager with one StorageFragment for phone storage and, if an SD card is mounted, a second one for
 * it. It also hosts a history drawer at the start edge and a bookmark drawer at the end edge.
 * Permission is requested in onCreate, and the pager is built there, in onRequestPermissionsResult
 * after a grant, or in onResume when permission is present but viewPager is still null. Opening or
 * closing a drawer changes the title and invalidates the menu, so onCreateOptionsMenu chooses the
 * history, empty or main menu. Bus events close the drawers, and a finished file operation
 * refreshes storage sizes in live fragments.
 */
package com.gn.codebase.droidfiles.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.operation.DrawerCloseEvent;
import com.gn.codebase.droidfiles.operation.FileOperationEvent;
import com.gn.codebase.droidfiles.fragment.BookmarkFragment;
import com.gn.codebase.droidfiles.fragment.HistoryFragment;
import com.gn.codebase.droidfiles.fragment.StorageFragment;
import com.gn.codebase.droidfiles.view.FileProcessView;
import com.gn.codebase.droidfiles.view.WidthDrawerLayout;
import com.gn.codebase.storage.PermissionUtils;
import com.gn.codebase.storage.StorageHelper;
import com.gn.file.codebase.preview.ThumbnailLoader;
import com.squareup.otto.Subscribe;

import java.io.File;

public class MainActivity extends DroidFilesBaseActivity{

    protected ViewPager viewPager;
    private StoragePagerAdapter pagerAdapter;
    protected WidthDrawerLayout drawerLayout;
    private AlertDialog permissionDialog;

    /**
     * Raw paths from StorageHelper before any mount check; the adapter keeps its own filtered
     * copies, which decide the tab count.
     */
    private String phoneStoragePath, sdStoragePath;

    /**
     * Page 0 always shows phone storage and page 1 the SD card, so a position maps to a path by
     * whether it is 0.
     */
    private class StoragePagerAdapter extends FragmentPagerAdapter {

        public StoragePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Filled in getItem and emptied in destroyItem, so getStorageFragment returns null for any
         * position whose fragment is not currently instantiated.
         */
        final SparseArray<StorageFragment> fragments = new SparseArray<StorageFragment>();

        public StorageFragment getStorageFragment(int position){
            return fragments.get(position);
        }

        private String phoneStoragePath, sdStoragePath;

        /**
         * The phone path is kept only if its state is MEDIA_MOUNTED. On KitKat and later the SD
         * path must also be mounted, while older versions also accept MEDIA_UNKNOWN. A null SD
         * path leaves sdStoragePath null. This must run before setAdapter so that getCount already
         * sees the paths.
         */
        public void setStoragePaths(String phonePath, String sdPath){
            File phoneFolder = new File(phonePath);
            if(EnvironmentCompat.getStorageState(phoneFolder).equals(Environment.MEDIA_MOUNTED)){
                phoneStoragePath = phonePath;
            }
            if(sdPath != null){
                File sdFolder = new File(sdPath);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    if(EnvironmentCompat.getStorageState(sdFolder).equals(Environment.MEDIA_MOUNTED)){
                        sdStoragePath = sdPath;
                    }
                }else if(EnvironmentCompat.getStorageState(sdFolder).equals(Environment.MEDIA_MOUNTED) ||
                        EnvironmentCompat.getStorageState(sdFolder).equals(EnvironmentCompat.MEDIA_UNKNOWN)){
                    sdStoragePath = sdPath;
                }
            }
        }

        public String getStoragePath(int position){
            return position == 0 ? phoneStoragePath : sdStoragePath;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Phone mounted with no usable SD gives 1 tab, and both give 2. An unmounted phone
            // path gives 0 tabs even when the SD card is mounted.
            if(phoneStoragePath == null) return 0;
            if(sdStoragePath == null) return 1;
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Any non-zero position gets the SD path, and the second argument is true only for
            // that SD page.
            StorageFragment storageFragment = StorageFragment.newInstance(position == 0 ? phoneStoragePath : sdStoragePath, position != 0);
            fragments.put(position, storageFragment);
            return storageFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.tab_phone_storage) : getString(R.string.tab_sd_storage);
        }
    }

    private void showClearHistoryDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatDroidFilesAlertDialogStyle);
        builder.setTitle(R.string.dialog_clear_history_title)
                .setMessage(R.string.dialog_clear_history_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The history URI comes from settings. Passing a null selection and null
                        // arguments means the delete is not narrowed by this call.
                        String uriStr = AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HISTORY");
                        getContentResolver().delete(Uri.parse(uriStr), null, null);
                        drawerLayout.closeDrawers();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setupPager(){
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new StoragePagerAdapter(getSupportFragmentManager());
        phoneStoragePath = StorageHelper.getInstance(this).getInternalPath();
        sdStoragePath = StorageHelper.getInstance(this).getSdCardPath();
        pagerAdapter.setStoragePaths(phoneStoragePath, sdStoragePath);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onProgress(int processedCount, long bytesProcessed) {
        super.onProgress(processedCount, bytesProcessed);
    }

    @Override
    public void onFinished(String result) {
        super.onFinished(result);
        // Positions run from 0 to the pager's child-view count. Positions with no live fragment,
        // or whose fragment is not attached, are skipped.
        for(int i=0;i<viewPager.getChildCount();i++){
            StorageFragment fragment = pagerAdapter.getStorageFragment(i);
            if(fragment != null && fragment.isAdded())
                fragment.refreshStorageSizes();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_OK) {
            // The granted tree URI gets a persistable read and write grant, and its string is
            // saved under "SD_URI" for later use. Any result other than RESULT_OK, whatever the
            // requestCode, only shows a toast.
            Uri treeUri = resultData.getData();
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            AppSettings.store.getPreferences().putString("SD_URI", treeUri.toString());

        } else Toast.makeText(this, R.string.permission_required, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer on either edge first and leaves the activity only when both
        // drawers are closed.
        if(drawerLayout != null && (drawerLayout.isDrawerOpen(Gravity.START) || drawerLayout.isDrawerOpen(Gravity.END))){
            drawerLayout.closeDrawers();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_droid_files_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        processView = (FileProcessView) findViewById(R.id.file_operation_status_area);
        drawerLayout = (WidthDrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setWidthRatio(1.0f);
        drawerLayout.setListener(new DrawerLayout.SimpleDrawerListener(){
            @Override
            public void onDrawerOpened(View drawerView) {
                if(drawerLayout.isDrawerOpen(Gravity.START))
                    setTitle(R.string.title_history);
                else if(drawerLayout.isDrawerOpen(Gravity.END))
                    setTitle(R.string.title_bookmark);
                // Invalidating makes onCreateOptionsMenu run again, so the menu matches the drawer
                // that is now open.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                setTitle(R.string.app_name_droid_files);
                invalidateOptionsMenu();
            }
        });
        // After recreation the fragment manager restores the fragments already in these
        // containers, so new instances are installed only on a fresh start.
        if(savedInstanceState == null){
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.history_list, HistoryFragment.newInstance())
                    .commitAllowingStateLoss();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.shortcut_list, BookmarkFragment.newInstance())
                    .commitAllowingStateLoss();
        }
        // Request code 102 is the one onRequestPermissionsResult checks. Without permission, the
        // pager is deferred until a grant arrives there or in onResume.
        if(!PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE))
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
        else setupPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before onCreate has assigned the drawer, returning false shows no menu.
        if(drawerLayout == null) return false;
        if(drawerLayout.isDrawerOpen(Gravity.START)){
            getMenuInflater().inflate(R.menu.menu_history, menu);
            String uriStr = AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HISTORY");
            Cursor cursor = getContentResolver().query(Uri.parse(uriStr), new String[]{BaseColumns._ID} , null, null, null);
            // Only _ID is queried because only the row count matters: the clear item shows only
            // when history has at least one row.
            menu.getItem(0).setVisible(cursor != null && cursor.getCount() > 0);
            if(cursor != null) cursor.close();
        }else if(drawerLayout.isDrawerOpen(Gravity.END)){
        }else getMenuInflater().inflate(R.menu.menu_droid_files_main, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing keeps its window from outliving the destroyed
        // activity.
        if(permissionDialog != null && permissionDialog.isShowing()){
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        ThumbnailLoader.getInstance(getApplicationContext()).clearCache();
        super.onDestroy();
    }

    @Subscribe
    public void onDrawerNeedClose(DrawerCloseEvent event){
        drawerLayout.closeDrawers();
    }

    @Override
    @Subscribe
    public void onFileOperation(FileOperationEvent fileOperationEvent) {
        super.onFileOperation(fileOperationEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.menu_search){
            Intent searchIntent = new Intent(this, SearchActivity.class);
            // The current tab's path is passed as the search root, which SearchActivity reads back
            // from "KEY_PATH".
            searchIntent.putExtra("KEY_PATH", ((StoragePagerAdapter)viewPager.getAdapter()).getStoragePath(viewPager.getCurrentItem()));
            startActivity(searchIntent);
            overridePendingTransition(R.anim.pull_up_in, R.anim.scale_out);
        }else if(id == R.id.menu_show_hidden){
            // The stored flag is inverted, and the icon and title follow the old value. For
            // example, false becomes true and the item switches to the show icon and show title.
            boolean showHidden = AppSettings.store.getPreferences().getBoolean("KEY_SHOW_HIDDEN_FILES", false);
            AppSettings.store.getPreferences().putBoolean("KEY_SHOW_HIDDEN_FILES", !showHidden);
            item.setIcon(showHidden ? R.drawable.ic_menu_hide : R.drawable.ic_menu_show);
            item.setTitle(showHidden ? R.string.menu_hide_hidden : R.string.menu_show_hidden);
        }else if(id == R.id.action_clear){
            showClearHistoryDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, is ignored rather than
        // treated as a denial.
        if(grantResults == null || grantResults.length == 0) return;
        switch (requestCode) {
            case 102: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setupPager();
                } else {
                    // If the rationale helper returns null, a fallback dialog offers the app's
                    // settings page or exits the activity.
                    permissionDialog = PermissionUtils.showRationaleDialog(this, Manifest.permission.READ_EXTERNAL_STORAGE, 102, getString(R.string.permission_explanation_read_external));
                    if(permissionDialog == null){
                        permissionDialog = new AlertDialog.Builder(this, R.style.AppCompatDroidFilesAlertDialogStyle)
                                .setMessage(R.string.permission_not_granted)
                                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse("package:" + getPackageName());
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.permission_exit, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create();
                        // Neither back nor an outside tap can dismiss it, so the user must pick
                        // Settings or Exit.
                        permissionDialog.setCancelable(false);
                        permissionDialog.setCanceledOnTouchOutside(false);
                        permissionDialog.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This covers permission granted outside the app, for example from the settings page
        // opened above. The null check keeps an existing pager from being rebuilt.
        if(PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) && viewPager == null){
            setupPager();
            invalidateOptionsMenu();
        }
    }
}
