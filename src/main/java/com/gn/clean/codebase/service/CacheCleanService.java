/*
 * An accessibility service that drives the system Settings app-details screen by finding nodes by
 * label text or view id and clicking them. A local "ACTION_ACCESSIBILITY_TYPE" broadcast picks the
 * flow: type 1 opens the storage entry, clicks clear cache and presses back; type 2 clicks force
 * stop and then confirms the dialog. onServiceConnected has to run first, because it registers
 * that receiver and loads the Settings package name and the labels that every search uses. A flow
 * ends by sending a local broadcast with EXTRA_CLEANED_RESULT true and resetting accessibilityType
 * to -1, so later events are ignored until the next type broadcast.
 */
package com.gn.clean.codebase.service;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

public class CacheCleanService extends AccessibilityService {
    private static Handler handler = new Handler();
    /**
     * Current flow: -1 idle, 1 storage and cache, 2 force stop. Only TypeReceiver and the end of a
     * flow change it.
     */
    private int accessibilityType = -1;
    /**
     * Shared result of the latest node search. Each click helper overwrites it before
     * hasFoundNodes reads it.
     */
    private List<AccessibilityNodeInfo> foundNodes;
    /**
     * Label strings loaded from the Settings package's own resources, so searches match the device
     * language. They stay null if that lookup throws.
     */
    private String storageSettingsText;
    private String clearCacheText;
    private String forceStopText;
    /**
     * Storage-flow progress: -1 after a type broadcast, 0 while the entry is being clicked, 3 once
     * the storage screen should open, 1 after clear cache and back.
     */
    private int step;
    private BroadcastReceiver typeReceiver;
    /**
     * Set once the force-stop confirmation was accepted, and cleared when a type 2 flow starts;
     * while set, clickForceStop reports 1 instead of clicking again.
     */
    boolean dialogPending;
    /**
     * Package of the activity that handles the app-details intent; null makes onAccessibilityEvent
     * report the clean as not supported.
     */
    private String settingsPackage;
    private String okText;
    /**
     * Taken from EXTRA_IS_LAST_ONE, or set true when type 3 arrives during a force-stop flow.
     */
    private boolean lastStep;

    // Retries with a growing delay while the settings screen is still loading.
    private int clickStorageEntry(AccessibilityNodeInfo nodeInfo) {
        // Returns 0 after clicking and 2 on failure. Up to 10 searches are made, with sleeps of
        // 50, 100 … 450 ms between them (2250 ms at most), blocking the event thread.
        int step = 0;
        while (true) {
            this.foundNodes = nodeInfo.findAccessibilityNodeInfosByText(this.storageSettingsText);
            if (hasFoundNodes()) {
                AccessibilityNodeInfo node = this.foundNodes.get(0);
                // The click goes to the label's parent, so a label without a parent ends the
                // attempt.
                if (node.getParent() == null) {
                    return 2;
                }
                node.getParent().performAction(AccessibilityNodeInfo.ACTION_CLICK);
                node.recycle();
                return 0;
            } else if (++step >= 10) {
                return 2;
            } else {
                try {
                    Thread.sleep(step * 50);
                } catch (InterruptedException e) {
                    return 2;
                }
            }
        }
    }

