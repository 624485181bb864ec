/*
 * Shows four buttons and turns a tap into a screen. The first three start ContainerActivity with
 * the button's index as the fragment extra, and the last starts the uninstall screen.
 */
package com.gn.droidoptimizer.activity.tool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.activity.ToolbarActivity;
import com.gn.codebase.appmanager.activity.AppUninstallActivity;
import com.gn.codebase.appmanager.activity.ContainerActivity;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.theme.ThemeUtils;

/**
 * Entry of the App Manager from shortcut 3: opens app backup, APK install, app move and uninstall.
 */
public class AppManagerActivity extends ToolbarActivity implements View.OnClickListener {
    /**
     * The index of each of the first three ids is the value sent as EXTRA_KEY_FRAGMENT, so
     * reordering them changes which screen a button opens.
     */
    private static final int[] buttonIds = {R.id.appmgr_backup, R.id.appmgr_apk_install, R.id.appmgr_app_move, R.id.appmgr_uninstall};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getNormalThemeStyle(this));
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name_app_manager);
        getLayoutInflater().inflate(R.layout.appmgr_app_manager, (ViewGroup) findViewById(R.id.container));
        for (int id : buttonIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The buttons are in the order of ContainerActivity's EXTRA_KEY_FRAGMENT; uninstall is last.
        for (int i = 0; i < 3; i++) {
            if (v.getId() == buttonIds[i]) {
                // For example, a tap on appmgr_app_move matches at i = 2 and sends 2.
                startActivity(new Intent(this, ContainerActivity.class).putExtra("EXTRA_KEY_FRAGMENT", i));
                return;
            }
        }
        // Reached when no index below 3 matched, which among the listened ids happens only for
        // appmgr_uninstall.
        startActivity(new Intent(this, AppUninstallActivity.class));
    }
}
