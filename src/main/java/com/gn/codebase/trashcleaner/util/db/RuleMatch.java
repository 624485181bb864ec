/*
 * Holds a rule's app title and package name; both fields are public and mutable.
 */
package com.gn.codebase.trashcleaner.util.db;

/**
 * A cleaner database rule: the name of the app and the package a matched folder belongs to.
 */
public class RuleMatch {
	public String title;
	public String packageName;

	public RuleMatch(String title, String packageName) {
		this.title = title;
		this.packageName = packageName;
	}
}
