/*
 * Shows a trash scan and then cleans the items the user picks. On creation the activity binds to
 * TrashAnalysingService and starts the analysis. The service reports group sizes through
 * onPackageScanned and file lists through onFilesFound. Each finished group sets a bit in
 * scanCompletedFlags. When every bit in allScanFlags is set, checkScanComplete makes the list
 * selectable and may show the clean button. Cleaning passes the selected paths to
 * TrashCleanService, plays a removal animation and then opens CleanTrashActivity with the group
 * sizes. Cache groups are split on Android M and above and merged below it.
 */
package com.gn.codebase.trashcleaner.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gn.codebase.recyclerview.animator.FadeItemAnimator;
import com.gn.codebase.recyclerview.animator.MemoryItemAnimator;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.customview.decoration.ItemDividerDecoration;
import com.gn.codebase.storage.ActivityHelper;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.adapter.AdapterListener;
import com.gn.codebase.trashcleaner.adapter.TrashCleanerAdapter;
import com.gn.codebase.trashcleaner.scan.ReminderScheduler;
import com.gn.codebase.trashcleaner.service.AnalysisListener;
import com.gn.codebase.trashcleaner.service.TrashAnalysingService;
import com.gn.codebase.trashcleaner.service.TrashCleanService;
import com.gn.codebase.trashcleaner.whitelist.model.CleanItem;

import java.util.ArrayList;

public class TrashDetailActivity extends AppCompatActivity implements AdapterListener, AnalysisListener {

    /**
     * Set only while the service is bound. Through setListener the service calls back into this
     * activity.
     */
    private TrashAnalysingService analysingService;

    private RecyclerView trashList;
    private TrashCleanerAdapter trashAdapter;

    private FloatingActionButton cleanFab;
    private AlertDialog cleanConfirmDialog;

    /**
     * Set to true by startCleaning and never set back. onBackPressed reads it to decide whether to
     * jump straight to the result screen.
     */
    private boolean cleaning;

    /**
     * Holds the selection total from the last updateTotals call. startCleaning stores it in
     * preferences under KEY_CLEANED_TRASH.
     */
    private long selectedTrashSize;

    private TextView totalText;
    private TextView totalUnitText;
    private TextView progressText;

    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;

    /**
     * Bit set of the groups whose file lists have arrived. It is compared with allScanFlags by
     * equality, so the scan counts as done only when every bit is present.
     */
    private long scanCompletedFlags;

    /**
     * Byte counts per group, filled by onPackageScanned and onActivityResult. cacheSize is kept
     * equal to the internal size plus the external size. bigFileSize counts toward the potential
     * total but not toward the app-cleanable total.
     */
    private long internalCacheSize, externalCacheSize, cacheSize, residualJunkSize, adJunkSize, tempSize, emptyFolderSize, redundantApkSize, bigFileSize;

    /**
     * Kept so that, below M, whichever cache list arrives second can be merged with the one that
     * came first.
     */
    private ArrayList<CleanItem> internalCacheApps, externalCacheApps;

    /**
     * Single-bit masks, one per completion step. On M and above the external cache group sets
     * flagInternalCache and the internal cache group sets flagDeepCache.
     */
    private long flagInternalCache = 2L;
    private long flagResidualJunk = 4L;
    private long flagAdJunk = 8L;
    private long flagTemp = 16L;
    private long flagEmptyFolder = 32L;
    private long flagRedundantApk = 64L;
    private long flagBigFile = 128L;
    private long flagDeepCache = 256L;

    /**
     * Equals 2|4|8|16|32|64|128|256 = 510. scanCompletedFlags must reach exactly this value.
     */
    private long allScanFlags = flagInternalCache |
            flagResidualJunk | flagAdJunk | flagTemp |
            flagEmptyFolder | flagRedundantApk | flagBigFile |
            flagDeepCache;

