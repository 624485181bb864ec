/*
 * Shows the hibernate app list fragment under the theme stored in KEY_MAIN_THEME, falling back to
 * MemoryBoosterAppTheme. While "GG" is true it adds a banner ad beside the toolbar, and the
 * banner's pause, resume and destroy follow the activity lifecycle. Back press unwinds in layers:
 * fragment back stack first, then the fragment's selection mode, then the activity itself.
 */
package com.gn.droidoptimizer.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.activity.ToolbarActivity;
import com.gn.codebase.util.AdsManager;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.memorybooster.fragment.HibernateAppsFragment;
import com.gn.droidcleaner.R;
import com.google.android.gms.ads.AdView;

public class HibernateActivity extends ToolbarActivity {
    private HibernateAppsFragment hibernateFragment;
    private AdView adView;

    @Override
    public void onBackPressed() {
        // Each press handles only the first matching layer. It pops one back-stack entry, or ends
        // selection mode, or finishes with the pull-down animation.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (hibernateFragment.isSelectionMode()) {
            hibernateFragment.endSelectionMode();
        } else {
            finish();
            overridePendingTransition(R.anim.scale_in, R.anim.pull_down_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppSettings.store.getPreferences().getInt("KEY_MAIN_THEME", R.style.MemoryBoosterAppTheme));
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment, so it is looked up by the
        // "hibernate" tag instead of being added a second time.
        if (savedInstanceState == null) {
            hibernateFragment = HibernateAppsFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, hibernateFragment, "hibernate")
                    .commit();
        } else {
            hibernateFragment = (HibernateAppsFragment) getSupportFragmentManager().findFragmentByTag("hibernate");
        }

        // Google Ads
        if (AppSettings.store.getPreferences().getBoolean("GG", true)) {
            View toolbar = findViewById(R.id.toolbar);
            // The banner is added to the toolbar's parent under KEY_ADS_HIBERNATE. If no banner
            // view comes back, the activity finishes right away.
            adView = AdsManager.getInstance(this).addBannerAd((ViewGroup) toolbar.getParent(), "KEY_ADS_HIBERNATE");

            if (adView == null)
                finish();
        }
    }

    @Override
    public void onDestroy() {
        // adView stays null when ads are off, so these lifecycle calls are skipped in that case.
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
