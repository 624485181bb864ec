/*
 * Shared base for reporter classes. It keeps the context needed to send updates and a busy flag,
 * which this class never sets itself.
 */
package com.gn.codebase.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the periodic reporters. busy marks a report in progress; updates go out as local
 * broadcasts.
 */
public class BaseReporter {

    protected boolean busy;
    private final Context context;

    public BaseReporter(Context context) {
        this.context = context;
    }

    protected void sendUpdate(Intent intent) {
        // Local broadcasts reach only the receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
