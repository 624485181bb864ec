/*
 * Callbacks for group collapse, white-list and selection changes in the trash list.
 */
package com.gn.codebase.trashcleaner.adapter;

/**
 * Tells the trash screen about changes made in TrashCleanerAdapter.
 */
public interface AdapterListener {
    void onGroupCollapsed();

    void onWhiteListUpdated();

    void onSelectionChanged();
}
