/*
 * Hosts the settings fragment under the settings theme. It is started by BaseMainActivity for
 * result, and back finishes it with the scale-in and pull-down transition.
 */
package com.gn.droidoptimizer.activity;

import android.os.Bundle;

import com.gn.codebase.activity.ToolbarActivity;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.fragment.SettingsFragment;
import com.gn.droidoptimizer.theme.ThemeUtils;

public class SettingsActivity extends ToolbarActivity {
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.pull_down_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getSettingsThemeStyle(this));
        super.onCreate(savedInstanceState);
        // This uses replace rather than add, so on recreation the restored fragment is swapped for
        // a fresh instance.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SettingsFragment.newInstance())
                .commit();
    }
}
