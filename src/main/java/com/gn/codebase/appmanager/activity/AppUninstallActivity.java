/*
 * Opens the App Manager list in uninstall mode by overriding the fragment index, whatever extra
 * the starting intent carries.
 */
package com.gn.codebase.appmanager.activity;

import com.gn.codebase.appmanager.fragment.AppListFragment;

/**
 * The user apps; a tap asks the system to uninstall one.
 */
public class AppUninstallActivity extends ContainerActivity {

    @Override
    protected int getFragmentIndex() {
        return AppListFragment.MODE_UNINSTALL;
    }
}
