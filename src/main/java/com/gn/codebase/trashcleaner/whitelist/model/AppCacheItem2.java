/*
 * A CleanItem whose size is one package's internal cache.
 */
package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * One installed app's internal cache, as measured by the package manager (deep cache).
 */
public class AppCacheItem2 extends CleanItem {
	public String packageName;
}
