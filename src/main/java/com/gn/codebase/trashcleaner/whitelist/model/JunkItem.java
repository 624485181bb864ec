/*
 * Adds the path of the one file or folder, and its package.
 */
package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * An item that stands for one file or folder.
 */
public class JunkItem extends CleanItem {
	public String path;
	public String packageName;
}
