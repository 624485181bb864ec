/*
 * Hosts one AppListFragment under a toolbar and takes both its mode and its title from one index,
 * which subclasses can fix by overriding getFragmentIndex.
 */
package com.gn.codebase.appmanager.activity;

import android.os.Bundle;

import com.gn.codebase.R;
import com.gn.codebase.activity.ToolbarActivity;
import com.gn.codebase.appmanager.fragment.AppListFragment;
import com.gn.codebase.settings.AppSettings;

/**
 * Shows one App Manager list, picked by the int extra EXTRA_KEY_FRAGMENT: 0 backup, 1 APK
 * install, 2 app move.
 */
public class ContainerActivity extends ToolbarActivity {
    /**
     * Indexed by mode, so its order must follow AppListFragment's MODE_ constants; an index
     * outside 0 to 3 throws when the title is set.
     */
    private static final int[] titles = {R.string.side_menu_app_backup, R.string.side_menu_apk_install,
            R.string.side_menu_app_move, R.string.side_menu_app_uninstall};

    protected int getFragmentIndex() {
        return getIntent().getIntExtra("EXTRA_KEY_FRAGMENT", AppListFragment.MODE_BACKUP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved theme must be applied before super.onCreate, because that call inflates the
        // views with it.
        setTheme(AppSettings.store.getPreferences().getInt("KEY_MAIN_THEME", R.style.DroidOptimizerAppNormalThemeGreen));
        super.onCreate(savedInstanceState);
        setTitle(titles[getFragmentIndex()]);

        // After a configuration change the fragment manager restores the existing fragment, so
        // adding one again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, AppListFragment.newInstance(getFragmentIndex()))
                    .commit();
        }
    }
}
