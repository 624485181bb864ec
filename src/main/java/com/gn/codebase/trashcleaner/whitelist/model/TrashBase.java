/*
 * Adds a list of paths to a trash list row; the list is null until set.
 */
package com.gn.codebase.trashcleaner.whitelist.model;

import java.util.ArrayList;

/**
 * An item that stands for several files or folders; cleaning it deletes every path.
 */
public class TrashBase extends CleanItem {
	public ArrayList<String> paths;
}
