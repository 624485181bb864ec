/*
 * Immutable result pairing a folder path with the byte total that StorageHelper computed.
 */
package com.gn.codebase.droidfiles.operation;

/**
 * Posted by StorageSizeService with the computed size of the folder at path.
 */
public class StorageSizeEvent {
    public final String path;

    public final long size;

    public StorageSizeEvent(String path, long size) {
        this.path = path;
        this.size = size;
    }
}
