/*
 * Callback interface with one method per kind of change in a watched folder; each call passes the
 * affected name.
 */
package com.gn.codebase.droidfiles.util;

/**
 * Receives the events FileWatcher sees in a folder, each with the name relative to it.
 */
public interface FileActionListener {
    void onFileCreated(String path);

    void onFileOpened(String path);

    void onFileModified(String path);

    void onFileDeleted(String path);

    void onSelfDeleted(String path);

    void onFileMovedFrom(String path);

    void onFileMovedTo(String path);

    void onSelfMoved(String path);

    void onFileClosed(String path);
}
