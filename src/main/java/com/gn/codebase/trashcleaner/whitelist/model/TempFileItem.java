package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * A temporary, log or cache file or folder.
 */
public class TempFileItem extends JunkItem {
}
