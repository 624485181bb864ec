/*
 * Immutable pair of a loading flag and the folder path it refers to.
 */
package com.gn.codebase.droidfiles.operation;

/**
 * Posted when the listing of the folder at path starts (finished false) and ends (true).
 */
public class FilesLoadingEvent {
    public final boolean finished;

    public final String path;

    public FilesLoadingEvent(boolean finished, String path) {
        this.finished = finished;
        this.path = path;
    }
}
