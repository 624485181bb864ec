/*
 * Callback contract that carries scan progress per package or path, and groups of found clean
 * items.
 */
package com.gn.codebase.trashcleaner.service;

import com.gn.codebase.trashcleaner.whitelist.model.CleanItem;

import java.util.ArrayList;

public interface AnalysisListener {
	void onFilesFound(String group, ArrayList<CleanItem> items);

	void onPackageScanned(String group, String sizeText, String packageOrPath);
}
