package com.gn.codebase.trashcleaner.adapter;

/**
 * Commands from a group row, by position: check or uncheck the group, or handle a tap on it.
 */
public interface ItemSelectionListener {
    void setItemChecked(int position, boolean selectState);
    void onGroupClicked(int position);
}
