/*
 * On each launch this splash screen applies default preference values, counts starts, sets the app
 * locale from the language preference and fills in the splash title, icon and theme-colored
 * background. It then registers two local broadcast receivers and starts AppListScanService. Each
 * receiver asks canStartMain before opening MainActivity; the app-update receiver first sets
 * appUpdateDone.
 */
package com.gn.droidoptimizer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import com.gn.clean.codebase.service.AppListScanService;
import com.gn.codebase.activity.BaseSplashActivity;
import com.gn.codebase.settings.AppSettings;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.theme.ThemeUtils;

import java.util.Locale;

public class SplashCleanerMasterActivity extends BaseSplashActivity {
    /**
     * Fires on "com.gn.codebase.anim.done" and opens the main activity only if canStartMain allows
     * it at that moment.
     */
    private BroadcastReceiver animDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (canStartMain())
                openMainActivity();
        }
    };

    private BroadcastReceiver appUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            appUpdateDone = true;
            if (canStartMain())
                openMainActivity();
        }
    };

    /**
     * Finishing the splash means back from MainActivity does not return here.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        ActivityCompat.startActivity(this, intent, null);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings and SharedPrefs
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        // Incremented on every onCreate, so a recreated splash also counts as a start.
        int start_times = AppSettings.store.getPreferences().getInt("KEY_START_TIMES", 0);
        AppSettings.store.getPreferences().putInt("KEY_START_TIMES", start_times + 1);

        // Set language
        String crtLang = AppSettings.store.getPreferences().getString(getString(R.string.pref_key_language), "default");
        Configuration config = getResources().getConfiguration();
        // A stored value such as "pt_BR" splits into Locale("pt", "BR"), and "fr" becomes
        // Locale("fr"). Parts after the second are ignored.
        if (crtLang.equals("default")) {
            config.locale = Locale.getDefault();
        } else {
            String[] parts = crtLang.split("_");
            if (parts.length == 1)
                config.locale = new Locale(parts[0]);
            else
                config.locale = new Locale(parts[0], parts[1]);
        }

        // Updating the base context's resources here makes strings fetched afterward, including
        // the splash title below, use the chosen locale.
        getBaseContext().getResources()
                .updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // App info
        TextView textview = (TextView) findViewById(R.id.splash_title);
        textview.setText(getString(R.string.app_name_cleaner_master));
        splashIcon.setImageResource(R.drawable.ic_splash);
        splashBackground.setBackgroundColor(ThemeUtils.getThemeColor(this));

        // Start main when anim finish AND appupdate/uptodate done
        LocalBroadcastManager.getInstance(this).registerReceiver(animDoneReceiver, new IntentFilter("com.gn.codebase.anim.done"));
        // Both receivers stay registered until onDestroy unregisters them.
        LocalBroadcastManager.getInstance(this).registerReceiver(appUpdateReceiver, new IntentFilter("com.gn.apk.appupdate"));

        startService(new Intent(this, AppListScanService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(animDoneReceiver);
    }
}
