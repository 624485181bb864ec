package com.gn.codebase.droidfiles.helper;

import com.gn.codebase.settings.AppSettings;

import java.util.HashSet;
import java.util.Set;

/**
 * Adjusts stored counters for the keys contained in a path.
 *
 */
public enum UsageTracker {
    INSTANCE;

    public Set<String> keys = new HashSet<>();

    /**
     * Adjusts the first two keys found in path, in HashSet iteration order, which is unspecified.
     * Stored values never drop below 0.
     */
    public void updateCounts(String path, long count, boolean add) {
        int found = 0;
        long value;
        for (String key : keys) {
            if (path.contains(key)) {
                value = AppSettings.store.sizeCache().getSize(key, 0);
                value = (value + (add ? count : -count));
                // E.g. stored 5 minus 8 stores 0.
                value = value < 0 ? 0 : value;
                AppSettings.store.sizeCache().putSize(key, value);
                found++;
            }
            if (found >= 2) {
                // At most two matching keys are updated.
                break;
            }
        }
    }
}
