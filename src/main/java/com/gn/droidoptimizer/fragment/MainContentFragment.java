/*
 * Drives the main dashboard screen, where three gauges show memory, internal storage and SD card
 * use, two text views show CPU temperature and clock, and taps open detail screens. While the
 * fragment is resumed, refreshRunnable restarts the memory cleaner, the memory reporter and the
 * CPU stats every 3 seconds. Local broadcasts on "com.gn.memory.totalupdate" reach memoryReceiver,
 * which redraws the memory gauge and the CPU texts. onCreateView must run first because it assigns
 * every gauge and text field that the receivers and refresh code touch. onResume registers the
 * receivers and starts the loop, and onPause undoes both and hands reminders over to
 * AlarmScheduler; storage gauges are filled only while read-external-storage permission is held.
 */
package com.gn.droidoptimizer.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gn.clean.codebase.util.ThemeUtils;
import com.gn.clean.codebase.view.Gauge;
import com.gn.codebase.util.AdsManager;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.memorybooster.activity.MemoryDetailActivity;
import com.gn.codebase.memorybooster.activity.NoCleanActivity;
import com.gn.codebase.memorybooster.task.AlarmScheduler;
import com.gn.codebase.memorybooster.task.CpuStatsReporter;
import com.gn.codebase.memorybooster.task.MemInfoReporter;
import com.gn.codebase.memorybooster.task.MemoryCleaner;
import com.gn.codebase.storage.DisplayUtils;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.storage.PermissionUtils;
import com.gn.codebase.storage.StorageHelper;
import com.gn.codebase.trashcleaner.activity.TrashDetailActivity;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.activity.CpuDetailActivity;
import com.gn.droidoptimizer.activity.HibernateActivity;
import com.google.android.gms.ads.AdView;

/**
 * Handles its own toolbar menu through onMenuItemClick, and requires its host to implement
 * OnFragmentInteractionListener, which onAttach enforces.
 */
public class MainContentFragment extends Fragment implements Toolbar.OnMenuItemClickListener {

    /**
     * Holds the rationale dialog shown after storage permission is denied, so that onDestroy can
     * dismiss it if it is still on screen.
     */
    private         AlertDialog                  dialog;
    private         OnFragmentInteractionListener listener;
    private         TextView                      cleanedStorageText,
            cpuTemperatureText, cpuClockText;
    private         AdView                        adView;
    /**
     * Holds the last memory use in percent written by memoryReceiver; the left gauge's click
     * handler compares it with 70 to pick which screen to open.
     */
    private         float                         memoryPercent;
    /**
     * memoryGauge, storageGauge and sdGauge are not extra views but aliases that onCreateView
     * points at the left, middle and right gauges; sdGauge stays null when no SD card was mounted
     * when the view was created.
     */
    private         Gauge                         leftGauge, middleGauge, rightGauge, memoryGauge, storageGauge, sdGauge;
    /**
     * A quarter-width overlay that starts hidden and forwards taps to listener.onCleanRequested;
     * the host shows or hides it through setDummyVisible.
     */
    private         View                          dummyView;
    private         NavigationIconDrawable        navIconDrawable;
    /**
     * Static, so every instance of this fragment shares it; refreshRunnable is posted to it and
     * removed from it in onPause.
     */
    private static  Handler handler                     = new Handler();
    /**
     * Each run restarts the cleaner and both reporters, then reposts itself 3000 ms later, so
     * after onResume calls run() once it repeats every 3 seconds until onPause removes it.
     */
    private         Runnable                      refreshRunnable = new Runnable() {
        @Override
        public void run() {
            MemoryCleaner.getInstance(getActivity().getApplicationContext()).startCleaning();
            MemInfoReporter.getInstance(getActivity().getApplicationContext()).start();
            CpuStatsReporter.getInstance(getActivity().getApplicationContext()).startRefresh();

            handler.postDelayed(refreshRunnable, 3000);
        }
    };

