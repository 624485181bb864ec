package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * The combined internal cache of all apps, freed by the system rather than by path.
 */
public class InternalCacheItem extends CleanItem {
}
