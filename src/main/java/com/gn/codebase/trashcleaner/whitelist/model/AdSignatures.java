/*
 * Maps known ad-library folder names to the names shown for them.
 */
package com.gn.codebase.trashcleaner.whitelist.model;

/**
 * Folders that ad libraries leave at the storage root, each with the name shown for it.
 */
public class AdSignatures {

	private static final String[][] signatures = {
		{"youmicache", "YouMi"},
		{"domob", "Domob"},
		{"adwo", "Adwo"},
		{"vpon", "Vpon"},
		{"airpush", "Airpush"},
		{"inmobi", "InMobi"}
	};

	/**
	 * Returns the name shown for an ad folder, matched whole and ignoring case, or null.
	 */
	public static String match(String folderName) {
		// Linear scan in table order. A null name matches nothing, and "INMOBI" returns "InMobi".
		for (String[] signature : signatures) {
			if (signature[0].equalsIgnoreCase(folderName)) {
				return signature[1];
			}
		}
		return null;
	}
}
