/*
 * Marks a trash list group row as expanded or collapsed.
 */
package com.gn.codebase.trashcleaner.whitelist;

import com.gn.codebase.trashcleaner.whitelist.model.CleanItem;

/**
 * A group row of the trash list; its children show below it while it is expanded.
 */
public class GroupHeader extends CleanItem {
	public boolean expanded;
}
