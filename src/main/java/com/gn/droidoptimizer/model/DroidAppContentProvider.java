/*
 * Registers the app_info, app_usage, white_list and hibernate_list URIs on the inherited
 * uriMatcher under com.gn.appmanager.cm.provider, after the parent onCreate has run.
 */
package com.gn.droidoptimizer.model;

import com.gn.clean.codebase.provider.AppInfoProvider;

public class DroidAppContentProvider extends AppInfoProvider {

    @Override
    public boolean onCreate() {
        super.onCreate();

        // The URIs are registered in pairs: a collection path and its "/#" form for one numeric
        // id, such as app_info/42. The match codes run from 1 to 8 in that order.
        uriMatcher.addURI("com.gn.appmanager.cm.provider", "app_info", 1);
        uriMatcher.addURI("com.gn.appmanager.cm.provider", "app_info/#", 2);
        uriMatcher.addURI("com.gn.appmanager.cm.provider", "app_usage", 3);
        uriMatcher.addURI("com.gn.appmanager.cm.provider", "app_usage/#", 4);
        uriMatcher.addURI("com.gn.appmanager.cm.provider", "white_list", 5);
        uriMatcher.addURI("com.gn.appmanager.cm.provider", "white_list/#", 6);
        uriMatcher.addURI("com.gn.appmanager.cm.provider", "hibernate_list", 7);
        uriMatcher.addURI("com.gn.appmanager.cm.provider", "hibernate_list/#", 8);

        return true;
    }
}
