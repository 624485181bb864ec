/*
 * Mutable data holder with public fields and no logic; name and totalSize show whether a row is
 * the root or a category.
 */
package com.gn.codebase.droidfiles.data;

/**
 * One row of the storage overview: the storage root or one of its category folders.
 */
public class StorageItem {
    /**
     * Folder name under the storage root; empty for the root itself.
     */
    public String name;

    public String shortName;

    public int iconRes;

    public String path;

    public long size;

    /**
     * Capacity of the storage for the root row, -1 for a category folder.
     */
    public long totalSize;
}
