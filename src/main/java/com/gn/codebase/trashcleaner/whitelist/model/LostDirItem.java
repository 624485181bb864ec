package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * The LOST.DIR folder of a storage root.
 */
public class LostDirItem extends JunkItem {
}
