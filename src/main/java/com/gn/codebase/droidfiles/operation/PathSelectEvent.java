/*
 * Immutable event carrying two paths, both fixed at construction.
 */
package com.gn.codebase.droidfiles.operation;

/**
 * Posted when a path bar entry is tapped: path is the chosen folder, childPath the entry after it.
 */
public class PathSelectEvent {
    public final String path;

    public final String childPath;

    public PathSelectEvent(String path, String childPath) {
        this.path = path;
        this.childPath = childPath;
    }
}
