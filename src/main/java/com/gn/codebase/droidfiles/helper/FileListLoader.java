/*
 * Lists one directory on a background AsyncTask and hands the result to a FileListCallback on the
 * main thread. The callback gets onStart before the work, onCounts with the directory and file
 * totals once scanning ends, then onResult with the list sorted folders first. The folder is read
 * through java.io.File when no DocumentFile is given, otherwise from the DocumentFile's children.
 * Names starting with a dot are dropped unless the hidden-files preference is set. The loader
 * keeps only the latest task and callback.
 */
package com.gn.codebase.droidfiles.helper;

import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.settings.Preferences;
import com.gn.codebase.droidfiles.data.FileItem;
import com.gn.codebase.droidfiles.util.FileComparators;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists files on the directory.
 *
 */

public class FileListLoader {

    private ListTask task;
    private FileListCallback listener;

    /**
     * Clearing listener means that any callback of the cancelled task that still runs finds null
     * and does nothing. cancel(true) also interrupts the worker thread.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            listener = null;
            task = null;
        }
    }

    /**
     * A task already running is cancelled first, so its results never reach this new callback.
     */
    public void load(String path, DocumentFile documentFile, FileListCallback callback) {
        cancel();
        listener = callback;
        task = new ListTask(path, documentFile);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * List the files for a particular directory.
     */
    private class ListTask extends AsyncTask<Void, Integer, ArrayList<FileItem>> {
        private String path;
        private DocumentFile document;

        public ListTask(String path, DocumentFile document) {
            this.path = path;
            this.document = document;
        }

        /**
         * Returns null only when the task was cancelled before starting. AsyncTask then calls
         * onCancelled instead of onPostExecute, so that null never reaches onResult.
         */
        private ArrayList<FileItem> scanFiles(Void... voids) {
            if (isCancelled()) {
                return null;
            }

            int directoryCount = 0;
            int fileCount = 0;
            ArrayList<FileItem> files = new ArrayList<FileItem>();

            Preferences preferences = AppSettings.store.getPreferences();
            boolean showHiddenFiles = preferences.getBoolean(
                    "KEY_SHOW_HIDDEN_FILES", false);

            // File handles.
            if (document == null) {
                File[] list = null;
                if (showHiddenFiles) {
                    list = new File(path).listFiles();
                } else {
                    list = new File(path).listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            // Checking cancellation for each name lets a cancelled scan reject the
                            // remaining entries of a large folder cheaply.
                            if (isCancelled()) {
                                return false;
                            }
                            return !filename.startsWith(".");   // hidden file
                        }
                    });
                }
                // listFiles gives null when path cannot be listed as a directory. That case
                // returns an empty list early, so onCounts is never posted.
                if (list == null) {
                    return files;
                }
                int listLength = list.length;
                for (int i = 0; i < listLength; i++) {
                    File file = list[i];
                    if (isCancelled()) {
                        break;
                    }

                    // Entries that vanished between listing and this check are skipped and are not
                    // counted.
                    if (file.exists()) {
                        FileItem fileItem = FileItem.fromFile(file);
                        if (fileItem.directory) {
                            directoryCount++;
                        } else {
                            fileCount++;
                        }

                        // Refresh the timestamp from the file.
                        fileItem.lastModified = file.lastModified();
                        files.add(fileItem);
                    }
                }
            }

            // Document handles.
            else {
                DocumentFile[] documentList = document.listFiles();
                for (DocumentFile documentFile : documentList) {
                    if (isCancelled()) {
                        break;
                    }

                    if (showHiddenFiles || !documentFile.getName().startsWith(".")) {
                        // Ensure the document is still alive/there
                        if (documentFile.exists()) {
                            // The child path is built here as the parent path plus "/" and the
                            // name, rather than read from the document.
                            FileItem fileItem = FileItem.fromDocument(
                                    path + "/" + documentFile.getName(), documentFile);
                            if (fileItem.directory) {
                                directoryCount++;
                            } else {
                                fileCount++;
                            }
                            files.add(fileItem);
                        }
                    }
                }
            }

            // Counts are posted before sorting, so onCounts arrives ahead of onResult. After a
            // break on cancellation, the counts cover only the entries seen so far.
            publishProgress(directoryCount, fileCount);

            // Sort the result, if there is any.
            int listLength = files.size();
            if (listLength > 0) {
                // Orders folders ahead of files using the comparator from FileComparators, called
                // with true.
                Collections.sort(files, FileComparators.createFolderFirstComparator(true));
            }

            return files;
        }

        protected void deliverResults(ArrayList<FileItem> result) {
            if (listener != null) {
                listener.onResult(result);
            }
        }

        /**
         * values holds exactly the two counts posted in scanFiles, with directories first.
         */
        protected void reportProgress(Integer... values) {
            if (listener != null) {
                listener.onCounts(values[0], values[1]);
            }
        }

        @Override
        protected ArrayList<FileItem> doInBackground(Void... voids) {
            return scanFiles(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> fileItems) {
            deliverResults(fileItems);
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }
    }

    public interface FileListCallback {

        void onStart();

        void onCounts(int directoryCount, int filesCount);

        void onResult(ArrayList<FileItem> files);

    }
}
