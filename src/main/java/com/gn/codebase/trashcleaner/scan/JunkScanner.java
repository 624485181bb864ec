/*
 * Walks device storage on a background AsyncTask and sorts what it finds into seven groups: app
 * external cache, residual junk of uninstalled packages, ad folders, temp files, empty folders,
 * APK files and big files. scan stores the listener and startScan builds a fresh scannedPaths set
 * and ScanTask; doInBackground runs scanAll, which passes each storage root to scanStorageRoot
 * (Android/data, DCIM, LOST.DIR, then the root's children) and from there into the recursive
 * scanDirectory. scannedPaths is shared by every pass so a folder claimed by one group is skipped
 * by later passes. Each add step grows a group total and publishes progress, which the UI thread
 * forwards to the listener; onPostExecute hands over the finished lists, and stop clears the
 * listener and cancels the task.
 */
package com.gn.codebase.trashcleaner.scan;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.StorageHelper;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.util.Comparators;
import com.gn.codebase.trashcleaner.util.db.CleanerDatabase;
import com.gn.codebase.trashcleaner.util.db.RuleMatch;
import com.gn.codebase.trashcleaner.service.AnalysisListener;
import com.gn.codebase.trashcleaner.whitelist.model.AdSignatures;
import com.gn.codebase.trashcleaner.whitelist.model.AppCacheItem;
import com.gn.codebase.trashcleaner.whitelist.model.BigFileItem;
import com.gn.codebase.trashcleaner.whitelist.model.CleanItem;
import com.gn.codebase.trashcleaner.whitelist.model.EmptyFolderItem;
import com.gn.codebase.trashcleaner.whitelist.model.JunkItem;
import com.gn.codebase.trashcleaner.whitelist.model.LostDirItem;
import com.gn.codebase.trashcleaner.whitelist.model.PathEntry;
import com.gn.codebase.trashcleaner.whitelist.model.ResidualItem;
import com.gn.codebase.trashcleaner.whitelist.model.TempFileItem;
import com.gn.codebase.trashcleaner.whitelist.model.ThumbnailItem;
import com.gn.codebase.trashcleaner.whitelist.model.TrashEntry;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class JunkScanner
{
    /**
     * Names compared case-insensitively by isMediaFolder; at a storage root these folders are
     * never matched against the rule database or ad signatures and are not reported when empty.
     */
    private static final String[] mediaFolders =
    {
            "ringtones",
            "download",
            "music",
            "alarms",
            "albums",
            "pictures",
            "documents",
            "movies",
            "playlists",
            "notifications",
            "podcasts",
            "videos"
    };

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; a file at or above this that is neither an APK nor
     * junk-named is reported as a big file.
     */
    private static final long MINIMUM_BIG_FILE_SIZE = 10 * 1024 * 1024;

    /**
     * Only the row id is requested because every provider query here only checks whether any row
     * exists.
     */
    private final String[] projection =
    {
        BaseColumns._ID
    };

    private Context                                 context;
    /**
     * Null before scan and after stop; progress and results are dropped while it is null.
     */
    private AnalysisListener                        listener;
    private ScanTask                                task;
    /**
     * Absolute paths already claimed by some group, replaced on every startScan so each scan
     * starts with nothing excluded.
     */
    private Set<String>                             scannedPaths;

    public JunkScanner(Context context)
    {
        this.context = context;
    }

    /**
     * Asks the cleaner content provider, whose URI is read from AppSettings, for rows whose
     * package column equals the file's absolute path; any row means the caller leaves this path
     * out of the results.
     */
    private boolean hasCleanerRecord(File file)
    {
        ContentResolver resolver = context.getContentResolver();

        Uri contentUri = Uri.parse
        (
            AppSettings.store.getContentUris()
           .getString("CONTENT_URI_KEY_TRASH_CLEANER")
        );

        Cursor cursor = resolver.query(contentUri, projection, "package=?",
                        new String[]{file.getAbsolutePath()}, null);
        // A null cursor is read as no record, so the path is still reported.
        if (cursor == null)
            return false;

        if (cursor.getCount() > 0)
        {
            cursor.close();
            return true;
        }
        else
            cursor.close();
        return false;
    }

    /**
     * Each call starts with a new path set and task; the thread pool executor runs the scan
     * alongside other AsyncTasks instead of queuing behind them on the default serial executor. If
     * the task cannot be started, the error is swallowed and the listener gets no callback at all.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void startScan()
    {
        scannedPaths    = new HashSet<>();
        task            = new ScanTask();
        try
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Not enough memory to start the task
        catch (OutOfMemoryError ignored) { }
        // Executor refused the task
        catch (RejectedExecutionException ignored) { }
    }

    /**
     * The listener is stored before the task starts because progress and results read the field
     * when they are delivered, not when the scan began.
     */
    public void scan(AnalysisListener listener)
    {
        this.listener = listener;
        startScan();
    }

    /**
     * Clearing the listener first makes any progress or result already queued on the UI thread
     * fall through the null checks; cancel(true) interrupts the worker, and the scan loops also
     * poll isCancelled to stop early.
     */
    public void stop()
    {
        listener = null;
        if (task != null)
            task.cancel(true);
    }

    /**
     * Progress is published in two shapes: (group label, running total, path) when a group grows,
     * or ("SCANNING_DESTINATION", path) for the path being scanned. Lists and totals are filled on
     * the background thread and read on the UI thread only after doInBackground returns.
     */
    private class ScanTask extends AsyncTask<Void, String, Void>
    {
        /**
         * externalCacheItems holds only AppCacheItem, which the unchecked casts below rely on;
         * residualItems holds ResidualItem entries plus at most one LostDirItem at its front.
         */
        final ArrayList<CleanItem>   externalCacheItems    = new ArrayList<>(),
                                     residualItems         = new ArrayList<>(),
                                     adItems               = new ArrayList<>(),
                                     tempItems             = new ArrayList<>(),
                                     emptyFolderItems      = new ArrayList<>(),
                                     apkItems              = new ArrayList<>(),
                                     bigFileItems          = new ArrayList<>();

        /**
         * Running byte totals per group, published as decimal strings; residualSize also includes
         * the LOST.DIR size.
         */
        private long                 externalCacheSize     = 0,
                                     residualSize          = 0,
                                     adJunkSize            = 0,
                                     tempSize              = 0,
                                     emptyFolderSize       = 0,
                                     apkSize               = 0,
                                     bigFileSize           = 0;

        /**
         * Set in onPreExecute before doInBackground starts and used by addApkOrBigFile for APK
         * parsing.
         */
        private PackageManager       packageManager;
        /**
         * Created at the start of scanAll, so it must not be used before that point.
         */
        private CleanerDatabase      database;
        /**
         * Thread CPU time of the last path update, starting at 0 so the first reportScanning call
         * always publishes.
         */
        private long                 lastProgressTime;


        /**
         * Linear search by package name that skips any entry of another type, such as the
         * LostDirItem; null tells the caller to create a new entry.
         */
        private ResidualItem findResidualItem(String packageName)
        {
            for (CleanItem  item : residualItems)
                if (item instanceof ResidualItem)
                {
                    ResidualItem resItem = (ResidualItem) item;

                    if (resItem.packageName.equals(packageName))
                        return resItem;
                }
            return null;
        }

        /**
         * Depth-first search for the first non-empty directory whose name contains "thumb"; its
         * size and path go into item and the search stops. The filter rejects plain files,
         * measures a thumb folder without descending into it, and returns every other directory
         * for the recursion below. For example, with a 2 MB DCIM/.thumbnails, item ends with size
         * 2 MB, that path, and tempSize grows by 2 MB.
         */
        private ThumbnailItem scanThumbnails(File dir, final ThumbnailItem item)
        {
            reportScanning(dir);
            File[] childList = dir.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    if (file.isDirectory())
                    {
                        // Once a thumbnail folder has been recorded, every remaining child is
                        // rejected so the walk winds down.
                        if (item.size != 0)
                            return false;

                        if (file.getName().contains("thumb"))
                        {
                            long fileSize = StorageHelper.computeDirectorySize(file);

                            if (fileSize > 0)
                            {
                                item.size += fileSize;
                                item.path = file.getAbsolutePath();

                                // Counted into the temp total here; scanThumbnailRoot then adds
                                // the item to tempItems.
                                tempSize += fileSize;

                                publishProgress(context.getString(R.string.group_temp), tempSize + "",
                                        file.getAbsolutePath());
                            }
                            // A thumb folder is never descended into, even when it measured zero
                            // bytes.
                            return false;
                        }
                        return true;
                    }
                    return false;
                }
            });

            // A hit found at this level ends the search before recursing into its siblings.
            if (item.size != 0)
                return item;

            if (childList != null && childList.length > 0)
                for (File f : childList)
                {
                    if (isCancelled())
                        return item;
                    // The recursion mutates the shared item, so its return value is not needed.
                    scanThumbnails(f, item);
                }
            return item;
        }

        /**
         * Handles a path that matched a database rule for match.packageName. If the provider holds
         * a row for the package, the path is only marked as scanned. If the package is installed,
         * junk-named entries under the path are added to that app's external cache item; if
         * getPackageInfo throws because it is not installed, the whole path is counted as residual
         * junk grouped by package name.
         */
        private void scanMatchedFolder(RuleMatch match, File matchedFile)
        {
            ContentResolver resolver = context.getContentResolver();

            Uri contentUri = Uri.parse
            (
                AppSettings.store.getContentUris()
                        .getString("CONTENT_URI_KEY_TRASH_CLEANER")
            );

            Cursor cursor = resolver.query(contentUri, new String[]{BaseColumns._ID}, "package=?",
                    new String[]{match.packageName}, null);
            // Package already has a record in the cleaner provider
            if (cursor.getCount() > 0)
            {
                // Adds to exclude later
                scannedPaths.add(matchedFile.getAbsolutePath());
                cursor.close();
                return;
            }
            cursor.close();

            ArrayList<File> junkFiles = new ArrayList<>();

            String path;

            // This local shadows the task's packageManager field.
            PackageManager packageManager = context.getPackageManager();

            try
            {
                ApplicationInfo info = packageManager.getPackageInfo(match.packageName, PackageManager.GET_META_DATA)
                                                     .applicationInfo;

                AppCacheItem appCacheItem = null;

                // Reuses the app's item if an earlier folder already created one, so paths from
                // several folders merge under one package.
                for (CleanItem  item : externalCacheItems)
                {
                    if (((AppCacheItem)item).packageName.equals(info.packageName))
                        appCacheItem = (AppCacheItem)item;
                }

                // A new item is only listed further down if its folder holds junk of non-zero
                // size.
                if (appCacheItem == null)
                {
                    appCacheItem = new AppCacheItem();

                    appCacheItem.packageName = info.packageName;
                    appCacheItem.name = info.loadLabel(packageManager).toString();
                    appCacheItem.paths = new ArrayList<>();
                }

                // File no longer exists
                if (!matchedFile.exists())
                    return;

                // For a directory only its junk-named descendants count, not the whole folder.
                if (matchedFile.isDirectory())
                {
                    // collect junk files from residual folder
                    collectJunkFiles(junkFiles, matchedFile);

                    // Mark it as scanned to exclude later
                    scannedPaths.add(matchedFile.getAbsolutePath());
                }
                else // Is a file, check for junk files
                    if (isJunkName(matchedFile.getName()))
                        junkFiles.add(matchedFile);


                long total = 0;

                // Each path is rechecked because files may disappear between listing and
                // measuring.
                for (File f : junkFiles)
                    if (f.exists())
                    {
                        total += (f.isDirectory()) ? StorageHelper.computeDirectorySize(f)
                                : f.length();
                        appCacheItem.paths.add(f.getAbsolutePath());
                    }

                // add to items when this package has cache
                if (total > 0)
                {
                    // Adds to any size already recorded for this package by an earlier folder.
                    appCacheItem.size += total;
                    // Keeps an item reused from the list from being listed a second time.
                    if (!externalCacheItems.contains(appCacheItem))
                        externalCacheItems.add(appCacheItem);

                    externalCacheSize += total;

                    publishProgress(context.getString(R.string.group_external_cache),
                            externalCacheSize + "", appCacheItem.packageName);
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Reached when the package is not installed, so the matched path is treated as
                // residual junk.
                if (!matchedFile.exists()) // File no longer exists
                    return;

                path = matchedFile.getAbsolutePath();

                // Update the progress
                reportScanning(matchedFile);

                // so as to exclude later
                scannedPaths.add(matchedFile.getAbsolutePath());

                // Merges with an existing entry for the same package; for example, an entry at 1
                // MB plus a new 3 MB folder becomes 4 MB and residualSize grows by 3 MB.
                ResidualItem residualItem = findResidualItem(match.packageName);

                if (residualItem != null)
                {
                    // A path already on the entry is not measured or counted again.
                    if (!residualItem.paths.contains(path))
                    {
                        // Add paths to locate files quicker later
                        residualItem.paths.add(path);

                        long pathSize;

                        if (matchedFile.isFile())
                            pathSize = matchedFile.length();
                        else
                            pathSize = StorageHelper.computeDirectorySize(matchedFile);

                        residualItem.size += pathSize;

                        residualSize      += pathSize; // Overall residual size
                    }
                }
                else // No such package added yet
                {
                    residualItem = new ResidualItem();

                    residualItem.name               = match.title;
                    residualItem.packageName        = match.packageName;
                    residualItem.size               = matchedFile.isFile() ? matchedFile.length() :
                                                      StorageHelper.computeDirectorySize(matchedFile);

                    residualItem.paths              = new ArrayList<>();
                    // Add paths to locate files quicker later
                    residualItem.paths.add(path);

                    // A folder whose contents measure zero falls back to the length of its own
                    // entry, so it still shows a size.
                    if (residualItem.size == 0)
                        residualItem.size = matchedFile.length();

                    residualItems.add(residualItem);

                    residualSize += residualItem.size; // Overall residual size
                }

                // Published from both branches, with the running residual total and the package
                // name.
                publishProgress(context.getString(R.string.group_residual_junk), residualSize + "",
                                residualItem.packageName);
            }

        }

        /**
         * Records a folder matched by an ad signature. An existing entry is reused when its name
         * equals this file's name; a new entry takes the signature title as its name.
         */
        private void addAdJunk(String title, File file)
        {
            reportScanning(file);

            // Marked before measuring so the root pass and scanDirectory skip this folder
            // afterwards.
            scannedPaths.add(file.getAbsolutePath()); // Mark for later exclusion

            TrashEntry adItem = null;

            // If several entries match, the last one in the list is kept.
            for (CleanItem  item : adItems)
            {
                if (!(item instanceof TrashEntry))
                    continue;
                TrashEntry  entry = (TrashEntry) item;

                if (entry.name.equals(file.getName()))
                    adItem = entry;
            }
            // Ad signature already added
            if (adItem != null)
            {
                adItem.paths.add(file.getAbsolutePath());
                adItem.size += (file.isFile()) ? file.length() : StorageHelper.computeDirectorySize(file);
            }
            else // First hit
            {
                adItem = new TrashEntry();
                adItem.name = title;
                adItem.size =  (file.isFile()) ? file.length() : StorageHelper.computeDirectorySize(file);
                if (adItem.size == 0)
                    adItem.size = file.length();

                adItem.paths = new ArrayList<>();
                adItem.paths.add(file.getAbsolutePath());

                adItems.add(adItem);
            }
            adJunkSize += adItem.size;

            publishProgress(context.getString(R.string.group_ad_junk), adJunkSize + "",
                            file.getAbsolutePath());
        }

        /**
         * Skips the thumbnail search if the provider has a row whose name equals this storage's
         * thumbnail label; otherwise the thumbnail folder found under rootPath becomes a temp
         * item.
         */
        private void scanThumbnailRoot(File rootPath, boolean internal)
        {
            ContentResolver resolver = context.getContentResolver();

            Uri contentUri = Uri.parse
            (
               AppSettings.store.getContentUris()
                      .getString("CONTENT_URI_KEY_TRASH_CLEANER")
            );

            Cursor cursor =
            resolver.query
            (
                contentUri, projection, "name=?",  new String[]
                {
                    internal ? context.getString(R.string.child_internal_thumbnail)
                             : context.getString(R.string.child_sd_thumbnail)
                }, null
            );

            if (cursor.getCount() > 0)
            {
                cursor.close();
                return;
            }
            else
                cursor.close();

            ThumbnailItem item = new ThumbnailItem();
            scanThumbnails(rootPath, item);
            if (item.size > 0)
            {
                item.name = internal ? context.getString(R.string.child_internal_thumbnail)
                        : context.getString(R.string.child_sd_thumbnail);

                // Internal storage is scanned first, so its item goes to index 0. An SD card item
                // goes to index 1 when index 0 already holds the internal thumbnail item,
                // otherwise to index 0, which keeps internal before SD at the head of the temp
                // list.
                if (internal || tempItems.size() <= 0 ||
                   !(tempItems.get(0) instanceof ThumbnailItem))
                    tempItems.add(0, item);
                else
                    tempItems.add(1, item);
            }
        }

        /**
         * Runs the fixed passes in order: Android/data, DCIM, LOST.DIR, then the root's children.
         * Each early pass adds its folder to scannedPaths so the root filter skips it, and
         * isCancelled is checked between passes.
         */
        private void scanStorageRoot(String rootDirectoryPath, boolean internal)
        {
            // Per-app external data lives here, one child folder per package.
            File dirPath = new File(rootDirectoryPath + "/Android/data");

            if (dirPath.exists())
            {
                scanExternalCache(dirPath);
                // Mark for later exclusion
                scannedPaths.add(rootDirectoryPath + "/Android");
            }

            if (isCancelled())
                return;

            File thumbnailRoot = new File(rootDirectoryPath, "DCIM");
            if (thumbnailRoot.exists())
            {
                scanThumbnailRoot(thumbnailRoot, internal);
                // DCIM is marked even when no thumbnail folder was found, so the general walk
                // never enters it.
                scannedPaths.add(thumbnailRoot.getAbsolutePath());
            }

            if (isCancelled())
                return;

            File lostDir = new File(rootDirectoryPath, "LOST.DIR");
            // Tries three spellings in order; the assignments inside the condition leave lostDir
            // on the first spelling that exists.
            if (lostDir.exists() || (lostDir = new File(rootDirectoryPath, "LOST.dir")).exists()
                                 || (lostDir = new File(rootDirectoryPath, "lost.dir")).exists())
            {
                scanLostDir(lostDir);
                scannedPaths.add(lostDir.getAbsolutePath());
            }

            if (isCancelled())
                return;

            // The filter does the root-level work as a side effect: files are classified at once,
            // and a directory is returned only when it is unclaimed, not a backup, not matched by
            // a rule or ad signature, non-empty and not junk-named. Only returned directories are
            // walked by scanDirectory below.
            File[] childList = new File(rootDirectoryPath).listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    if (!pathname.isDirectory())
                    {
                        addApkOrBigFile(pathname);
                        return false;
                    }
                    else
                    {
                        if (isCancelled())
                            return false;

                        String folderName = pathname.getName();

                        // Skips Android, DCIM, LOST.DIR and any path claimed while matching rules.
                        if (!scannedPaths.contains(pathname.getAbsolutePath()))
                        {
                            // Backup folders are skipped
                            if (!folderName.toLowerCase().contains("backup") &&
                                !folderName.toLowerCase().contains("back_up"))
                            {
                                if (isCancelled())
                                    return false;

                                // isolates media folder
                                if (!isMediaFolder(pathname.getName()))
                                {
                                    // Match suspicious folder against database
                                    if (matchSuspiciousFolder(pathname)) // skip the suspicious folder
                                        return false;

                                    // Match ad signature
                                    else if (matchAdFolder(pathname))
                                        return false;
                                }

                                // A null listing, as for an unreadable folder, is treated like an
                                // empty one.
                                File[] children = pathname.listFiles();

                                // if folder is empty
                                if (children == null || children.length == 0)
                                {
                                    // Media folders are kept even when empty
                                    if (!isMediaFolder(pathname.getName()))
                                        addEmptyFolder(pathname);
                                }
                                // match folder name against rubbish words
                                else if (isJunkName(folderName))
                                    // valid rubbish, won't scan its sub directories
                                    addTempFile(pathname);
                                else // pass this folder to filter
                                    return true;
                            }
                        }
                    }
                    return false;
                }
            });

            // Recursion runs after the listing so the filter only has to classify each child.
            if (childList != null && childList.length > 0)
                for (File f : childList)
                {
                    if (isCancelled())
                        break;

                    scanDirectory(f);
                }
        }

        /**
         * Adds junk-named children, files or folders, whole and does not descend into them; other
         * folders are searched recursively and other files are ignored. For example, under
         * Android/data/com.app, cache is added whole while files/logs is reached through files and
         * added because its name contains "log".
         */
        private void collectJunkFiles(ArrayList<File> junkFiles, File dir)
        {
            // Update progress
            reportScanning(dir);

            File[] children = dir.listFiles();
            if (children != null && children.length > 0)
                for (File f : children)
                {
                    if (isCancelled())
                        break;

                    if (isJunkName(f.getName())) // Identify junk files
                        junkFiles.add(f);
                    else // Scan its sub files
                    if (f.isDirectory())
                        collectJunkFiles(junkFiles, f);
                }
        }

        /**
         * Below the root, every child is filtered without rule, ad or media checks; names
         * containing "backup" are skipped for files as well as folders. Empty folders, junk-named
         * folders and files are classified here, and any other unclaimed folder is recursed into.
         */
        private void scanDirectory(File dir)
        {
            // Filter when traversing every child of dir
            File[] childList = dir.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    if (isCancelled())
                        return false;

                    String name = file.getName();

                    if (name.toLowerCase().contains("backup"))
                        return false;

                    // Scan when target is a directory
                    if (file.isDirectory())
                    {
                        // marked as scanned before
                        if (scannedPaths.contains(file.getAbsolutePath()))
                            return false;

                        File[] children = file.listFiles();

                        // Emptiness is checked before the name, so an empty "cache" folder is
                        // reported as an empty folder, not a temp file.
                        if (children == null || children.length == 0)
                        {
                            // For empty folders
                            addEmptyFolder(file);
                            return false;
                        }


                        if (isJunkName(name))
                        {
                            // Report to add temp items
                            addTempFile(file);
                            // valid rubbish, won't scan its sub directories
                            return false;
                        }
                        return true;
                    }
                    else // Scan when target is a file
                    {
                        addApkOrBigFile(file);
                        return false;
                    }
                }
            });

            if (childList != null && childList.length > 0)
                for (File f : childList)
                {
                    if (isCancelled())
                        break;

                    scanDirectory(f);
                }
        }

        /**
         * Lowercased substring tests where each exclusion only cancels its own term and applies
         * anywhere in the name. "catalog" is junk because it contains "log" and none of the log
         * exclusions; "dialog_logs" is not, because "dialog" cancels "log"; "template_tmp" is
         * still junk through "tmp".
         */
        private boolean isJunkName(String name)
        {
            name = name.toLowerCase();

            return name.contains("tmp") || name.contains("cache") ||
                   name.contains("thumb") || name.contains("debug")
                                                  || name.contains("preview") ||
                 (name.contains("temp") && !name.contains("temperature") && !name.contains("template")) ||
                 (name.contains("log") && !name.contains("login") && !name.contains("logon") &&
                  !name.contains("log_in") && !name.contains("dialog") && !name.contains("logo") &&
                  !name.contains("log_on"));
        }

        /**
         * Treats each folder in Android/data as one package. Folders with a provider row are
         * skipped; for an installed package its junk-named contents form an external cache item,
         * and for a package that is not installed the whole folder becomes residual junk.
         */
        private void scanExternalCache(File dirPath)
        {
            File[] childList = dirPath.listFiles();

            if (childList != null && childList.length > 0)
            {
                PackageManager manager = context.getPackageManager();

                ApplicationInfo info;

                ArrayList<File> junkFiles = new ArrayList<>();

                for (File packageFolder : childList) // All external cache directories
                {
                    // For child folders
                    if (isCancelled())
                        break;

                    // Only directories are package folders
                    if (packageFolder.isFile())
                        continue;
                    String packageName = packageFolder.getName();

                    // Package names contain a dot but don't start with one
                    int dot = packageName.indexOf('.');
                    // Rejects names without a dot and names starting with one, e.g. "foo" and
                    // ".foo".
                    if (dot == -1 || dot == 0)
                        continue;

                    // Removes the "-ext" suffix to get the package name
                    if (packageName.endsWith("-ext"))
                        packageName = packageName.replace("-ext", "");

                    ContentResolver resolver = context.getContentResolver();

                    Uri contentUri = Uri.parse
                    (
                            AppSettings.store.getContentUris()
                                    .getString("CONTENT_URI_KEY_TRASH_CLEANER")
                    );

                    Cursor cursor = resolver.query(contentUri, projection, "package=?",
                                                   new String[] {packageName}, null);
                    if (cursor.getCount() > 0)
                    {
                        cursor.close();
                        continue;
                    }
                    else
                        cursor.close();

                    try
                    {   // Throws when the package is not installed
                        info = manager.getPackageInfo(packageName,
                                                          PackageManager.GET_META_DATA).applicationInfo;

                        String appName = info.loadLabel(manager).toString();


                        // Clear for new package
                        junkFiles.clear();

                        AppCacheItem appCacheItem = null;

                        for (CleanItem  item : externalCacheItems)
                        {
                            if (((AppCacheItem)item).packageName.equals(packageName))
                                appCacheItem = (AppCacheItem)item;
                        }

                        if (appCacheItem == null)
                        {
                            appCacheItem = new AppCacheItem();

                            appCacheItem.packageName = packageName;
                            appCacheItem.name = appName;
                            appCacheItem.paths = new ArrayList<>();
                        }

                        // collect junk files from specific package
                        collectJunkFiles(junkFiles, packageFolder);

                        long total = 0;

                        for (File f : junkFiles)
                        {
                            // On cancel, the files measured so far are still counted below.
                            if (isCancelled())
                                break;

                            if (f.exists())
                            {
                                total += (f.isDirectory()) ? StorageHelper.computeDirectorySize(f)
                                        : f.length();
                                appCacheItem.paths.add(f.getAbsolutePath());
                            }
                        }

                        // add to items when this package has cache
                        if (total > 0)
                        {
                            // Sets the size to this folder's total.
                            appCacheItem.size = total;
                            if (!externalCacheItems.contains(appCacheItem))
                                externalCacheItems.add(appCacheItem);

                            externalCacheSize += total;

                            publishProgress(context.getString(R.string.group_external_cache),
                                           externalCacheSize + "", appCacheItem.packageName);
                        }
                    }
                    // Package already uninstalled
                    catch (PackageManager.NameNotFoundException e)
                    {
                        // Reached when getPackageInfo throws, meaning the package is not
                        // installed.
                        ResidualItem item = findResidualItem(packageName);

                        if (item != null)
                        {
                            item.paths.add(packageFolder.getAbsolutePath());
                            long size = StorageHelper.computeDirectorySize(packageFolder);
                            // A folder with zero-size contents falls back to the length of its own
                            // entry.
                            if (size == 0)
                                size = packageFolder.length();
                            item.size += size;

                            residualSize += size;
                        }
                        else
                        {
                            item = new ResidualItem();

                            item.packageName = packageName;

                            item.paths = new ArrayList<>();

                            // The database supplies a display name for the uninstalled package; an
                            // empty or null result falls back to the package name.
                            String appName = database.findName(packageName);

                            item.name = TextUtils.isEmpty(appName) ? item.packageName
                                                                    : appName;

                            item.paths.add(packageFolder.getAbsolutePath());
                            item.size = StorageHelper.computeDirectorySize(packageFolder);
                            if (item.size == 0)
                                item.size = packageFolder.length();

                            residualItems.add(item);

                            residualSize += item.size;
                        }

                        publishProgress(context.getString(R.string.group_residual_junk),
                                        residualSize + "", item.packageName);
                    }
                }
            }
        }

        /**
         * Whole-name comparison ignoring case, so "Download" matches but "Downloads" does not.
         */
        private boolean isMediaFolder(String title)
        {
            for (String name : mediaFolders)
                if (name.equalsIgnoreCase(title))
                    return true;
            return false;
        }

        /**
         * Counts the whole lost-files folder as one residual item when it is non-empty, inserted
         * at the front of residualItems; findResidualItem skips it because of its type.
         */
        private void scanLostDir(File lostDir)
        {
            reportScanning(lostDir);

            long size = StorageHelper.computeDirectorySize(lostDir);

            if (size > 0)
            {
                LostDirItem item = new LostDirItem();

                item.name = context.getString(R.string.child_lost_dir);
                item.size  = size;
                item.path  = lostDir.getAbsolutePath();

                this.residualItems.add(0, item); // Move lost dir to front

                residualSize += size; // Overall residual size

                publishProgress(context.getString(R.string.group_residual_junk),
                        residualSize + "", item.path);
            }
        }

        /**
         * A non-null title from AdSignatures means a hit; the folder is recorded and true tells
         * the root filter to stop there.
         */
        private boolean matchAdFolder(File pathname)
        {
            String targetName = AdSignatures.match(pathname.getName());

            if (targetName != null) // Match ad signature
            {
                addAdJunk(targetName, pathname);

                return true;
            }
            return false;
        }

        /**
         * Looks the folder name up as a level-1 rule; if none exists, each child is looked up as
         * "folder/child". Only a level-1 match returns true; after level-2 matches the root filter
         * keeps classifying the folder, and scanDirectory later skips any children
         * scanMatchedFolder added to scannedPaths.
         */
        private boolean matchSuspiciousFolder(File pathname)
        {
            Log.d("test", pathname.getName() + " in root is checked for suspicious folder");

            RuleMatch rule = database.findEntry(pathname.getName());
            if (rule == null) // If target is not in level 1
            {
                // find suspicious folder in level 2
                File[] fileList = pathname.listFiles();
                if (fileList != null && fileList.length > 0)
                    for (File f : fileList)
                    {
                        rule = database.findEntry(pathname.getName() + "/" + f.getName());
                        if (rule != null) // Match residual junk with database
                            scanMatchedFolder(rule, f);
                    }
            }
            else // Match residual junk with database in level 1
            {
                // Scans target package and its junk dirs
                scanMatchedFolder(rule, pathname);
                // Excludes from scanning later
                return true;
            }
            return false;
        }

        /**
         * Paths with a provider row are not reported. The size is the directory entry's own
         * length, since the folder has no contents to measure.
         */
        private void addEmptyFolder(File pathname)
        {
            if (hasCleanerRecord(pathname))
                return;

            // Updates progress
            reportScanning(pathname);

            EmptyFolderItem emptyFolderItem  = new EmptyFolderItem();

            emptyFolderItem.name = pathname.getName();
            emptyFolderItem.size  = pathname.length();
            emptyFolderItem.path  = pathname.getAbsolutePath();

            emptyFolderSize += emptyFolderItem.size;

            emptyFolderItems.add(emptyFolderItem);

            publishProgress(context.getString(R.string.group_empty_folder), emptyFolderSize + "",
                            emptyFolderItem.path);
        }

        /**
         * Paths with a provider row are not reported. Folders are measured recursively, falling
         * back to the folder's own length when that is zero; files use their length.
         */
        private void addTempFile(File pathname)
        {
            if (hasCleanerRecord(pathname))
                return;

            TempFileItem tempFileItem   = new TempFileItem();

            tempFileItem.name = pathname.getName();

            if (!pathname.isFile())
            {
                // Updates progress
                reportScanning(pathname);

                tempFileItem.size = StorageHelper.computeDirectorySize(pathname);
                if (tempFileItem.size == 0)
                    tempFileItem.size = pathname.length();
            }
            else
                tempFileItem.size = pathname.length();

            tempFileItem.path = pathname.getAbsolutePath();

            tempSize += tempFileItem.size;

            tempItems.add(tempFileItem);

            publishProgress(context.getString(R.string.group_temp), tempSize + "",
                            pathname.getAbsolutePath());
        }

        /**
         * Checks in priority order: an .apk name, then a junk name, then the size limit. A 15 MB
         * "movie.mp4" is a big file and a 15 MB "cache.bin" a temp file; an APK that
         * getPackageArchiveInfo cannot parse, or that has a provider row, is dropped and never
         * counted as a big file.
         */
        private void addApkOrBigFile(File pathname)
        {
            String fileName = pathname.getName().toLowerCase();

            if (fileName.endsWith(".apk"))
            {
                if (hasCleanerRecord(pathname))
                    return;

                PackageInfo info = packageManager.getPackageArchiveInfo(pathname.getAbsolutePath(), 0);
                if (info == null)
                    return;

                PathEntry  apkFileItem = new PathEntry();

                apkFileItem.packageName = info.packageName;
                apkFileItem.path = pathname.getAbsolutePath();
                apkFileItem.size = pathname.length();
                apkFileItem.name = pathname.getName();

                apkItems.add(apkFileItem);

                apkSize += apkFileItem.size;

                publishProgress(context.getString(R.string.group_redundant_apk), apkSize + "",
                                apkFileItem.path);
            }
            else
            if (isJunkName(pathname.getName()))
                addTempFile(pathname);
            else
            if (pathname.length() >= MINIMUM_BIG_FILE_SIZE)
            {
                JunkItem item = new BigFileItem();

                item.name = pathname.getName();
                item.size = pathname.length();
                item.path = pathname.getAbsolutePath();

                bigFileSize += item.size;

                bigFileItems.add(item);

                publishProgress(context.getString(R.string.group_big_file), bigFileSize + "",
                                item.path);
            }
        }

        /**
         * Runs on the background thread: builds the database, scans internal storage, then the SD
         * card only on releases before KitKat, and finally sorts the APK and big file lists with
         * the shared comparator. A cancel between steps returns at once with the lists partly
         * filled.
         */
        protected Void scanAll(Void... params)
        {
            this.database = new CleanerDatabase(context.getApplicationContext());

            if (isCancelled())
                return null;
            String rootDirectoryPath = StorageHelper.getInstance(context)
                                                    .getInternalPath();
            if (rootDirectoryPath != null)
                scanStorageRoot(rootDirectoryPath, true);

            if (isCancelled())
                return null;

            // From KitKat on, the SD card root is not scanned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                rootDirectoryPath = StorageHelper.getInstance(context)
                                                 .getSdCardPath();
                if (rootDirectoryPath != null)
                    scanStorageRoot(rootDirectoryPath, false);
            }

            if (isCancelled())
                return null;

            // Sort the found files
            Collections.sort(apkItems, Comparators.newFileComparator());
            Collections.sort(bigFileItems, Comparators.newFileComparator());
            return null;
        }

        /**
         * Runs on the UI thread; the marker value means a path-only update, and every other
         * message carries group, total and path.
         */
        protected void reportUpdate(String... values)
        {
            if (listener != null)
            {
                if (values[0].equals("SCANNING_DESTINATION"))
                    listener.onPackageScanned(null, null, values[1]);
                else
                    listener.onPackageScanned(values[0], values[1], values[2]);
            }
        }

        /**
         * Runs on the UI thread and delivers all seven groups in a fixed order, empty ones
         * included; external cache is sorted here rather than in scanAll. AsyncTask does not call
         * onPostExecute for a cancelled task, so a stopped scan delivers nothing.
         */
        protected void deliverResults(Void v)
        {
            if (listener != null)
            {
                if (externalCacheItems.size() > 0)
                    Collections.sort(externalCacheItems, Comparators.newFileComparator());

                listener.onFilesFound(context.getString(R.string.group_external_cache),   externalCacheItems);
                listener.onFilesFound(context.getString(R.string.group_residual_junk),    residualItems);
                listener.onFilesFound(context.getString(R.string.group_ad_junk),          adItems);
                listener.onFilesFound(context.getString(R.string.group_temp),             tempItems);
                listener.onFilesFound(context.getString(R.string.group_empty_folder),     emptyFolderItems);
                listener.onFilesFound(context.getString(R.string.group_redundant_apk),    apkItems);
                listener.onFilesFound(context.getString(R.string.group_big_file),         bigFileItems);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return scanAll(params);
        }

        @Override
        protected void onPostExecute(Void v)
        {
            deliverResults(v);
        }

        /**
         * Runs on the thread that started the task, before doInBackground.
         */
        @Override
        protected void onPreExecute()
        {
            packageManager = context.getPackageManager();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            reportUpdate(values);
        }

        /**
         * Throttles path updates to one per more than 1000 / 60 = 16 ms (integer division) of the
         * scanning thread's CPU time. With the last update at 100 ms, a call at 110 ms is dropped
         * and one at 117 ms is sent, since 17 > 16.
         */
        public void reportScanning(File file)
        {
            // Minimize update operations
            long threadTime = SystemClock.currentThreadTimeMillis();

            if (threadTime - lastProgressTime > 1000L / 60)
            {
                lastProgressTime = threadTime;

                publishProgress("SCANNING_DESTINATION", file.getAbsolutePath());
            }
        }
    }
}
