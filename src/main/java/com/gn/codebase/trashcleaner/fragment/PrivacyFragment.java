/*
 * Hosts two tabs, automatic and manual, as pages of a ViewPager whose adapter builds
 * AutomaticFragment and ManualFragment on demand through the child fragment manager. The tab strip
 * takes its titles from the adapter. Permission results that reach this fragment are passed on to
 * every child page, so the page that asked for a permission can react.
 */
package com.gn.codebase.trashcleaner.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.trashcleaner.R;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PrivacyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PrivacyFragment extends Fragment {
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PrivacyFragment.
     */
    public static PrivacyFragment newInstance() {
        return new PrivacyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_privacy, container, false);
        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tabs);

        // Fixed mode spreads the tabs across the full width.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager);
        PrivacyPagerAdapter adapter = new PrivacyPagerAdapter(getChildFragmentManager());

        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
        // Keeps one page on each side alive, so with two pages both stay created while switching.
        pager.setOffscreenPageLimit(1);
        pager.setPageMargin(0);
        pager.setCurrentItem(0);

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each child fragment gets the result; getFragments can be null or hold null entries,
        // hence both checks.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    public class PrivacyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Title order matches getItem: position 0 is automatic, position 1 is manual.
         */
        private final int[] pageTitles = {
            R.string.pager_auto,
            R.string.pager_manual
        };

        public PrivacyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count follows the titles array, so a new title needs a matching case in getItem.
            return pageTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return AutomaticFragment.newInstance();
                case 1:
                    return ManualFragment.newInstance();
                default:
                    // Not reached for valid positions, since getCount limits the pager to 0 and 1.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Title resources are resolved through the outer fragment's getString.
            return getString(pageTitles[position]);
        }
    }
}
