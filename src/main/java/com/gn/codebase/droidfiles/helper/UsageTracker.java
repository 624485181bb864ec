package com.gn.codebase.droidfiles.helper;

import com.gn.codebase.settings.AppSettings;

import java.util.HashSet;
import java.util.Set;

/**
 * Adjusts the cached sizes of the storage folders that a path lies in.
 *
 */
public enum UsageTracker {
    INSTANCE;

    public Set<String> folders = new HashSet<>();

    /**
     * Adjusts the first two folders found in path, in HashSet iteration order, which is unspecified.
     * Stored values never drop below 0.
     */
    public void updateSizes(String path, long size, boolean add) {
        int found = 0;
        long value;
        for (String folder : folders) {
            if (path.contains(folder)) {
                value = AppSettings.store.sizeCache().getSize(folder, 0);
                value = (value + (add ? size : -size));
                // E.g. stored 5 minus 8 stores 0.
                value = value < 0 ? 0 : value;
                AppSettings.store.sizeCache().putSize(folder, value);
                found++;
            }
            if (found >= 2) {
                // At most two matching folders are updated.
                break;
            }
        }
    }
}
