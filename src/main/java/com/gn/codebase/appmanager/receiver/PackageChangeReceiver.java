/*
 * Turns a package broadcast's data URI into a bare package name held in a field, so subclasses
 * call super.onReceive first and then read packageName.
 */
package com.gn.codebase.appmanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the package added/removed receivers: reads the package name from the intent data
 * ("package:com.example") into packageName before the subclass acts on it.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    protected String packageName;

    @Override
    public void onReceive(Context context, Intent intent) {
        packageName = intent.getData().getSchemeSpecificPart();
    }
}
