/*
 * Remembers sizes by path in memory so they can be read back without measuring again; nothing is
 * written to disk.
 */
package com.gn.codebase.settings;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Folder sizes in bytes by path, kept for the life of the process.
 */
public class SizeCache {

    /**
     * ConcurrentHashMap allows use from several threads and throws NullPointerException for a null
     * path.
     */
    private final ConcurrentHashMap<String, Long> sizes = new ConcurrentHashMap<>();

    public void putSize(String path, long size) {
        sizes.put(path, size);
    }

    public long getSize(String path, long defValue) {
        Long size = sizes.get(path);
        return size != null ? size : defValue;
    }
}
