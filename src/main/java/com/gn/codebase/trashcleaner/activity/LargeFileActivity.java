/*
 * Lists large files found by a scan, lets the user check some, and deletes them through a progress
 * dialog. onCreate reads the path array, measures each file on a background task and installs
 * LargeFileAdapter, which reports checkbox changes back through onSelectionChanged. The select-all
 * box and the delete button label follow the adapter's checked count. The delete button opens a
 * confirmation whose proceed action hands the checked items to DeleteBigFileProgressDialog, and
 * onDeleted drops the deleted items from the list. Back or up returns the removed paths to the
 * caller.
 */
package com.gn.codebase.trashcleaner.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.gn.codebase.customview.decoration.ItemDividerDecoration;
import com.gn.codebase.adapter.FileSelectionListener;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.DisplayUtils;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.adapter.LargeFileAdapter;
import com.gn.codebase.trashcleaner.fragment.DeleteBigFileProgressDialog;
import com.gn.codebase.trashcleaner.whitelist.model.BigFileItem;

import java.io.File;
import java.util.ArrayList;

public class LargeFileActivity extends AppCompatActivity implements FileSelectionListener, DeleteBigFileProgressDialog.DeleteListener {

    private RecyclerView recyclerView;
    private LargeFileAdapter adapter;
    private CheckBox selectAllBox;
    private Button deleteButton;
    private AlertDialog confirmDialog;

    //ask user if he really want to delete
    private void showDeleteConfirm(int count){
        // A count of 1 takes the singular string and anything else the plural, so 3 gives "3"
        // followed by files_count. That text is then found in the formatted message and colored,
        // using its first occurrence.
        String msgFile = count+ getString(count>1? R.string.files_count:R.string.file_count);
        String msgString = String.format(getString(R.string.dialog_big_file_delete_msg), msgFile);
        int msgFileIndex=msgString.indexOf(msgFile);
        SpannableString spannableString= new SpannableString(msgString);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.clean_done_title)),
                msgFileIndex, msgFileIndex + msgFile.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AppSettings.store.getPreferences().getInt("KEY_DIALOG_THEME", R.style.AppCompatTrashCleanerAlertDialogStyle))
                .setTitle(R.string.dialog_warning)
                .setMessage(spannableString)
                .setPositiveButton(R.string.dialog_proceed_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //start delete progress
                        new DeleteBigFileProgressDialog(adapter.getCheckedItems())
                                .show(getSupportFragmentManager(), "deleteDialog");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        confirmDialog = builder.create();
        confirmDialog.show();
    }

    //update delete button based on the number of checked files
    private void updateDeleteButton(){
        // With 0 checked the label is plain; otherwise the count is formatted in, so 4 checked
        // gives delete_files filled with "4".
        int checkedCount = adapter.getCheckedCount();
        if (checkedCount==0)
            deleteButton.setText(getString(R.string.delete));
        else
            deleteButton.setText(String.format(getString(R.string.delete_files), checkedCount+""));
    }

    @Override
    public void onDeleteStarted() {

    }

    @Override
    public void onDeleted(SparseArray<String> paths) {
        // Items whose paths were reported are removed, then the rest are unchecked so the
        // select-all box and the button label start again from zero.
        adapter.removeCheckedItems(paths);
        //un-check all
        adapter.selectAll(false);
        selectAllBox.setChecked(false);

        //hide select all when nothing is left
        if(adapter.getItemCount()==0)
            selectAllBox.setVisibility(View.GONE);

        //update button
        updateDeleteButton();
    }

    @Override
    public void onSelectionChanged() {
        // Called by the adapter on each checkbox change; the select-all box stays ticked only
        // while the adapter reports every item checked.
        selectAllBox.setChecked(adapter.isAllSelected());
        updateDeleteButton();
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK with DELETED_LARGE_FILES_PATHS only when some paths were removed; with none,
        // or no adapter yet, the result is RESULT_CANCELED.
        if(adapter != null) {
            ArrayList<String> pathsToRemove = adapter.getRemovedPaths();
            if (pathsToRemove.size() > 0) {
                Intent data = new Intent();
                data.putStringArrayListExtra("DELETED_LARGE_FILES_PATHS", pathsToRemove);
                setResult(Activity.RESULT_OK, data);
            }
            else setResult(Activity.RESULT_CANCELED, null);
        }
        else setResult(Activity.RESULT_CANCELED, null);

        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //set theme before anything
        setTheme(AppSettings.store.getPreferences().getInt("KEY_MAIN_THEME", R.style.TrashCleanerAppTheme));

        super.onCreate(savedInstanceState);

        //If activity is recreated and dialog was opened close both
        if(savedInstanceState!=null) {
            Fragment deleteDialog = getSupportFragmentManager().findFragmentByTag("deleteDialog");
            if (deleteDialog != null) {
                getSupportFragmentManager().beginTransaction().remove(deleteDialog).commit();
                finish();
            }
        }

        // get attached file path list
        final String[] largePaths = getIntent().getStringArrayExtra("SCANNED_LARGE_FILES_PATHS");

        //setup view
        setContentView(R.layout.activity_large_files);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(android.R.id.list);

        selectAllBox = (CheckBox) findViewById(R.id.select_all);
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked box's new state is applied to every item, then the label is
                // recomputed from the new checked count.
                adapter.selectAll(((CheckBox) v).isChecked());
                updateDeleteButton();
            }
        });

        deleteButton = (Button) findViewById(R.id.delete);
        deleteButton.setBackground(DisplayUtils.getRippleBackground(this));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the list is still loading (no adapter) or nothing is checked, a snackbar
                // says no file is selected instead of opening the confirmation.
                if(adapter!=null){
                    int checkedCount = adapter.getCheckedCount();
                    if(checkedCount!=0){
                        showDeleteConfirm(checkedCount);
                        return;
                    }
                }
                Snackbar.make(recyclerView, R.string.no_file_selected, Snackbar.LENGTH_SHORT).setAction(null, null).show();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ItemDividerDecoration(this, LinearLayoutManager.VERTICAL));

        new AsyncTask(){

            protected ArrayList<BigFileItem> loadFileItems(String... paths){

                ArrayList<BigFileItem> fileItems = new ArrayList<>();

                for (String path : paths) {
                    BigFileItem item = new BigFileItem();
                    item.path = path;
                    // File.length returns 0 for a path that does not exist, so such entries still
                    // appear, with size 0.
                    item.size = new File(path).length();
                    fileItems.add(item);
                }
                return fileItems;
            }

            protected void showFileItems(ArrayList<BigFileItem> fileItems) {
                // Select-all becomes visible only once the items exist, and starts unchecked.
                selectAllBox.setVisibility(View.VISIBLE);
                selectAllBox.setChecked(false);
                adapter = new LargeFileAdapter(LargeFileActivity.this, fileItems, LargeFileActivity.this);
                recyclerView.setAdapter(adapter);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return loadFileItems((String[])params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showFileItems((ArrayList<BigFileItem>)result);
            }
        }.execute(largePaths);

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
}
