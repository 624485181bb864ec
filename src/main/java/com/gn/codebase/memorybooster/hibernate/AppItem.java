package com.gn.codebase.memorybooster.hibernate;

/**
 * List row model. The category value chooses the sticky header group.
 */
public class AppItem {
    /**
     * Category of the app, selects its list header
     */
    public int category;

    /**
     * Selection state is kept by the adapters, not here.
     */
    public boolean checked;

    /**
     * Package name
     */
    public String packageName;

    /**
     * app label
     */
    public String label;
}