    private void handleStorageStep(AccessibilityEvent event) {
        Intent intent;
        final AccessibilityNodeInfo nodeInfo = event.getSource();
        if (nodeInfo != null) {
            // The first Settings window after a type broadcast; if the entry click fails, step
            // stays 0 and the flow is reported finished.
            if (this.step == -1) {
                this.step = 0;
                if (clickStorageEntry(nodeInfo) == 0) {
                    this.step = 3;
                    return;
                }
                intent = new Intent("ACTION_CLEANED_FINISHED");
            } else if (this.step == 1) {
                intent = new Intent("ACTION_CLEANED_FINISHED");
            } else if (this.step == 3) {
                // On the storage screen: a successful clear-cache click sets step 1 and backs out,
                // and the resulting window finishes the flow on the next event.
                if (clickClearCache(nodeInfo) == 0) {
                    this.step = 1;
                    performGlobalAction(GLOBAL_ACTION_BACK);
                    return;
                }
                intent = new Intent("ACTION_CLEANED_FINISHED");
            } else {
                return;
            }
            // Failures send the same finished broadcast with result true, so listeners cannot tell
            // them from success.
            intent.putExtra("EXTRA_CLEANED_RESULT", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            this.accessibilityType = -1;
        }
    }

    private boolean hasFoundNodes() {
        return this.foundNodes != null && !this.foundNodes.isEmpty();
    }

    /**
     * Same retry loop as clickStorageEntry, but the first match must itself be a Button; any other
     * class returns 2 at once without retrying.
     */
    private int clickClearCache(AccessibilityNodeInfo nodeInfo) {
        int step = 0;
        while (true) {
            this.foundNodes = nodeInfo.findAccessibilityNodeInfosByText(this.clearCacheText);
            if (hasFoundNodes()) {
                AccessibilityNodeInfo button = this.foundNodes.get(0);
                if (button.getClassName().equals("android.widget.Button")) {
                    button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    button.recycle();
                    return 0;
                }
                return 2;
            } else if (++step >= 10) {
                return 2;
            } else {
                try {
                    Thread.sleep(step * 50);
                } catch (InterruptedException e) {
                    return 2;
                }
            }
        }
    }

    private void handleDialogEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo nodeInfo = event.getSource();
        if (nodeInfo != null) {
            int result;
            Intent intent;
            // The first test is covered by the second; any window class ending in "AlertDialog"
            // counts as the force-stop confirmation.
            if ("android.app.AlertDialog".equals(event.getClassName()) || event.getClassName().toString().endsWith("AlertDialog")) {
                if (clickDialogOk(nodeInfo)) {
                    this.dialogPending = true;
                    return;
                }
                intent = new Intent("ACTION_CLEANED_FINISHED");
                intent.putExtra("EXTRA_CLEANED_RESULT", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                this.accessibilityType = -1;
                return;
            }
            // Not a dialog, so this is the app-details screen: 0 means force stop was clicked and
            // the dialog is awaited; 1 (dialog already accepted) or 2 (no button) ends the flow.
            result = clickForceStop(nodeInfo);
            if (result == 0) {
                return;
            }
            intent = new Intent("ACTION_CLEANED_FINISHED");
            intent.putExtra("EXTRA_CLEANED_RESULT", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            this.accessibilityType = -1;
            if (result == 1) {
                this.dialogPending = false;
            }
        }
    }

    private int clickForceStop(AccessibilityNodeInfo nodeInfo) {
        int step = 0;
        while (true) {
            // Tries the label first, then, from API 18 where view-id search exists, the
            // force_stop_button id, then right_button on API 23+ or left_button below it.
            this.foundNodes = nodeInfo.findAccessibilityNodeInfosByText(this.forceStopText);
            if (hasFoundNodes()) {
                break;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.foundNodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.android.settings:id/force_stop_button");
                if (hasFoundNodes()) {
                    break;
                }
                this.foundNodes = nodeInfo.findAccessibilityNodeInfosByViewId(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "com.android.settings:id/right_button" : "com.android.settings:id/left_button");
                if (hasFoundNodes()) {
                    break;
                }
            }
            if (++step >= 10) {
                return 2;
            }
            try {
                Thread.sleep(step * 50);
            } catch (InterruptedException e) {
                return 2;
            }
        }
        AccessibilityNodeInfo button = this.foundNodes.get(0);
        if (!button.getClassName().equals("android.widget.Button")) {
            return 2;
        }
        // After the dialog was accepted the details screen returns; 1 stops the flow instead of
        // pressing force stop a second time.
        if (this.dialogPending) {
            return 1;
        }
        button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean clickDialogOk(AccessibilityNodeInfo nodeInfo) {
        // okText comes from the Settings package. android:id/button1 is the platform id of a
        // dialog's positive button and is the fallback when the label does not match; view ids
        // can only be queried from API 18.
        this.foundNodes = nodeInfo.findAccessibilityNodeInfosByText(this.okText);
        if (hasFoundNodes()) {
            AccessibilityNodeInfo button = this.foundNodes.get(0);
            if (button.getClassName().equals("android.widget.Button")) {
                button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                return true;
            }
            // A label match that is not a Button returns false without trying the view-id
            // fallback.
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        this.foundNodes = nodeInfo.findAccessibilityNodeInfosByViewId("android:id/button1");
        if (!hasFoundNodes()) {
            return false;
        }
        AccessibilityNodeInfo button = this.foundNodes.get(0);
        if (!button.getClassName().equals("android.widget.Button")) {
            return false;
        }
        button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        return true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Idle: no flow has been requested, or the last one has already reported.
        if (this.accessibilityType == -1) {
            return;
        }
        Intent intent;
        // Without a resolved Settings package nothing can be matched, so the flow is reported as
        // not supported.
        if (this.settingsPackage == null || event.getPackageName() == null) {
            intent = new Intent("ACTION_CLEAN_NOT_SUPPORTED");
            intent.putExtra("EXTRA_CLEANED_RESULT", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            this.accessibilityType = -1;
            return;
        }
        String pkgName = event.getPackageName().toString();
        if (pkgName.equals(this.settingsPackage)) {
            // Only new windows advance the flows; content changes are ignored.
            if (event.getSource() != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                switch (this.accessibilityType) {
                    case 1:
                        handleStorageStep(event);
                        return;
                    case 2:
                        handleDialogEvent(event);
                        return;
                    default:
                        return;
                }
            }
        } else if (!pkgName.equals(getPackageName()) && (this.accessibilityType == 1 || this.accessibilityType == 2)) {
            intent = new Intent("ACTION_CLEAN_LEAVE_SETTINGS");
            intent.putExtra("EXTRA_CLEANED_RESULT", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            this.accessibilityType = -1;
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        if (this.typeReceiver == null) {
            this.typeReceiver = new TypeReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ACCESSIBILITY_TYPE");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.typeReceiver, filter);
        try {
            // Fills settingsPackage first and then the labels, each through getIdentifier; a
            // failure at any point throws into the empty catch and leaves the remaining fields
            // null.
            this.settingsPackage = getAppDetailsComponent(getApplicationContext()).getPackageName();
            Resources res = getApplication().getPackageManager().getResourcesForApplication(this.settingsPackage);
            this.storageSettingsText = res.getString(res.getIdentifier("storage_settings", "string", this.settingsPackage));
            this.clearCacheText = res.getString(res.getIdentifier("clear_cache_btn_text", "string", this.settingsPackage));
            this.forceStopText = res.getString(res.getIdentifier("force_stop", "string", this.settingsPackage));
            this.okText = res.getString(res.getIdentifier("dlg_ok", "string", this.settingsPackage));
        } catch (Exception e) {
        }
    }

    private static ComponentName getAppDetailsComponent(Context context) {
        // Resolves the app-details screen for this app's own package, only to learn which package
        // implements it.
        return resolveActivityComponent(context, new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", context.getPackageName(), null)));
    }

    /**
     * Returns null when no activity handles the intent. If the resolved entry is an alias, it
     * returns its targetActivity in the same package, and it falls back to the resolved name when
     * the info lookup fails.
     */
    public static ComponentName resolveActivityComponent(Context context, Intent intent) {
        ComponentName componentName;
        PackageManager pm = context.getPackageManager();
        ComponentName name = intent.resolveActivity(pm);
        if (name == null) {
            componentName = null;
        } else {
            try {
                ActivityInfo info = pm.getActivityInfo(name, 0);
                componentName = info.targetActivity == null ? name : new ComponentName(name.getPackageName(), info.targetActivity);
            } catch (PackageManager.NameNotFoundException e) {
               componentName = name;
            }
        }
        return componentName;
    }

    @Override
    public void onDestroy() {
        try {
            // Any exception from unregistering is ignored so that super.onDestroy still runs.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.typeReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    class TypeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_ACCESSIBILITY_TYPE".equals(intent.getAction())) {
                // A missing extra gives -1, which puts the service into the idle state.
                int type = intent.getIntExtra("EXTRA_ACCESSIBILITY_TYPE", -1);
                if (type == 3) {
                    // Type 3 during a force-stop flow only marks it as the last one and keeps the
                    // flow running; otherwise it stops any flow.
                    if (CacheCleanService.this.accessibilityType == 2) {
                        CacheCleanService.this.lastStep = true;
                        return;
                    }
                    CacheCleanService.this.accessibilityType = -1;
                } else {
                    CacheCleanService.this.accessibilityType = type;
                    if (CacheCleanService.this.accessibilityType == 2) {
                        CacheCleanService.this.dialogPending = false;
                    }
                }
                CacheCleanService.this.lastStep = intent.getBooleanExtra("EXTRA_IS_LAST_ONE", false);
                // Restarts the storage flow from clicking the storage entry on the next Settings
                // window.
                CacheCleanService.this.step = -1;
            }
        }
    }
}
