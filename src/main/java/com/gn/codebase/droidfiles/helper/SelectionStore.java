package com.gn.codebase.droidfiles.helper;

import android.util.SparseArray;

import com.gn.codebase.droidfiles.data.FileItem;

import java.util.ArrayList;

/**
 * Holds the current selection and its operation (1 copy, 2 move).
 *
 */
public class SelectionStore {

    /**
     * Created lazily. Only getInstance is synchronized; the selection list itself is not.
     */
    private static SelectionStore instance;

    private ArrayList<FileItem> selection;
    private int operation;

    private SelectionStore() {
        selection = new ArrayList<>();
    }

    public static synchronized SelectionStore getInstance() {
        return instance == null ? instance = new SelectionStore() : instance;
    }

    /**
     * Copies values in key order and drops the sparse keys. operation is stored as given.
     */
    public void setSelection(SparseArray<FileItem> list, int operation) {
        selection.clear();
        for (int i = 0; i < list.size(); i++) {
            selection.add(list.valueAt(i));
        }
        this.operation = operation;
    }

    /**
     * Returns the live list, so changes made by callers change the store.
     */
    public ArrayList<FileItem> getSelection() {
        return selection;
    }

    public void clear() {
        selection.clear();
        // -1 marks no operation.
        operation = -1;
    }

    public int getOperation() {
        return operation;
    }
}
