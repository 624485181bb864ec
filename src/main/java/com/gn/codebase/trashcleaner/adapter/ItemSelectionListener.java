package com.gn.codebase.trashcleaner.adapter;

/**
 * Commands that check, uncheck or remove a list row by position.
 */
public interface ItemSelectionListener {
    void setItemChecked(int position, boolean selectState);
    void removeItem(int position);
}
