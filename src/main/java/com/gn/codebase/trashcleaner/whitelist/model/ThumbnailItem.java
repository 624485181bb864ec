package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * A thumbnail cache folder under DCIM.
 */
public class ThumbnailItem extends JunkItem {
}
