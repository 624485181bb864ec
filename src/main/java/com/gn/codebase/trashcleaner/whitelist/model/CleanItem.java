/*
 * Base of every trash list row; subclasses add paths or a package name.
 */
package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * One row of the trash list: a label, a size in bytes and the row's view type (2, 3 and 4 are
 * group headers, anything else a child row).
 */
public class CleanItem {
	public String name;
	public long size;
	public int viewType;
}
