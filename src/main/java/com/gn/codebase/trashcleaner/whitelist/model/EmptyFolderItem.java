package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * A folder with no entries.
 */
public class EmptyFolderItem extends JunkItem {
}
