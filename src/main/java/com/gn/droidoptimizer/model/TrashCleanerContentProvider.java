/*
 * Maps the white_list collection URI and its single-row URI to codes 1 and 2 on the inherited
 * uriMatcher under com.gn.trashcleaner.cm.provider.
 */
package com.gn.droidoptimizer.model;

import com.gn.codebase.trashcleaner.whitelist.provider.WhiteListProvider;

public class TrashCleanerContentProvider extends WhiteListProvider {

    @Override
    public boolean onCreate() {
        super.onCreate();

        uriMatcher.addURI("com.gn.trashcleaner.cm.provider", "white_list", 1);
        uriMatcher.addURI("com.gn.trashcleaner.cm.provider", "white_list/#", 2);

        return true;
    }
}