    /**
     * Static, so one handler is shared by all instances of this activity. onBackPressed calls
     * removeCallbacksAndMessages(null), which drops every callback pending on it.
     */
    private static Handler handler = new Handler();
    /**
     * Last step of cleaning: hands the adapter's group sizes to CleanTrashActivity and closes this
     * screen. It runs 800 ms after the list is cleared, or at once from onBackPressed.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(TrashDetailActivity.this, CleanTrashActivity.class);
            intent.putExtra("EXTRA_KEY_TRASH_AMOUNT", trashAdapter.getGroupSizes());
            startActivity(intent);
            TrashDetailActivity.this.finish();
        }
    };

    /**
     * Called after every size, selection or whitelist change. The amount and its unit go into two
     * separate text views.
     */
    private void updateTotals() {
        selectedTrashSize = trashAdapter.totalSize();
        totalText.setText(FileSizeFormatter.formatBytesOptionalUnit(selectedTrashSize, false));
        totalUnitText.setText(FileSizeFormatter.getSizeUnit(selectedTrashSize));
    }

    /**
     * Called after each onFilesFound update that sets a flag. It does nothing until every scan bit
     * is present.
     */
    private void checkScanComplete() {
        if (scanCompletedFlags == allScanFlags) {

            // This field also holds the quit-scan prompt from onBackPressed, so an open prompt is
            // closed once the scan ends.
            if (cleanConfirmDialog != null && cleanConfirmDialog.isShowing()) {
                cleanConfirmDialog.dismiss();
                cleanConfirmDialog = null;
            }

            // Big files are left out of this sum. If the only trash is 50 MB of big files, the
            // list becomes selectable but the clean button stays hidden.
            long totalAppCleanable = cacheSize + residualJunkSize + adJunkSize + tempSize + emptyFolderSize + redundantApkSize;
            long totalPotential = bigFileSize + totalAppCleanable;

            if (totalPotential > 0) {
                // Scrolling and the scroll listener that toggles the button are switched on only
                // here, so the list stays still during the scan.
                trashList.setNestedScrollingEnabled(true);
                trashList.addOnScrollListener(scrollListener);
                trashAdapter.enableSelection();
                if (totalAppCleanable > 0) {
                    cleanFab.show();
                }
                else {
                    cleanFab.hide();
                }
            }
            else {
                // When nothing is found, selection stays off and the button stays hidden. Only the
                // snackbar and the summary text change.
                Snackbar.make(trashList, R.string.trash_not_found, Snackbar.LENGTH_LONG)
                        .setAction(null, null)
                        .show();
            }
            updateTotalPotentialText(totalPotential);

        }
    }

    private void updateTotalPotentialText(long totalPotential) {
        // Switches the progress line from the left-aligned scan status set in onCreate to a
        // centred summary.
        progressText.setGravity(Gravity.CENTER);
        progressText.setText(totalPotential == 0 ? getString(R.string.total_potential_clean_no) :
                String.format(getString(R.string.total_potential_clean), FileSizeFormatter.formatBytes(totalPotential)));
    }

