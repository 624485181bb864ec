/*
 * Activity base that lays out a toolbar over a fragment container and maps the Up arrow to the
 * back action.
 */
package com.gn.codebase.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gn.codebase.R;

/**
 * A toolbar as action bar, with Up going back, above a container that subclasses fill with a
 * fragment.
 */
public class ToolbarActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar can be found, and getSupportActionBar is
        // non-null only after setSupportActionBar.
        setContentView(R.layout.foundation_activity_toolbar);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
