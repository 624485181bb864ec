/*
 * Pager adapter with exactly two pages: the side menu at position 0, narrowed to a fraction of the
 * width, and the main content at full width at position 1. It keeps references to both fragments
 * as instantiateItem hands them out, so the activity can forward refresh, scale and enable calls.
 * Each forwarded call does nothing until its fragment has been instantiated. Subclasses supply
 * getItem.
 */
package com.gn.droidoptimizer.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.gn.droidoptimizer.fragment.BaseSideMenuFragment;
import com.gn.droidoptimizer.fragment.MainContentFragment;

public abstract class MainPagerAdapter extends FragmentPagerAdapter {
    private BaseSideMenuFragment sideMenuFragment;
    private MainContentFragment mainContentFragment;
    /**
     * Fraction of the pager width used by page 0. MainActivity passes .75.
     */
    private float sideMenuPageWidth;

    public MainPagerAdapter(FragmentManager fm, float sideMenuPageWidth) {
        super(fm);
        this.sideMenuPageWidth = sideMenuPageWidth;
    }

    public void refreshFragments() {
        if (sideMenuFragment != null)
            sideMenuFragment.refreshMenu();

        if (mainContentFragment != null)
            mainContentFragment.updateAdVisibility();
    }

    public void setMainContentScale(float scale) {
        if (mainContentFragment != null)
            mainContentFragment.setMenuProgress(scale);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public float getPageWidth(int position) {
        return position == 0 ? sideMenuPageWidth : 1f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After recreation, the superclass returns the fragment the FragmentManager restored, so
        // the stored references follow the live instances. Position 0 must be a
        // BaseSideMenuFragment and any other position a MainContentFragment, or the casts fail.
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (position == 0) {
            sideMenuFragment = (BaseSideMenuFragment) fragment;
        } else {
            mainContentFragment = (MainContentFragment) fragment;
        }

        return fragment;
    }

    public void setMainContentEnabled(boolean enable) {
        // Disabling the content shows its dummy view, and enabling hides it.
        if (mainContentFragment != null)
            mainContentFragment.setDummyVisible(!enable);
    }
}
