/*
 * A listener with one argument-free callback: it says that the selection changed, not how.
 */
package com.gn.codebase.adapter;

/**
 * Told whenever the set of checked rows changes.
 */
public interface FileSelectionListener {
    void onSelectionChanged();
}
