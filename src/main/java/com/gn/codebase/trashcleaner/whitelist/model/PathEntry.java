package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * A JunkItem that also carries a path, set directly through the public field.
 */
public class PathEntry extends JunkItem {
	public String path;
}