    /**
     * On each broadcast, fills the memory gauge from the "mem_used" and "mem_total" extras and
     * then refreshes the temperature and clock texts.
     */
    private BroadcastReceiver memoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive after the fragment has left its activity, and getString needs
            // an attached fragment, so such broadcasts are dropped.
            if (!isAdded())
                return;

            long used = intent.getLongExtra("mem_used", 0);
            long total = intent.getLongExtra("mem_total", 0);
            // The long division truncates before the result is widened to float: used 3 of total 8
            // gives 300 / 8 = 37, stored as 37.0. A missing total extra defaults to 0 and yields 0
            // instead of a division by zero.
            memoryPercent = total == 0 ? 0 : 100 * used / total;

            memoryGauge.setProgressAnimation(
                    total == 0 ? 0 : memoryPercent
            );
            memoryGauge.setSubTitle(
                    FileSizeFormatter.formatBytesInt(used) + "/" + FileSizeFormatter.formatBytesInt(total));
            updateTemperature();
            updateCpuClock();
        }
    };

    /**
     * While the fragment is attached, runs queryAppUsage on each "com.gn.memory.singleupdate"
     * broadcast.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded())
                return;

            queryAppUsage();
        }
    };

    public static MainContentFragment newInstance() {
        return new MainContentFragment();
    }

    /**
     * Treats index 0 from StorageHelper as the total and index 1 as the used amount, for internal
     * storage and then for the SD card. onResume and the permission callback call it only once
     * storage can be read.
     */
    private void updateStorageGauges(){
        // internal storage
        long total = StorageHelper.getInstance(getActivity().getApplicationContext()).getInternalStat(0);
        long used = StorageHelper.getInstance(getActivity().getApplicationContext()).getInternalStat(1);
        storageGauge.setProgressAnimation(total == 0 ? 0 : 100 * used / total);

        storageGauge.setSubTitle(
                FileSizeFormatter.formatBytesInt(used) + "/" + FileSizeFormatter.formatBytesInt(total));

        // If no SD card was mounted when the view was created, the right gauge already shows
        // internal storage, so the SD half is skipped.
        if (sdGauge == null)
            return;

        float sdUsedPercent = 0;

        // external SD
        total = StorageHelper.getInstance(getActivity().getApplicationContext()).getSdStat(0);
        used = StorageHelper.getInstance(getActivity().getApplicationContext()).getSdStat(1);
        // When sdGauge is set it is the right gauge, so the SD reading goes to rightGauge. A zero
        // total now turns on the gauge's dummy state and shows the not-mounted subtitle. Example:
        // used 16 of total 64 gives 1600 / 64 = 25 percent.
        if (total != 0) {
            sdUsedPercent = 100 * used / total;

            rightGauge.setDummyVisible(false);
        } else {
            rightGauge.setDummyVisible(true);
        }
        rightGauge.setProgressAnimation(
                total == 0 ? 0 : sdUsedPercent);
        rightGauge.setSubTitle(total == 0 ? getString(R.string.sd_not_mounted)
                : FileSizeFormatter.formatBytesInt(used) + "/" + FileSizeFormatter.formatBytesInt(total));
    }

    private void updateTemperature(){
        int cpuTemperature = CpuStatsReporter.readCpuTemperature();
        // The unit preference defaults to true, meaning Celsius, until the temperature text is
        // first tapped.
        boolean isCelsius = AppSettings.store.getPreferences()
                .getBoolean(getString(R.string.key_pref_temperature_unit), true);

        // Fahrenheit is worked out in int arithmetic from left to right, so 37 gives 333 / 5 = 66,
        // plus 32 = 98.
        cpuTemperatureText.setText(getString(R.string.main_cpu_temperature) +
                (isCelsius ? cpuTemperature + "℃" : cpuTemperature * 9/5 + 32 + "℉"));
    }

    private void updateCpuClock(){
        // Both CPU readers are static calls on CpuStatsReporter and need no started instance.
        String cpuClockValue = CpuStatsReporter.readCpuFrequency();

        // An empty reading hides the clock text; a later non-empty reading shows it again.
        if (TextUtils.isEmpty(cpuClockValue)) {
            cpuClockText.setVisibility(View.GONE);
        } else {
            cpuClockText.setVisibility(View.VISIBLE);
            cpuClockText.setText(getString(R.string.main_cpu_clock) + cpuClockValue);
        }
    }

    /**
     * Queries the app-usage content URI stored under "CONTENT_URI_KEY_APP_USAGE" for the ids of
     * rows whose memory is nonzero, largest first, then closes the cursor. It returns early when
     * detached because getActivity() is then null.
     */
    private void queryAppUsage(){
        if (getActivity() == null)
            return;

        final String[] COLUMNS = {
                "_id"
        };

        Cursor cursor = getActivity().getContentResolver().query(
                Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP_USAGE")),
                COLUMNS,
                "memory != 0",
                null,
                "memory DESC"
        );

        if (cursor != null)
            cursor.close();
    }

    /**
     * Sets the drawer-arrow state, where 0 draws the three-line icon and 1 draws the arrow;
     * navIconDrawable exists only after onCreateView.
     */
    public void setMenuProgress(float progress) {
        navIconDrawable.setProgress(progress);
    }

    public void setDummyVisible(boolean visible) {
        dummyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Can only hide a banner that is visible, when the "GG" preference has turned false; a banner
     * that is hidden or was never added is left as it is.
     */
    public void updateAdVisibility() {
        if (adView != null && adView.getVisibility() == View.VISIBLE)
            adView.setVisibility(AppSettings.store.getPreferences().getBoolean("GG", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the listener fails at attach time, before any click could
        // reach a missing callback.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main_droid_optimiser_content, container, false);

        view.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens memory details when the last clean is more than 60000 ms old or memory use
                // is above 70 percent, and otherwise the no-clean screen. Example: a clean 30 s
                // ago with memory at 50 gives NoCleanActivity, and at 75 gives
                // MemoryDetailActivity. A missing timestamp defaults to 0, so the first tap always
                // opens details.
                long cleanTimestamp = AppSettings.store.getPreferences().getLong("KEY_CLEAN_TIMESTAMP", 0);

                ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getActivity(),
                        R.anim.pull_up_in, R.anim.scale_out);

                if (System.currentTimeMillis() - cleanTimestamp > 60000 || memoryPercent > 70) {
                    ActivityCompat.startActivity(getActivity(), new Intent(getActivity(), MemoryDetailActivity.class), options.toBundle());
                } else {
                    ActivityCompat.startActivity(getActivity(), new Intent(getActivity(), NoCleanActivity.class), options.toBundle());
                }
            }
        });
        // hide on Android O
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            ((View) view.findViewById(R.id.left).getParent()).setVisibility(View.GONE);
        }

        view.findViewById(R.id.middle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trash details need storage access; otherwise request code 102 is sent, and
                // onRequestPermissionsResult answers it.
                if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getActivity(),
                            R.anim.pull_up_in, R.anim.scale_out);
                    ActivityCompat.startActivity(getActivity(), new Intent(getActivity(), TrashDetailActivity.class), options.toBundle());
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
                }
            }
        });

        view.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getActivity(),
                        R.anim.pull_up_in, R.anim.scale_out);
                ActivityCompat.startActivity(getActivity(), new Intent(getActivity(), HibernateActivity.class), options.toBundle());
            }
        });

        leftGauge = (Gauge) view.findViewById(R.id.gauge_left);
        middleGauge = (Gauge) view.findViewById(R.id.gauge_middle);
        rightGauge = (Gauge) view.findViewById(R.id.gauge_right);
        cleanedStorageText = (TextView) view.findViewById(R.id.cleaned_storage);
        cpuClockText = (TextView) view.findViewById(R.id.cpu_clock);
        cpuTemperatureText = (TextView) view.findViewById(R.id.cpu_temperature);

        dummyView = view.findViewById(R.id.dummy_view);
        dummyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCleanRequested();
            }
        });
        // Starts hidden until the host calls setDummyVisible(true).
        dummyView.setVisibility(View.GONE);

        // make the clickable area a quarter of the screen width
        final int width = DisplayUtils.getScreenWidth(getActivity());
        ViewGroup.LayoutParams lp = dummyView.getLayoutParams();
        lp.width = (int) (width * 0.25f);
        dummyView.setLayoutParams(lp);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name_cleaner_master);

        navIconDrawable = new NavigationIconDrawable(getActivity());
        navIconDrawable.setColor(Color.WHITE);
        toolbar.setNavigationIcon(navIconDrawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNavigationIconClicked();
            }
        });

        toolbar.inflateMenu(R.menu.menu_main_content);

        // hide "Rate us" menu item
        if (AppSettings.store.getPreferences().getInt("KEY_START_TIMES", 0) <= 5) {
            // The Rate item stays hidden while KEY_START_TIMES is 5 or less, that is, until the
            // sixth start.
            toolbar.getMenu().findItem(R.id.menu_rate).setVisible(false);
        }

        toolbar.setOnMenuItemClickListener(this);

        // colored view behind the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The view is added at index 0 of the toolbar's parent so it sits above the toolbar,
            // with the height of the status bar and the primary color.
            View statusBar = new View(getContext());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                    DisplayUtils.getStatusBarHeight(getContext()));
            statusBar.setBackgroundColor(DisplayUtils.getPrimaryColor(getContext()));
            ((ViewGroup) toolbar.getParent()).addView(statusBar, 0, layoutParams);
        }

        // config gauge views
        final int color = ThemeUtils.getThemeColor(getActivity());
        leftGauge.setRimColor(color);
        middleGauge.setRimColor(color);
        rightGauge.setRimColor(color);

        // set units
        leftGauge.setUnitTitle("%");
        middleGauge.setUnitTitle("%");
        rightGauge.setUnitTitle("%");
        // We always need a memory widget, so just assign it.
        memoryGauge = middleGauge;

        // The mount state is checked only once, here, so a card inserted or removed later does not
        // rearrange the gauges.
        if (StorageHelper.getInstance(getActivity()).isSdCardMounted()) {
            // Use gauge on the left as storage widget
            storageGauge = leftGauge;
            sdGauge = rightGauge;
        } else {
            // Use gauge on the right as storage inside if no SD Card is mounted
            storageGauge = rightGauge;
            sdGauge = null;
            leftGauge.setVisibility(View.GONE);
        }

        memoryGauge.setMainTitle(getString(R.string.memory_gauge_name));
        storageGauge.setMainTitle(getString(R.string.storage_gauge_name));
        if (sdGauge != null) {
            sdGauge.setMainTitle(getString(R.string.sd_gauge_name));

            // With three gauges shown, the middle one gets weight 2 against 1 and 1, so it takes
            // half the row.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftGauge.getLayoutParams();
            layoutParams.weight = 1;
            leftGauge.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) rightGauge.getLayoutParams();
            layoutParams.weight = 1;
            rightGauge.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) middleGauge.getLayoutParams();
            layoutParams.weight = 2;
            middleGauge.setLayoutParams(layoutParams);
        }

        cpuTemperatureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = getString(R.string.key_pref_temperature_unit);
                boolean isCelsius = AppSettings.store.getPreferences().getBoolean(key, true);
                // Flips the stored unit and redraws at once, rather than waiting for the next
                // memory broadcast.
                AppSettings.store.getPreferences().putBoolean(key, !isCelsius);

                updateTemperature();
            }
        });
        // Fills the CPU texts once now; after that, memoryReceiver keeps them current.
        updateTemperature();
        updateCpuClock();
        cpuClockText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CpuDetailActivity.class)
                        .putExtra("extra_key_cpu_temp", CpuStatsReporter.readCpuTemperature()));
            }
        });

        // Asks for storage access as soon as the screen is built; the gauges get their values in
        // the permission callback or on a later onResume.
        if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
        }

        if (AppSettings.store.getPreferences().getBoolean("GG", true)) {
            // Adds the banner to the toolbar's parent and keeps the returned view so the lifecycle
            // methods can pause, resume and destroy it.
            adView = AdsManager.getInstance(getActivity()).addBannerAd((ViewGroup) toolbar.getParent(), "KEY_ADS_MAIN_BANNER");

            if (adView == null) {
                getActivity().finish();
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Destroys the banner and closes any open rationale dialog before the fragment goes away.
        if (adView != null)
            adView.destroy();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the activity is not held after detach.
        listener = null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Tries the store's market scheme first and falls back to the web details page; if neither
        // can be opened, the click is still reported as handled.
        switch (menuItem.getItemId()) {
            case R.id.menu_rate:
                try {
                    final String appPackageName = getContext().getPackageName(); // getPackageName() from Context or Activity object
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    try {
                        final String appPackageName = getContext().getPackageName(); // getPackageName() from Context or Activity object
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException e) {}
                }
                return true;
            default: return false;
        }
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();

        // Exceptions from unregistering are swallowed so that the cleaner, the reporter and the
        // refresh loop are still stopped below.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(memoryReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        } catch (Exception e) {

        }

        MemoryCleaner.getInstance(getActivity().getApplicationContext()).stopCleaning();
        MemInfoReporter.getInstance(getActivity().getApplicationContext()).stop();
        handler.removeCallbacks(refreshRunnable);

        // Reminders run only while this screen is not in front: they are scheduled here when the
        // high-memory reminder is on (it defaults to true) and cancelled again in onResume.
        if (AppSettings.store.getPreferences().getBoolean(getString(R.string.pref_key_high_memory_remind), true))
            new AlarmScheduler(getActivity()).scheduleUpdates();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted permission request delivers empty arrays, which carry nothing to act on.
        if (grantResults == null || grantResults.length == 0)
            return;
        switch (requestCode) {
            case 102:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Fills the storage gauges once access is granted; if access is denied, the
                    // rationale dialog is kept in dialog so that onDestroy can dismiss it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateStorageGauges();
                        }
                    });
                } else {
                    dialog = PermissionUtils.showRationaleDialog(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                            102, getString(R.string.permission_explanation_trash_cleaner_read_external));
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();

        // Stops the background alarm that onPause may have set while this screen is in front.
        new AlarmScheduler(getActivity()).cancelUpdates();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(memoryReceiver,
                new IntentFilter("com.gn.memory.totalupdate"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.gn.memory.singleupdate"));

        // cleaned trash info
        long cleanedTrash = AppSettings.store.getPreferences().getLong("KEY_CLEANED_TRASH", 0);
        // A zero means nothing has been cleaned yet; otherwise the byte count is formatted into
        // the last-cleaned message.
        cleanedStorageText.setText(
                cleanedTrash == 0
                ? getString(R.string.no_trash_is_cleaned)
                : String.format(getString(R.string.last_trash_cleaned), FileSizeFormatter.formatBytes(cleanedTrash)));

        // Runs once at once, which also starts the 3-second repeat.
        refreshRunnable.run();

        // Without storage access the gauges keep their previous values until the permission
        // callback fills them.
        if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            updateStorageGauges();
        }
    }

    /**
     * Implemented by the host activity, which receives overlay taps and navigation icon taps.
     */
    public interface OnFragmentInteractionListener {
        void onCleanRequested();
        void onNavigationIconClicked();
    }

    /**
     * Adds nothing to DrawerArrowDrawable; setMenuProgress drives its arrow state.
     */
    class NavigationIconDrawable extends DrawerArrowDrawable {
        public NavigationIconDrawable(Context context) {
            super(context);
        }
    }
}
