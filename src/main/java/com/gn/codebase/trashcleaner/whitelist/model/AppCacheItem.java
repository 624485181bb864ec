/*
 * A TrashBase whose paths belong to the package named by packageName.
 */
package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * Junk-named entries of one installed app's external storage folders.
 */
public class AppCacheItem extends TrashBase {
	public String packageName;
}
