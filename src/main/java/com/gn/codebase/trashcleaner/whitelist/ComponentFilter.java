/*
 * Maps an app's activities declared outside its own package to alias names looked up in
 * CleanerDatabase. Each alias is returned once, in first-seen order, and a PackageInfo without
 * activities gives an empty list.
 */
package com.gn.codebase.trashcleaner.whitelist;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.gn.codebase.trashcleaner.util.db.CleanerDatabase;

import java.util.ArrayList;

public class ComponentFilter {

	public static ArrayList<String> listComponentNames(CleanerDatabase db, PackageInfo info) {
		ArrayList<String> results = new ArrayList<String>();

		ActivityInfo[] activities = info.activities;
		if (activities != null) {
			for (ActivityInfo activity : activities) {
				// only activities declared outside the app's own package
				if (!activity.name.startsWith(info.packageName)) {
					String networkName = db.findAlias(activity.name);
					// Activities that have no alias are skipped.
					if (networkName != null && !results.contains(networkName)) {
						results.add(networkName);
					}
				}
			}
		}

		return results;
	}

}
