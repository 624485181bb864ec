/*
 * Extends DataUsageProvider and, after the parent onCreate has run, registers the app_data and
 * base_data URIs under com.gn.datamonitor.cm.provider on the inherited uriMatcher.
 */
package com.gn.droidoptimizer.model;

import com.gn.codebase.datamonitor.provider.DataUsageProvider;

public class DataMonitorContentProvider extends DataUsageProvider {
    @Override
    public boolean onCreate() {
        super.onCreate();

        // Each table gets a collection path and a "/#" path that matches a single numeric row id.
        uriMatcher.addURI("com.gn.datamonitor.cm.provider", "app_data", 1);
        uriMatcher.addURI("com.gn.datamonitor.cm.provider", "app_data/#", 2);
        uriMatcher.addURI("com.gn.datamonitor.cm.provider", "base_data", 3);
        uriMatcher.addURI("com.gn.datamonitor.cm.provider", "base_data/#", 4);

        return true;
    }
}
