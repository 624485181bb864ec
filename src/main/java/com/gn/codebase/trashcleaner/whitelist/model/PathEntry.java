package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * A JunkItem for an APK file; its path and package come from JunkItem.
 */
public class PathEntry extends JunkItem {
}
