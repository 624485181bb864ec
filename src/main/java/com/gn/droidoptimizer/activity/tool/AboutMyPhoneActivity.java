/*
 * Builds the My Phone screen: a tab strip bound to a pager whose adapter makes one spec fragment
 * per tab, with the tab count and titles both taken from one title array. When the "GG" preference
 * is true or unset, a banner ad is added beside the toolbar. The activity's pause, resume and
 * destroy callbacks are then passed on to that banner.
 */
package com.gn.droidoptimizer.activity.tool;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.activity.ToolbarActivity;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.util.AdsManager;
import com.gn.codebase.myphone.fragment.NormalDisplaySpecFragment;
import com.gn.codebase.myphone.fragment.NormalSpecFragment;
import com.gn.codebase.myphone.fragment.RefreshSpecFragment;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.theme.ThemeUtils;
import com.google.android.gms.ads.AdView;

/**
 * My Phone: the spec pages as tabs of a pager. A page's position is the spec type its fragment
 * takes: 0 system, 1 CPU, 2 storage, 3 display, 4 radio, 5 wireless, 6 camera, 7 and 8 sensors.
 */
public class AboutMyPhoneActivity extends ToolbarActivity {
    /**
     * Null unless onCreate added the banner, which is why each lifecycle callback checks it first.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that every view created from here on uses it.
        setTheme(ThemeUtils.getNormalThemeStyle(this));
        super.onCreate(savedInstanceState);

        // The page layout is inflated into the base activity's container, so the tabs and pager
        // can be found only after this line.
        getLayoutInflater().inflate(R.layout.activity_about_my_phone, (ViewGroup) findViewById(R.id.container), true);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new SpecPagerAdapter(getSupportFragmentManager()));
        // Bound after the adapter is set, so the tab strip makes one tab per page and takes each
        // label from getPageTitle.
        tabLayout.setupWithViewPager(pager);

        // Google Ads
        if (AppSettings.store.getPreferences().getBoolean("GG", true)) {
            View toolbar = findViewById(R.id.toolbar);
            adView = AdsManager.getInstance(this).addBannerAd((ViewGroup) toolbar.getParent(), "KEY_MY_PHONE_B");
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
        // Resumed only after super.onResume, the mirror of pausing before super.onPause.
        if (adView != null)
            adView.resume();
    }

    private class SpecPagerAdapter extends FragmentPagerAdapter {
        /**
         * Title i labels page i, so this order must match the positions handled in getItem. The
         * array length also sets the page count, here 9.
         */
        private final int[] pageTitles = {
                R.string.myphone_tab_system,
                R.string.myphone_tab_cpu,
                R.string.myphone_tab_storage,
                R.string.myphone_tab_display,
                R.string.myphone_tab_radio,
                R.string.myphone_tab_wireless,
                R.string.myphone_tab_camera,
                R.string.myphone_tab_sensors,
                R.string.myphone_tab_sensor_values
        };

        SpecPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0, 2 and 6 use the plain spec fragment and pass the position on as the
            // spec type. Position 3 has its own display fragment. Positions 1, 4, 5, 7 and 8 fall
            // to the default and get the refreshing fragment, again given the position.
            switch (position) {
                case 0:
                case 2:
                case 6:
                    return NormalSpecFragment.newInstance(position);
                case 3:
                    return NormalDisplaySpecFragment.newInstance();
                default:
                    return RefreshSpecFragment.newInstance(position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(pageTitles[position]);
        }
    }
}
