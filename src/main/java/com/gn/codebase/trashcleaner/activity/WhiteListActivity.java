/*
 * Hosts the whitelist screen. It applies the saved main theme, sets up a toolbar with an up arrow,
 * and places the whitelist fragment in the container on first creation.
 */
package com.gn.codebase.trashcleaner.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.fragment.WhiteListFragment;

public class WhiteListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppSettings.store.getPreferences().getInt("KEY_MAIN_THEME", R.style.TrashCleanerAppTheme));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container_with_static_tb);

        Toolbar mainToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, so no second copy is stacked.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, WhiteListFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow behaves exactly like the back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
