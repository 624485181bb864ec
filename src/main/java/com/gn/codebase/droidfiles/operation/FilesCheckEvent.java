/*
 * Immutable snapshot of the file list's selection, built once in its constructor and read through
 * final fields.
 */
package com.gn.codebase.droidfiles.operation;

/**
 * Selection state of the file list: selectState 1 when all are selected, -1 when some, 0 when
 * none; canShare is true when no folder is selected.
 */
public class FilesCheckEvent {
    public final int selectState;

    public final boolean hasSelection;

    public final boolean canShare;

    public FilesCheckEvent(int selectState, boolean hasSelection, boolean canShare) {
        this.selectState = selectState;
        this.hasSelection = hasSelection;
        this.canShare = canShare;
    }
}
