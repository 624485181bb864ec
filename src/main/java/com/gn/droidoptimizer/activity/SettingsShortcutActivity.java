/*
 * Hosts the shortcut settings fragment under the settings theme. Back finishes it with a
 * slide-left and slide-right-out transition.
 */
package com.gn.droidoptimizer.activity;

import android.os.Bundle;

import com.gn.codebase.activity.ToolbarActivity;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.fragment.SettingsShortcutFragment;
import com.gn.droidoptimizer.theme.ThemeUtils;

public class SettingsShortcutActivity extends ToolbarActivity {
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getSettingsThemeStyle(this));
        super.onCreate(savedInstanceState);
        // Runs on every onCreate, and replace swaps any restored fragment in the container for a
        // new one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SettingsShortcutFragment.newInstance())
                .commit();
    }
}
