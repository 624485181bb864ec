/*
 * Shows details for the single path given in the KEY_PATH intent extra inside a
 * FileDetailFragment, below the toolbar, with the base activity's file-operation status area.
 */
package com.gn.codebase.droidfiles.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.operation.FileOperationEvent;
import com.gn.codebase.droidfiles.fragment.FileDetailFragment;
import com.gn.codebase.droidfiles.view.FileProcessView;
import com.squareup.otto.Subscribe;

public class FileDetailActivity extends DroidFilesBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        processView = ((FileProcessView) findViewById(R.id.file_operation_status_area));

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, FileDetailFragment.newInstance(getIntent().getStringExtra("KEY_PATH"))).commit();
        }
    }

    @Override
    @Subscribe
    public void onFileOperation(FileOperationEvent fileOperationEvent) {
        // Receives every FileOperationEvent through Otto and hands it unchanged to the base class.
        super.onFileOperation(fileOperationEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home behaves like the back button, and the item still falls through to the base handling
        // afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
