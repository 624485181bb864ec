/*
 * Shared base for updater classes. It holds the context used to send local broadcasts, a busy
 * flag, and a package manager that this class leaves unassigned.
 */
package com.gn.codebase.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the updaters. busy marks a pass in progress; updates go out as local broadcasts.
 */
public class BaseUpdater {

    protected boolean busy;
    protected PackageManager packageManager;
    private final Context context;

    public BaseUpdater(Context context) {
        this.context = context;
    }

    protected void sendUpdate(Intent intent) {
        // Receivers must be registered with LocalBroadcastManager to get these updates.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
