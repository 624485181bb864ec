/*
 * Supplies the main pager's fragments: a new side menu for position 0 and a new main content
 * fragment for every other position. The side menu page width goes to MainPagerAdapter unchanged.
 */
package com.gn.droidoptimizer.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.gn.droidoptimizer.fragment.BaseSideMenuFragment;
import com.gn.droidoptimizer.fragment.MainContentFragment;

/**
 * Page 0 is the side menu, page 1 the main content.
 */
public class DefaultMainPagerAdapter extends MainPagerAdapter {

    public DefaultMainPagerAdapter(FragmentManager fm, float sideMenuPageWidth) {
        super(fm, sideMenuPageWidth);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new BaseSideMenuFragment() : MainContentFragment.newInstance();
    }
}
