package com.gn.codebase.droidfiles.helper;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * Searches a directory tree for names containing a query.
 *
 */
public class SearchLoader {
    private SearchTask task;
    private SearchCallback listener;

    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * If the executor rejects the task or memory runs out, no callback fires at all.
     */
    public void search(String path, String query, SearchCallback listener) {
        // An earlier search still running is stopped first.
        cancel();
        this.listener = listener;
        task = new SearchTask(path, query);
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (OutOfMemoryError|RejectedExecutionException error) {
            // The search is silently not started.
        }
    }

    /**
     * Recursive search on file names.
     */
    private class SearchTask extends AsyncTask<Void, String, Void> {
        private String rootPath;
        private String query;

        public SearchTask(String rootPath, String query) {
            this.rootPath = rootPath;
            this.query = query;
        }

        /**
         * Minimum gap in milliseconds between published directory updates.
         */
        private static final long publishRate = 16L; // Search Scan Update Frequency.
        long lastUpdate;

        // Searches the Current Directory For Query Results
        private void searchDirectory(String path, final CharSequence q) {
            // The filter does the work. It reports matches while listing and keeps only
            // subdirectories for recursion.
            File[] files = new File(path).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (isCancelled()) {
                        return false;
                    }
                    // dir is the directory being listed, so this fires once per entry. Throttling
                    // thins these calls.
                    if (dir.isDirectory()) {
                        // Two values mark a directory update; notifyProgress tells the kinds apart
                        // by array length.
                        publishThrottled(null, dir.getAbsolutePath());
                    }
                    File file = new File(dir, filename);
                    // Matching is case-insensitive only because searchFiles lowercases q first. Both
                    // fold with a fixed English locale, as the result list's highlight does.
                    if (filename.toLowerCase(Locale.ENGLISH).contains(q)) {
                        publishThrottled(file.getAbsolutePath());
                    }
                    // A matching directory is both reported and searched.
                    return file.isDirectory();  // directories are searched recursively
                }
            });
            // null when the directory cannot be read.
            if (files == null) {
                return;
            }
            int fileLength = files.length;
            for (int i = 0; i < fileLength; i++) {
                if (isCancelled()) {
                    return;
                }
                // Recursion depth follows the depth of the directory tree.
                searchDirectory(files[i].getAbsolutePath(), q);
            }
        }

        /**
         * Single-value calls (matches) always pass. Only directory updates are throttled: after
         * one published at 100 ms, one at 110 is dropped and one at 117 is published.
         */
        private void publishThrottled(String... values) {
            if (values.length != 1) {
                // Directory updates are throttled to one every publishRate ms.
                long now = SystemClock.currentThreadTimeMillis();
                if (now - lastUpdate > publishRate) {
                    lastUpdate = now;
                } else {
                    return;
                }
            }
            publishProgress(values);
        }

        protected Void searchFiles(Void... params) {
            if (isCancelled()) {
                return null;
            }
            // Scan the current directory.
            searchDirectory(rootPath, query.toLowerCase(Locale.ENGLISH));
            return null;
        }

        protected void notifyFinished(Void result) {
            if (listener != null) {
                listener.onSearchComplete(true);
            }
        }

        /**
         * Only the current task reports, so matches of a cancelled search still queued are dropped.
         */
        protected void notifyProgress(String... values) {
            if (listener != null && task == this) {
                if (values.length == 1) {
                    listener.onFileFound(values[0]);
                } else {
                    listener.onDirectoryScanned(values[1]);
                }
            }
        }

        /**
         * Cancellation reports false; a normal finish reports true. A search replaced by a newer
         * one reports nothing, since the listener now belongs to the newer one.
         */
        protected void notifyCancelled(Void result) {
            if (listener != null && task == null) {
                listener.onSearchComplete(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return searchFiles(params);
        }

        @Override
        protected void onCancelled(Void result) {
            notifyCancelled(result);
        }

        @Override
        protected void onPostExecute(Void result) {
            notifyFinished(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            notifyProgress(values);
        }
    }

    public interface SearchCallback {
        void onDirectoryScanned(String folder);

        void onFileFound(String file);

        void onSearchComplete(boolean success);
    }
}
