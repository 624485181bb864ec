/*
 * Describes one listing entry taken from either a java.io.File or a DocumentFile, copying name,
 * type, size, time and extension into public fields when the entry is created. exists, isFile,
 * getSize and delete check document and use a File built from path when it is null, so their
 * answers are read live, while directory and size keep the values captured at creation.
 */
package com.gn.codebase.droidfiles.data;

import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;

/**
 * A file or folder entry, backed by a path or a document file.
 *
 */

public class FileItem {

    /**
     * Not null if this is a document file.
     */
    public DocumentFile document;

    /**
     * The path to the file or folder.
     */
    public String path;

    public String name;

    public String extension;

    public boolean directory;

    public String mimeType;

    public int flags;

    public long size;

    public long lastModified;

    public FileItem() {
    }

    /**
     * Copies field by field; the DocumentFile reference is shared with the source item, not
     * duplicated.
     */
    public FileItem(FileItem copy) {
        document = copy.document;
        path = copy.path;
        name = copy.name;
        extension = copy.extension;
        directory = copy.directory;
        mimeType = copy.mimeType;
        flags = copy.flags;
        size = copy.size;
        lastModified = copy.lastModified;
    }

    /**
     * Size is read only for non-directories, so a folder keeps 0, and mimeType and flags stay at
     * their defaults. The extension is the text after the last dot, so "a.tar.gz" gives "gz" and a
     * name without a dot gives "".
     */
    public static FileItem fromFile(File file) {
        FileItem item = new FileItem();
        item.path = file.getAbsolutePath();
        item.name = file.getName();
        item.directory = file.isDirectory();
        if (!item.directory) {
            item.size = file.length();
        }
        item.lastModified = file.lastModified();
        item.extension = org.apache.commons.io.FilenameUtils.getExtension(item.name);
        return item;
    }

    /**
     * path is stored as given rather than derived from the document, so callers must build it;
     * FileListLoader passes the parent path plus "/" and the name.
     */
    public static FileItem fromDocument(String path, DocumentFile documentFile) {
        FileItem item = new FileItem();
        item.document = documentFile;
        item.name = documentFile.getName();
        item.path = path;
        item.directory = documentFile.isDirectory();
        if (!item.directory) {
            item.size = documentFile.length();
        }
        item.lastModified = documentFile.lastModified();
        item.extension = org.apache.commons.io.FilenameUtils.getExtension(item.name);
        return item;
    }

    public boolean exists() {
        if (document == null) {
            return new File(path).exists();
        }
        return document.exists();
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        if (document == null) {
            return new File(path).isFile();
        }
        return document.isFile();
    }

    /**
     * File-backed items go through getCanonicalPath, which resolves relative parts and links and
     * can throw; document items return the stored path unchanged.
     */
    public String getPath() throws IOException {
        if (document == null) {
            return new File(path).getCanonicalPath();
        }
        return path;
    }

    public String getParentPath() {
        if (document == null) {
            return new File(path).getParent();
        }
        return document.getParentFile().getUri().toString();
    }

    public boolean delete() {
        if (document == null) {
            return new File(path).delete();
        }
        return document.delete();
    }

    public long getSize() {
        if (document == null) {
            return new File(path).length();
        }
        return document.length();
    }
}