    /**
     * Hides the button while scrolling down (dy > 0) and shows it on any other scroll.
     * startCleaning removes this listener.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (dy > 0) cleanFab.hide();
            else cleanFab.show();
        }
    };

    private void showCleanConfirmDialog() {
        // If the box is checked when the user proceeds, KEY_CLEANE_NOTIFY is set to false. The
        // button handler then skips this dialog on later cleans.
        final AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
        checkBox.setText(R.string.dialog_trash_clean_check_box);

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AppSettings.store.getPreferences().getInt("KEY_DIALOG_THEME", R.style.AppCompatTrashCleanerAlertDialogStyle));
        builder
                .setTitle(R.string.dialog_trash_clean_title)
                .setMessage(R.string.dialog_trash_clean_msg)
                .setView(checkBox, getResources().getDimensionPixelSize(R.dimen.dialog_margin), 0, 0, 0)
                .setPositiveButton(R.string.dialog_proceed_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkBox.isChecked()) AppSettings.store.getPreferences().putBoolean("KEY_CLEANE_NOTIFY", false);
                        Intent service = new Intent(TrashDetailActivity.this, TrashCleanService.class);
                        // The paths go through a static field, not the intent. The button handler
                        // refuses to start while this field is non-null.
                        TrashCleanService.pendingPaths = trashAdapter.getSelectedPackages();
                        service.putExtra("TRASH_APP_CACHE", trashAdapter.isInternalCacheSelected());
                        startService(service);
                        startCleaning();

                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        cleanConfirmDialog = builder.create();
        cleanConfirmDialog.show();

    }

    /**
     * Every callback updates the status line, including per-package updates where group is null
     * and no size is parsed.
     */
    @Override
    public void onPackageScanned(String group, String sizeText, String packageOrPath) {
        progressText.setText(getString(R.string.scanning) + packageOrPath);
        if (group == null) return;
        // For group updates sizeText carries the group's byte count as decimal text.
        // Long.parseLong throws NumberFormatException on anything else.
        long groupSize = Long.parseLong(sizeText);
        // On M and above, the internal cache size feeds the deep-cache group and the external size
        // feeds the cache group. Below M both feed the cache group with their sum: internal 10 MB
        // and then external 5 MB give 15 MB.
        if (group.equals(getString(R.string.group_internal_cache))) {
            internalCacheSize = groupSize;
            cacheSize = internalCacheSize + externalCacheSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                trashAdapter.setGroupSize(getString(R.string.group_deep_cache), internalCacheSize);
            }
            else {
                trashAdapter.setGroupSize(getString(R.string.group_cache), cacheSize);
            }
        }
        else if (group.equals(getString(R.string.group_external_cache))) {
            externalCacheSize = groupSize;
            cacheSize = internalCacheSize + externalCacheSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                trashAdapter.setGroupSize(getString(R.string.group_cache), externalCacheSize);
            }
            else {
                trashAdapter.setGroupSize(getString(R.string.group_cache), cacheSize);
            }
        }
        else if (group.equals(getString(R.string.group_residual_junk))) {
            residualJunkSize = groupSize;
            trashAdapter.setGroupSize(group, residualJunkSize);
        }
        else if (group.equals(getString(R.string.group_ad_junk))) {
            adJunkSize = groupSize;
            trashAdapter.setGroupSize(group, adJunkSize);
        }
        else if (group.equals(getString(R.string.group_temp))) {
            tempSize = groupSize;
            trashAdapter.setGroupSize(group, tempSize);
        }
        else if (group.equals(getString(R.string.group_empty_folder))) {
            emptyFolderSize = groupSize;
            trashAdapter.setGroupSize(group, emptyFolderSize);
        }
        else if (group.equals(getString(R.string.group_redundant_apk))) {
            redundantApkSize = groupSize;
            trashAdapter.setGroupSize(group, redundantApkSize);
        }
        else if (group.equals(getString(R.string.group_big_file))) {
            bigFileSize = groupSize;
            trashAdapter.setGroupSize(group, bigFileSize);
        }
        else trashAdapter.setGroupSize(group, groupSize);
        updateTotals();
    }

    @Override
    public void onFilesFound(String group, ArrayList<CleanItem> fileList) {
        // Below M the internal and external cache are merged into one group once both have arrived
        if (group.equals(getString(R.string.group_internal_cache))) {
            internalCacheApps = fileList;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                trashAdapter.setGroupItems(getString(R.string.group_deep_cache), internalCacheApps);
                scanCompletedFlags |= flagDeepCache;
            }
            else if (externalCacheApps != null) {
                // Merges by adding into the list received for the internal group. That combined
                // list becomes the cache group's items.
                internalCacheApps.addAll(externalCacheApps);
                trashAdapter.setGroupItems(getString(R.string.group_cache), internalCacheApps);
                scanCompletedFlags |= flagInternalCache;
            }
            else return;
            checkScanComplete();
        }
        else if (group.equals(getString(R.string.group_external_cache))) {
            externalCacheApps = fileList;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                trashAdapter.setGroupItems(getString(R.string.group_cache), externalCacheApps);
                scanCompletedFlags |= flagInternalCache;
            }
            else if (internalCacheApps != null) {
                internalCacheApps.addAll(externalCacheApps);
                trashAdapter.setGroupItems(getString(R.string.group_cache), internalCacheApps);
                scanCompletedFlags |= flagInternalCache;
            }
            else return;
            checkScanComplete();
        }
        else {
            // Items are set for any group, but only the groups matched below set a bit. A list for
            // an unmatched group never advances completion.
            trashAdapter.setGroupItems(group, fileList);
            if (group.equals(getString(R.string.group_residual_junk))) scanCompletedFlags |= flagResidualJunk;
            else if (group.equals(getString(R.string.group_ad_junk))) scanCompletedFlags |= flagAdJunk;
            else if (group.equals(getString(R.string.group_temp))) scanCompletedFlags |= flagTemp;
            else if (group.equals(getString(R.string.group_empty_folder))) scanCompletedFlags |= flagEmptyFolder;
            else if (group.equals(getString(R.string.group_redundant_apk))) scanCompletedFlags |= flagRedundantApk;
            else if (group.equals(getString(R.string.group_big_file))) scanCompletedFlags |= flagBigFile;
            checkScanComplete();
        }
    }

    @Override
    public void onGroupCollapsed() {
        // Shows the button whenever a group collapses, whatever the scan or cleaning state.
        if (!cleanFab.isShown()) cleanFab.show();
    }

    /**
     * Expands the app bar and stops scroll tracking and touches. After 1 s it swaps in
     * MemoryItemAnimator with 400 ms durations and clears the items. After another 800 ms
     * finishRunnable opens the result screen.
     */
    private void startCleaning() {
        cleaning = true;
        appBar.setExpanded(true, true);
        trashList.removeOnScrollListener(scrollListener);
        // Block all touches on the list while cleaning
        trashList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Returning true intercepts every touch on the list. The listener is never
                // removed, so the list stays unresponsive until the activity closes.
                return true;
            }
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
        });
        cleanFab.hide();
        progressText.setText(getString(R.string.trash_cleaning));
        trashAdapter.rebuildList();
        // Stores the selection total at the moment cleaning starts.
        AppSettings.store.getPreferences().putLong("KEY_CLEANED_TRASH", selectedTrashSize);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trashList.setItemAnimator(new MemoryItemAnimator());
                trashList.getItemAnimator().setRemoveDuration(400);
                trashList.getItemAnimator().setChangeDuration(400);
                trashList.getItemAnimator().setMoveDuration(400);
                trashAdapter.clearItems();
                handler.postDelayed(finishRunnable, 800);
            }
        }, 1000);
    }

    @Override
    public void onWhiteListUpdated() {
        updateTotals();
    }

    @Override
    public void onSelectionChanged() {
        updateTotals();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the saved style takes effect for this
        // window.
        setTheme(AppSettings.store.getPreferences().getInt("KEY_MAIN_THEME", R.style.TrashCleanerAppTheme));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trash_clean_detail);

        ActivityHelper.cancelNotification(this, 1001);

        Toolbar mainToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        cleanFab = findViewById(R.id.fab);
        cleanFab.hide();
        cleanFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks in order: nothing selected, then a path list still pending from an
                // earlier clean, then either the confirm dialog or a direct start, depending on
                // the stored preference.
                if (trashAdapter.totalSize() == 0) {
                    Snackbar.make(trashList, R.string.no_trash_selected, Snackbar.LENGTH_SHORT)
                            .setAction(null, null)
                            .show();
                    return;
                }
                if (TrashCleanService.pendingPaths != null) {
                    Snackbar.make(trashList, "Clean service not available, please try again later", Snackbar.LENGTH_SHORT)
                            .setAction(null, null)
                            .show();
                    return;
                }
                if (AppSettings.store.getPreferences().getBoolean("KEY_CLEANE_NOTIFY", true)) showCleanConfirmDialog();
                else {
                    Intent service = new Intent(TrashDetailActivity.this, TrashCleanService.class);
                    TrashCleanService.pendingPaths = trashAdapter.getSelectedPackages();
                    service.putExtra("TRASH_APP_CACHE", trashAdapter.isInternalCacheSelected());
                    startService(service);
                    startCleaning();
                }
            }
        });
        collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setTitle("");
        appBar = findViewById(R.id.appbar);
        appBar.setExpanded(true, true);

        totalText = findViewById(R.id.trash_total);
        totalUnitText = findViewById(R.id.trash_total_unit);
        progressText = findViewById(R.id.trash_progress);
        // Left-aligned while scanning. updateTotalPotentialText centres it once there is a
        // summary.
        progressText.setGravity(Gravity.LEFT);
        trashList = findViewById(R.id.trash_list);
        trashList.setLayoutManager(new LinearLayoutManager(this));
        trashList.setHasFixedSize(true);
        trashList.setMotionEventSplittingEnabled(false);
        // Kept off until checkScanComplete finds trash.
        trashList.setNestedScrollingEnabled(false);
        FadeItemAnimator animator = new FadeItemAnimator();
        animator.setRemoveDuration(300);
        animator.setSupportsChangeAnimations(false);
        trashList.setItemAnimator(animator);
        trashList.addItemDecoration(new ItemDividerDecoration(this, LinearLayoutManager.VERTICAL));
        trashAdapter = new TrashCleanerAdapter(this, this);
        trashList.setAdapter(trashAdapter);

        ActivityHelper.cancelNotification(this, 1001);

        // Schedule clean reminders
        if (AppSettings.store.getPreferences().getBoolean(getString(R.string.pref_key_trash_clean_remind), true)) {
            new ReminderScheduler(this).scheduleCleanReminder();
        }

        // Below M there is no separate deep-cache group, so its bit is set here so that
        // allScanFlags can still be reached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) scanCompletedFlags |= flagDeepCache;

        // The analysis starts only after binding succeeds, in onServiceConnected.
        bindService(new Intent(this, TrashAnalysingService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 0) {
                if (trashAdapter.getDeepCacheItems() != null) {
                    ArrayList<String> removedItems = data.getStringArrayListExtra("DELETED_DEEP_CACHE_APPS");
                    internalCacheSize = trashAdapter.removeDeepCacheItems(removedItems);
                    cacheSize = internalCacheSize + externalCacheSize;
                }
                else return;
            }
            else if (requestCode == 1) {
                if (trashAdapter.getLargeFiles() != null) {
                    ArrayList<String> removedFiles = data.getStringArrayListExtra("DELETED_LARGE_FILES_PATHS");
                    bigFileSize = trashAdapter.removeLargeFiles(removedFiles);
                }
                else return;
            }
            else return;
            updateTotalPotentialText(cacheSize + residualJunkSize + adJunkSize + tempSize + emptyFolderSize + redundantApkSize + bigFileSize);
        }
    }

    @Override
    protected void onDestroy() {

        // The listener is cleared before unbinding, so the service no longer calls into this
        // activity.
        if (analysingService != null) {
            analysingService.setListener(null);
            unbindService(serviceConnection);
            analysingService = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While scanning, a prompt asks whether to quit. After the scan with no clean started, the
        // screen simply exits. While cleaning, pending animation steps are dropped and the result
        // screen opens at once.
        if (scanCompletedFlags == allScanFlags) {
            if (cleaning) {
                handler.removeCallbacksAndMessages(null);
                finishRunnable.run();
            }
            else {
                finish();
                overridePendingTransition(R.anim.scale_in, R.anim.pull_down_out);
            }
        }
        else {
            // Scanning
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    AppSettings.store.getPreferences().getInt("KEY_DIALOG_THEME", R.style.AppCompatTrashCleanerAlertDialogStyle));
            builder
                    .setMessage(R.string.trash_scanning_quit)
                    .setPositiveButton(R.string.dialog_continue_scan, new DialogInterface.OnClickListener() {
                        // The continue choice does nothing beyond closing the dialog, so the scan
                        // carries on.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton(R.string.dialog_quit_scan, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TrashDetailActivity.this.finish();
                            TrashDetailActivity.this.overridePendingTransition(R.anim.scale_in, R.anim.pull_down_out);
                        }
                    });
            // Stored in cleanConfirmDialog so checkScanComplete can close the prompt if the scan
            // finishes while it is open.
            cleanConfirmDialog = builder.create();
            cleanConfirmDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The toolbar's up arrow goes through the same back logic, including the quit-scan
            // prompt.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Once bound, registers this activity as the listener before starting the analysis, so early
     * results are not missed.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TrashAnalysingService.LocalBinder binder = (TrashAnalysingService.LocalBinder)service;
            analysingService = binder.getService();
            analysingService.setListener(TrashDetailActivity.this);
            analysingService.startAnalysis();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference is dropped, so onDestroy then skips setListener and
            // unbindService.
            analysingService.setListener(null);
            analysingService = null;
        }
    };
}
