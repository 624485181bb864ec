package com.gn.codebase.droidfiles.operation;

import android.support.v4.provider.DocumentFile;

/**
 * Posted when an SD card document changes: change 0 adds document inside the folder at path, 1
 * removes the entry at path, 2 refreshes it.
 */
public class FileHandle {
    public final String path;

    public final DocumentFile document;

    public final int change;

    public FileHandle(String path, DocumentFile document, int change) {
        this.path = path;
        this.document = document;
        this.change = change;
    }
}
