/*
 * Applies the stored main theme and adds CpuDetailFragment with the launching intent's extras.
 */
package com.gn.droidoptimizer.activity;

import android.os.Bundle;

import com.gn.codebase.activity.ToolbarActivity;
import com.gn.codebase.memorybooster.fragment.CpuDetailFragment;
import com.gn.codebase.settings.AppSettings;
import com.gn.droidcleaner.R;

/**
 * Hosts CpuDetailFragment, opened from the dashboard's CPU readout; the intent's extras are its
 * arguments.
 */
public class CpuDetailActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses the stored style id, or MemoryBoosterAppTheme when none was saved. It is set before
        // super.onCreate so the base class's views use it.
        setTheme(AppSettings.store.getPreferences().getInt("KEY_MAIN_THEME", R.style.MemoryBoosterAppTheme));
        super.onCreate(savedInstanceState);
        // Skipped on recreation, when the fragment manager brings the fragment back with its
        // arguments. Null extras give the fragment null arguments.
        if (savedInstanceState == null) {
            CpuDetailFragment fragment = new CpuDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
