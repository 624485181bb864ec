package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * A file of 10 MiB or more.
 */
public class BigFileItem extends JunkItem {
}
