/*
 * Immutable event holding one operation code, set at construction.
 */
package com.gn.codebase.droidfiles.operation;

/**
 * Posted by the process bar: operation 0 cancels the pending selection, 1 pastes or moves it here.
 */
public class FileOperationEvent {
    public final int operation;

    public FileOperationEvent(int operation) {
        this.operation = operation;
    }
}
