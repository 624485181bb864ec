/*
 * Registers the shortcut and history URIs under com.gn.droidfiles.cm.provider on the inherited
 * uriMatcher, after the parent onCreate has run.
 */
package com.gn.droidoptimizer.model;

import com.gn.codebase.droidfiles.data.ShortcutProvider;

public class DroidFilesContentProvider extends ShortcutProvider {

    @Override
    public boolean onCreate() {
        super.onCreate();

        // Each "/#" path matches a single numeric row id.
        uriMatcher.addURI("com.gn.droidfiles.cm.provider", "shortcut", 1);
        uriMatcher.addURI("com.gn.droidfiles.cm.provider", "shortcut/#", 2);
        uriMatcher.addURI("com.gn.droidfiles.cm.provider", "history", 3);
        uriMatcher.addURI("com.gn.droidfiles.cm.provider", "history/#", 4);

        return true;
    }
}
