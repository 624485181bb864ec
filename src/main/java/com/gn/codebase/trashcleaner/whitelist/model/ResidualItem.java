/*
 * A TrashBase that names the package of a removed app.
 */
package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * Folders left behind by an app that is no longer installed.
 */
public class ResidualItem extends TrashBase {
	public String packageName;
}
