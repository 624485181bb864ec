/*
 * Shows the privacy fragment under the normal theme. While "GG" is true it adds a banner (key
 * KEY_TRASH_CLEANER_1) beside the toolbar, finishes if no banner comes back, and pauses, resumes
 * and destroys the banner along with the activity.
 */
package com.gn.droidoptimizer.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.activity.ToolbarActivity;
import com.gn.codebase.util.AdsManager;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.trashcleaner.fragment.PrivacyFragment;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.theme.ThemeUtils;
import com.google.android.gms.ads.AdView;

public class PrivacyActivity extends ToolbarActivity {
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getNormalThemeStyle(this));
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation. On recreation the fragment manager
        // restores it, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, PrivacyFragment.newInstance())
                    .commit();
        }

        // Google Ads
        if (AppSettings.store.getPreferences().getBoolean("GG", true)) {
            View toolbar = findViewById(R.id.toolbar);
            adView = AdsManager.getInstance(this).addBannerAd((ViewGroup) toolbar.getParent(), "KEY_TRASH_CLEANER_1");

            if (adView == null)
                finish();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }
}
