/*
 * Receives the adapter position of a tapped privacy history row.
 */
package com.gn.codebase.trashcleaner.adapter;

/**
 * A privacy history row was tapped.
 */
public interface PrivacyItemListener {
    void onItemClick(int position);
}
