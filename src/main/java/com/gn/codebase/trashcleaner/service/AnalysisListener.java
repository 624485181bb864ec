package com.gn.codebase.trashcleaner.service;

import com.gn.codebase.trashcleaner.whitelist.model.CleanItem;

import java.util.ArrayList;

/**
 * Callbacks from the trash scanners, forwarded to the bound client by TrashAnalysingService.
 */
public interface AnalysisListener {
	void onFilesFound(String label, ArrayList<CleanItem> items);

	void onPackageScanned(String scannedPackage, String appName, String apkPath);
}
