package com.gn.codebase.droidfiles.event;

/**
 * Row actions of the file list, called by its view holders with the adapter position.
 */
public interface ItemActionListener {
    /**
     * Opens the entry at position, whether it is a file or a folder.
     */
    void openItem(int position);

    void selectItem(int position);

    void setItemSelected(boolean selected, int position);
}
