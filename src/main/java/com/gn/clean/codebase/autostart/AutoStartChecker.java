/*
 * Finds out whether a package declares a receiver for the boot-completed broadcast: it asks the
 * package manager for every such receiver and looks for one whose package matches.
 */
package com.gn.clean.codebase.autostart;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Tells whether an app starts itself at boot, that is has a receiver for BOOT_COMPLETED.
 */
public class AutoStartChecker {
    private final PackageManager packageManager;

    public AutoStartChecker(Context context) {
        this.packageManager = context.getPackageManager();
    }

    public boolean hasAutoStart(String packageName) {
        // Queries every receiver of the broadcast on each call, with no cache; packageName must be
        // non-null, as equals is called on it below.
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        if (receivers != null) {
            for (ResolveInfo receiver : receivers) {
                if (receiver.activityInfo != null && packageName.equals(receiver.activityInfo.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
