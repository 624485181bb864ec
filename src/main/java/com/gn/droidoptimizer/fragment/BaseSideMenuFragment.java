/*
 * Builds the side menu and forwards each tap on a listed item, as its view id, to the host
 * activity. The host is held as the listener between attach and detach. The no-ads item is shown
 * or hidden from the "GG" preference when the view is created and whenever refreshMenu runs again.
 */
package com.gn.droidoptimizer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.settings.AppSettings;
import com.gn.droidcleaner.R;

/**
 * Side menu, page 0 of the main pager. Each item hands its id to the host activity, which must
 * implement SideMenuListener.
 */
public class BaseSideMenuFragment extends Fragment implements View.OnClickListener {
    /**
     * Every id here must exist in fragment_side_menu, since onCreateView sets a click listener on
     * each one without a null check.
     */
    private static final int[] ITEMS = {
            R.id.menu_app_backup, R.id.menu_apk_install, R.id.menu_app_move, R.id.menu_app_uninstall,
            R.id.menu_adware, R.id.menu_privacy, R.id.menu_file_manager, R.id.menu_data_monitor,
            R.id.menu_about_my_droid, R.id.side_menu_settings, R.id.side_menu_theme, R.id.side_menu_no_ads
    };

    private SideMenuListener listener;
    private View noAdsItem;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement SideMenuListener, so
        // such a host fails at attach.
        listener = (SideMenuListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_side_menu, container, false);
        for (int id : ITEMS)
            view.findViewById(id).setOnClickListener(this);
        noAdsItem = view.findViewById(R.id.side_menu_no_ads);
        refreshMenu();
        return view;
    }

    @Override
    public void onClick(View v) {
        listener.onSideMenuItemSelected(v.getId());
    }

    /**
     * Hides "remove ads" once the premium upgrade is owned.
     */
    public void refreshMenu() {
        // noAdsItem is null before onCreateView, so an earlier call changes nothing. The item
        // shows when "GG" is true or unset.
        if (noAdsItem != null)
            noAdsItem.setVisibility(AppSettings.store.getPreferences().getBoolean("GG", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface SideMenuListener {
        void onSideMenuItemSelected(@IdRes int id);
    }
}
