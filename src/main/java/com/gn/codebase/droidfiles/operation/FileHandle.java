package com.gn.codebase.droidfiles.operation;

import android.support.v4.provider.DocumentFile;

/**
 * Immutable holder pairing a name and a document with a list position.
 */
public class FileHandle {
    public final String name;

    public final DocumentFile document;

    public final int position;

    public FileHandle(String name, DocumentFile document, int position) {
        this.name = name;
        this.document = document;
        this.position = position;
    }
}
