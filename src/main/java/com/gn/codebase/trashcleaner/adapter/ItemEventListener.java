/*
 * Callbacks a list row uses to report selection, check changes and clicks by position.
 */
package com.gn.codebase.trashcleaner.adapter;

public interface ItemEventListener {
    void onItemSelected(int position);
    void onItemChecked(int position, boolean checkState);
    void onItemClicked(int position);
}
