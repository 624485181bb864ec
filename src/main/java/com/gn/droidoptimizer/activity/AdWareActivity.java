/*
 * Sets the activity theme and adds AdwareFragment to the container once.
 */
package com.gn.droidoptimizer.activity;

import android.os.Bundle;

import com.gn.codebase.activity.ToolbarActivity;
import com.gn.codebase.trashcleaner.fragment.AdwareFragment;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.theme.ThemeUtils;

/**
 * Side menu "adware": hosts AdwareFragment, which scans the installed apps and loads its own banner.
 */
public class AdWareActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class's views are built with this theme.
        setTheme(ThemeUtils.getNormalThemeStyle(this));
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, AdwareFragment.newInstance())
                    .commit();
        }
    }
}
