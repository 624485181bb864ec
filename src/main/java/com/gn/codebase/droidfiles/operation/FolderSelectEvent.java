/*
 * Immutable request to open a folder, carrying its path and, when set, a DocumentFile for storage
 * access framework paths.
 */
package com.gn.codebase.droidfiles.operation;

import android.support.v4.provider.DocumentFile;

/**
 * Asks to open the folder at path; documentFile is set for SD card folders only.
 */
public class FolderSelectEvent {
    public final String path;

    /**
     * Null for folders that are not on the SD card.
     */
    public final DocumentFile documentFile;

    public FolderSelectEvent(String path, DocumentFile documentFile) {
        this.path = path;
        this.documentFile = documentFile;
    }
}
