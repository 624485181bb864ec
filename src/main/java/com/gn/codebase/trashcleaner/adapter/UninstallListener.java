/*
 * Receives the adapter position of a row whose remove button was pressed.
 */
package com.gn.codebase.trashcleaner.adapter;

/**
 * The remove (uninstall) button of a row was pressed.
 */
public interface UninstallListener {
    void onRemoveClick(int position);
}
