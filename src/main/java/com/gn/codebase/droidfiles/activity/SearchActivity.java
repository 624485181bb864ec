/*
 * Search screen opened from the main screen: the toolbar holds an expanded SearchView, and
 * submitting a query cancels any running SearchLoader scan and starts a new one rooted at the
 * "KEY_PATH" extra. Loader callbacks show each scanned directory on a progress line and turn each
 * found path into a FileItem added to the result list. When the scan ends, the progress line is
 * hidden and an empty-result notice may appear. Editing the query cancels the scan, and collapsing
 * the search view or pressing back closes the screen with a slide-down transition.
 */
package com.gn.codebase.droidfiles.activity;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.gn.codebase.customview.decoration.ItemDividerDecoration;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.adapter.SearchResultAdapter;
import com.gn.codebase.droidfiles.operation.FileOperationEvent;
import com.gn.codebase.droidfiles.helper.SearchLoader;
import com.gn.codebase.droidfiles.data.FileItem;
import com.gn.codebase.droidfiles.view.FileProcessView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class SearchActivity extends DroidFilesBaseActivity implements MenuItemCompat.OnActionExpandListener, SearchView.OnQueryTextListener{

    private SearchView searchView;
    private TextView progressText;
    private RecyclerView resultList;
    private SearchResultAdapter resultAdapter;
    private SearchLoader searchLoader;

    public void performSearch(String keyword){
        // Earlier results are dropped first, so the list only shows hits for this keyword.
        resultAdapter.clear();
        progressText.setVisibility(View.VISIBLE);
        // Lower-casing with Locale.ENGLISH keeps the filter the same regardless of device locale
        // rules, such as Turkish dotted and dotless i.
        resultAdapter.setFilterText(keyword.toLowerCase(Locale.ENGLISH));
        String rootPath = getIntent().getStringExtra("KEY_PATH");
        searchLoader.search(rootPath, keyword, new SearchLoader.SearchCallback() {

            @Override
            public void onDirectoryScanned(String currentPath) {
                progressText.setText(getString(R.string.scanning) + currentPath);
            }

            @Override
            public void onSearchComplete(boolean completed) {
                progressText.setVisibility(View.GONE);
                // The notice appears only if the loader reports a completed scan and nothing was
                // added, so a scan ended early shows no notice.
                if(resultAdapter.getItemCount() == 0 && completed){
                    Snackbar.make(resultList, R.string.snack_bar_search_no_found, Snackbar.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFileFound(String fileFullPath) {
                // Each hit is built from the file on disk. For "/x/photo.jpg" the name is
                // "photo.jpg", the extension is "jpg" and the size is the file length. Directories
                // get an empty extension. mimeType is set to the name.
                File file = new File(fileFullPath);
                FileItem fileItem = new FileItem();
                fileItem.path = fileFullPath;
                fileItem.name = file.getName();
                fileItem.mimeType = fileItem.name;
                fileItem.directory = file.isDirectory();
                fileItem.extension = fileItem.directory ? "" : FilenameUtils.getExtension(fileItem.name);
                fileItem.size = file.length();
                resultAdapter.addItem(fileItem);
            }
        });
    }

    /**
     * After onDestroy sets searchLoader to null, this does nothing.
     */
    public void cancelSearch(){
        if(searchLoader != null){
            searchLoader.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The enter and exit animations reverse the pull_up_in and scale_out pair that
        // MainActivity uses to open this screen.
        overridePendingTransition(R.anim.scale_in, R.anim.pull_down_out);
    }

    // Activity methods.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setTitle(getString(R.string.search));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        processView = (FileProcessView) findViewById(R.id.file_operation_status_area);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The SearchView is created here rather than from a menu layout, because
        // onCreateOptionsMenu installs it as the action view of a menu item it adds itself.
        searchView = new SearchView(this, null, R.attr.searchViewStyle);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
        searchView.findViewById(R.id.search_edit_frame).setBackgroundResource(R.drawable.search_bg);
        // This keeps the keyboard up so typing can start right away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        progressText = (TextView) findViewById(R.id.search_progress);
        resultList = (RecyclerView) findViewById(R.id.search_result_list);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setHasFixedSize(true);
        int animTime = getResources().getInteger(R.integer.activity_anim_time);
        resultList.getItemAnimator().setAddDuration(animTime);
        resultList.getItemAnimator().setRemoveDuration(animTime);
        resultList.getItemAnimator().setMoveDuration(animTime);
        resultList.getItemAnimator().setChangeDuration(animTime);
        resultList.addItemDecoration(new ItemDividerDecoration(this, LinearLayoutManager.VERTICAL));
        if(resultAdapter == null){
            resultAdapter = new SearchResultAdapter(this, new ArrayList<FileItem>());
        }
        resultList.setAdapter(resultAdapter);
        searchLoader = new SearchLoader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single item uses the prebuilt searchView and is expanded at once, so the screen
        // opens in search mode.
        MenuItem searchItem = menu.add(android.R.string.search_go);
        MenuItemCompat.setActionView(searchItem, searchView);
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.expandActionView(searchItem);
        // The listener is attached after the item has been expanded, so that first expansion does
        // not reach onMenuItemActionExpand.
        MenuItemCompat.setOnActionExpandListener(searchItem, this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the scan from delivering callbacks to a destroyed activity, and the
        // null marks the loader as gone for cancelSearch.
        if(searchLoader != null){
            searchLoader.cancel();
            searchLoader = null;
        }
        super.onDestroy();
    }
    /**
     * File operation event.
     */
    @Subscribe
    @Override
    public void onFileOperation(FileOperationEvent event) {
        super.onFileOperation(event);
    }

    // OnActionExpandListener methods.

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing the search view closes the whole screen instead of leaving an empty toolbar.
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.pull_down_out);
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return false;
    }

    // OnQueryTextListener methods.

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke stops the running scan. New results come only on submit, and clearing
        // the text also empties the list.
        cancelSearch();
        if(newText.equals("")) resultAdapter.clear();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The old scan is cancelled before the new one starts, so results from two keywords do not
        // mix. Clearing focus hides the keyboard while results load.
        cancelSearch();
        searchView.clearFocus();
        performSearch(query);
        return false;
    }
}
