/*
 * Immutable event naming the long-pressed entry and telling whether it is a folder.
 */
package com.gn.codebase.droidfiles.operation;

/**
 * Posted when a row of the file list is long-pressed.
 */
public class FileLongClickEvent {
    public final String path;

    public final boolean isDirectory;

    public FileLongClickEvent(String path, boolean isDirectory) {
        this.path = path;
        this.isDirectory = isDirectory;
    }
}
