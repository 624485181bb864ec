/*
 * Keeps one process-wide helper, built from the application context, that finds the primary
 * external storage path and a removable card path, and reports total, used and free bytes through
 * StatFs. On Lollipop and later it restores the card's tree URI from the SD_URI preference only
 * while a persisted write grant still matches it. The DocumentFile methods walk down from that URI
 * by splitting a path below sdCardPath, so they need both values set first. APK scans collect
 * paths while they recurse and poll the shared scanCancelled flag, which cancelScan sets and each
 * scan clears when it starts.
 */
package com.gn.codebase.storage;

import android.Manifest;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.fragment.PermissionDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageHelper {

    /**
     * Set by getInstance to the application context, so the singleton holds no activity.
     */
    private Context context;

    private static StorageHelper instance = null;

    /**
     * Tree URI for the card that DocumentFile.fromTreeUri starts from. It stays null until the
     * constructor finds a matching write grant or refreshSdUri reads a non-empty preference.
     */
    private Uri sdUri;
    private String sdUriString;

    private String internalPath;

    /**
     * Card root, found once by getSdCardPath, or null when no card is found. sdCardDir holds the
     * same path as a File.
     */
    private String sdCardPath;
    public File sdCardDir;
    /**
     * Polled by both file filters and both recursion loops, so setting it stops a scan at the next
     * entry it looks at.
     */
    private boolean scanCancelled;

    /**
     * Before KitKat these fixed mount points are tried in order, and the first one that exists
     * becomes the card path.
     */
    private String[] knownSdPaths = new String[]{"/mnt/sdcard-ext", "/mnt/emmc",
            "/mnt/extSdCard", "/emmc", "/mnt/sdcard2", "/mnt/external", "/mnt/external1",
            "/mnt/usb_storage", "/Removable/MicroSD", "/mnt/external_sd",
            "/storage/sdcard1", "/storage/extSdCard"};
    private String[] sdCardSuffixes = new String[]{"/_ExternalSD", "/sd",
            "/sdcard2", "/external_sd", "/ext_sd", "/removable_sdcard"};
    /**
     * Names of top-level directories, compared without case, that the APK scan skips.
     */
    private static final String[] systemDirNames = new String[]{"android",
            "music", "dcim", "alarms", "albums",
            "pictures", "movies", "playlists",
            "notifications", "podcasts", "videos",
            "lost.dir", "tencent"
    };

    private StorageHelper(Context context) {
        this.context = context;
        getInternalPath();
        getSdCardPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sdUriString = AppSettings.store.getPreferences().getString("SD_URI", null);
            // If no persisted write grant matches the stored string, the preference is reset below
            // so later calls to refreshSdUri see no URI either.
            if (!TextUtils.isEmpty(sdUriString)) {
                // Only keep the stored SD card URI if write access is still granted
                List<UriPermission> persistedPermissions = context.getContentResolver().getPersistedUriPermissions();
                for (UriPermission p : persistedPermissions) {
                    if (p.isWritePermission() && p.getUri().toString().equals(sdUriString)) {
                        sdUri = Uri.parse(sdUriString);
                        return;
                    }
                }
                sdUriString = null;
                AppSettings.store.getPreferences().putString("SD_URI", sdUriString);
            }
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance. Only the context from the
     * first call is used, and later arguments are ignored.
     */
    public synchronized static StorageHelper getInstance(Context context) {
        if (instance == null) {
            instance = new StorageHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only the first level of a scan skips hidden and system-named directories, and every level
     * below goes through collectFilesRecursive, which skips only hidden ones. For example,
     * /sdcard/Music is passed over but /sdcard/Download/Music is searched.
     */
    private void collectFilesSkippingSystemDirs(final List<String> files,
                                                File dir,
                                                final String... suffixes) {
        // Matching files are collected inside the filter; only directories to descend into are returned
        File[] items = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (scanCancelled) return false;
                String name = pathname.getName();
                if (pathname.isDirectory()) {
                    if (name.startsWith(".")) {
                        return false;
                    }
                    return !isSystemDirName(name);
                } else {
                    // Names are lowercased before the compare, so suffixes must be given in lower
                    // case. With ".apk", a file named "App.APK" matches.
                    for (String suffix : suffixes) {
                        if (name.toLowerCase().endsWith(suffix)) {
                            files.add(pathname.getAbsolutePath());
                        }
                    }
                    return false;
                }
            }
        });

        // listFiles returns null for a directory it cannot read, and then there is nothing to
        // descend into.
        if (items != null) {
            for (File item : items) {
                if (scanCancelled) return;
                collectFilesRecursive(files, item, suffixes);
            }
        }
    }

    /**
     * Checks the argument strictly and throws, while computeDirectorySize simply returns 0 for a
     * missing path or a non-directory.
     */
    public static long getDirectorySize(File dir)
            throws IllegalArgumentException {
        if (!dir.exists()) {
            String message = dir + " does not exist";
            throw new IllegalArgumentException(message);
        }
        if (!dir.isDirectory()) {
            String message = dir + " is not a directory";
            throw new IllegalArgumentException(message);
        }
        return computeDirectorySize(dir);
    }

    /**
     * Fixed mount points are checked before the paths made from internalPath, so with internalPath
     * "/mnt/primary" the path "/mnt/primary/sd" is tried only after all entries in knownSdPaths.
     * Returns null if none exists.
     */
    private String findExternalPath(String internalPath) {
        ArrayList<String> allSdPaths = new ArrayList<>();
        for (int i = 0; i < knownSdPaths.length; i++) {
            allSdPaths.add(knownSdPaths[i]);
        }
        for (int i = 0; i < sdCardSuffixes.length; i++) {
            allSdPaths.add(internalPath + sdCardSuffixes[i]);
        }

        for (String sdPath : allSdPaths) {
            File file = new File(sdPath);
            if (file.exists()) {
                return sdPath;
            }
        }
        return null;
    }

    private void collectFilesRecursive(final List<String> files,
                                       File file,
                                       final String... suffixes) {
        // The filter records matching files as a side effect and returns false for them, so
        // listFiles returns only non-hidden subdirectories, which are then searched in turn.
        // Recursion goes as deep as the directory tree.
        File[] items = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (scanCancelled) return false;

                if (pathname.isDirectory()) {
                    return !pathname.getName().startsWith(".");
                } else {
                    for (String suffix : suffixes) {
                        if (pathname.getName().toLowerCase().endsWith(suffix)) {
                            files.add(pathname.getAbsolutePath());
                        }
                    }
                    return false;
                }
            }
        });

        if (items != null) {
            for (File item : items) {
                if (scanCancelled) return;
                collectFilesRecursive(files, item, suffixes);
            }
        }
    }

    /**
     * Adds up the sizes of the direct children, and getPathSize calls back into this method for
     * each subdirectory, so the two methods recurse through the whole tree together.
     */
    public static long computeDirectorySize(File dir) {
        long size = 0;
        File[] files;
        if (!dir.exists()) return 0;
        if (!dir.isDirectory()) return 0;

        files = dir.listFiles();
        if (files == null) return 0;
        for (File file : files) {
            try {
                // Symlinks are skipped so linked content is not counted twice
                if (!isSymlink(file)) {
                    size += getPathSize(file);
                    // A negative sum means the long wrapped around. The loop stops and returns
                    // that negative total as it is.
                    if (size < 0) {
                        break;
                    }
                }
            } catch (IOException ioe) {
            }
        }
        return size;
    }

    /**
     * Case-sensitive name match among directories only. Returns null for a null or missing parent
     * and when nothing matches.
     */
    private DocumentFile findChildDirectory(DocumentFile parentDirectory, String name) {
        if (parentDirectory == null) return null;
        if (!parentDirectory.exists()) return null;

        DocumentFile[] files = parentDirectory.listFiles();
        for (DocumentFile file : files) {
            if (file.isDirectory()) {
                if (file.getName().equals(name)) {
                    return file;
                }
            }
        }
        return null;
    }

    private boolean isSystemDirName(String name) {
        for (String systemDirName : systemDirNames) {
            if (systemDirName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing path counts as 0, a directory as the sum of its tree, and a file as its length.
     */
    public static long getPathSize(File file) {
        if (!file.exists()) return 0;
        if (file.isDirectory()) return computeDirectorySize(file);
        return file.length();
    }

    /**
     * Before API 18 the int getters are copied into long locals, so the product is computed as a
     * long. For example, 4096-byte blocks × 1000000 blocks = 4096000000, which is more than an int
     * can hold. StatFs throws IllegalArgumentException for a bad path, and that gives 0.
     */
    private long getTotalSpace(String path) {
        long totalBlocks;
        long blockSize;
        try {
            StatFs stat = new StatFs(path);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                totalBlocks = stat.getBlockCount();
                blockSize = stat.getBlockSize();
                return totalBlocks * blockSize;
            } else {
                totalBlocks = stat.getBlockCountLong();
                blockSize = stat.getBlockSizeLong();
                return totalBlocks * blockSize;
            }
        } catch (IllegalArgumentException iae) {
            return 0;
        }
    }

    private long getUsedSpace(String path) {
        long usedBlocks;
        long blockSize;
        try {
            StatFs stat = new StatFs(path);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Used space is all blocks minus free blocks, both counted with getFreeBlocks as
                // getFreeSpace does, so used plus free equals total while the file system does not
                // change.
                usedBlocks = stat.getBlockCount() - stat.getFreeBlocks();
                blockSize = stat.getBlockSize();
                return usedBlocks * blockSize;
            } else {
                usedBlocks = stat.getBlockCountLong() - stat.getFreeBlocksLong();
                blockSize = stat.getBlockSizeLong();
                return usedBlocks * blockSize;
            }

        } catch (IllegalArgumentException iae) {
            return 0;
        }
    }

    /**
     * Resolves the parent first, so links among the ancestors are not counted. The file is a link
     * only when its own canonical path differs from its path inside the resolved parent. A link
     * from /a/x to /b/y resolves to /b/y, which differs from /a/x, so the result is true.
     */
    public static boolean isSymlink(File file) throws IOException {
        if (file == null)
            throw new NullPointerException("File must not be null");
        File fileInCanonicalDir = null;
        if (file.getParent() == null) {
            fileInCanonicalDir = file;
        } else {
            File canonicalDir = file.getParentFile().getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        }

        return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
    }

    private long getFreeSpace(String path) {
        long availableBlocks;
        long blockSize;
        try {
            StatFs stat = new StatFs(path);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableBlocks = stat.getFreeBlocks();
                blockSize = stat.getBlockSize();
                return availableBlocks * blockSize;
            } else {
                availableBlocks = stat.getFreeBlocksLong();
                blockSize = stat.getBlockSizeLong();
                return availableBlocks * blockSize;
            }
        } catch (IllegalArgumentException iae) {
            return 0;
        }
    }

    private File getInternalDir() {
        return new File(internalPath);
    }

    /**
     * May return null when no card was found, and the getSd*Space helpers below then return 0.
     */
    private File getSdCardDir() {
        return sdCardDir;
    }

    private long getInternalTotalSpace() {
        return getTotalSpace(getInternalDir().getAbsolutePath());
    }

    private long getInternalUsedSpace() {
        return getUsedSpace(getInternalDir().getAbsolutePath());
    }

    private long getInternalFreeSpace() {
        return getFreeSpace(getInternalDir().getAbsolutePath());
    }

    private long getSdTotalSpace() {
        File dir = getSdCardDir();
        return dir != null ? getTotalSpace(dir.getAbsolutePath()) : 0;
    }

    private long getSdUsedSpace() {
        File dir = getSdCardDir();
        return dir != null ? getUsedSpace(dir.getAbsolutePath()) : 0;
    }

    private long getSdFreeSpace() {
        File dir = getSdCardDir();
        return dir != null ? getFreeSpace(dir.getAbsolutePath()) : 0;
    }

    // type: 0 = total, 1 = used, 2 = free
    public long getInternalStat(int type) {
        // Returns -1 without the read permission, so callers can tell that apart from the 0
        // returned for unmounted storage or an unknown type.
        if (!PermissionUtils.hasPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return -1;
        }

        boolean ext = isExternalReadable();
        // The second check needs MEDIA_MOUNTED, so storage that is mounted read-only also returns
        // 0.
        if (!ext || !isExternalMounted()) {
            return 0;
        }

        switch (type) {
            case 0:
                return getInternalTotalSpace();
            case 1:
                return getInternalUsedSpace();
            case 2:
                return getInternalFreeSpace();
        }
        return 0;
    }

    /**
     * Only an existing regular file gives a result, and a directory or missing path gives null.
     * The path must start with sdCardPath plus a slash, and sdUri must be set. For example,
     * sdCardPath "/mnt/card" and path "/mnt/card/Download/a.apk" give the parts "Download" and
     * "a.apk".
     */
    public DocumentFile getDocumentFileForPath(Context context, String path) {
        File realFile = new File(path);
        if (realFile.exists()) {
            if (realFile.isDirectory()) {
                return null;
            } else {
                DocumentFile sdCardDf = DocumentFile.fromTreeUri(context, sdUri);
                String[] parts = path.substring(sdCardPath.length() + 1, path.length()).split("/");
                for (int i = 0; i < parts.length; i++) {
                    String part = parts[i];
                    // The last part must be a file, found by findFile, and the parts before it
                    // must be directories.
                    if (i == parts.length - 1) {
                        sdCardDf = findFile(sdCardDf, part);
                    } else {
                        sdCardDf = findChildDirectory(sdCardDf, part);
                    }
                    // One missing step ends the walk and makes the result null.
                    if (sdCardDf == null || !sdCardDf.exists()) {
                        sdCardDf = null;
                        break;
                    }
                }
                return sdCardDf;
            }
        } else {
            return null;
        }
    }

    /**
     * Walks from the tree root, creating missing directories when allowed. Without creation, or
     * when a creation fails, the first missing component yields null.
     */
    public DocumentFile getOrCreateDocumentFile(Context context, String path,
                                               boolean createFoldersIfNotExist) {
        DocumentFile sdCardDf = DocumentFile.fromTreeUri(context, sdUri);
        // If the path is the card root itself, the tree root is returned here, because the
        // substring below would start past the end of the string.
        if (path.equals(sdCardPath)) {
            return sdCardDf;
        }
        String[] parts = path.substring(sdCardPath.length() + 1,
                path.length()).split("/");
        for (String part : parts) {
            DocumentFile subDirDf = findChildDirectory(sdCardDf, part);
            if (subDirDf == null || !subDirDf.exists()) {
                if (createFoldersIfNotExist) {
                    // The new directory becomes the parent for the next parts. For "/mnt/card/A/B"
                    // with only A present, A is found and then B is created inside it.
                    sdCardDf = createSubDirectory(sdCardDf, part);
                    if (sdCardDf == null) return null;
                } else {
                    return null;
                }
            } else {
                sdCardDf = subDirDf;
            }
        }

        return sdCardDf;
    }

    /**
     * The match is exact and case-sensitive. A directory with the same name is passed over, and a
     * null parent gives null.
     */
    public DocumentFile findFile(DocumentFile parentDirectory, String fileName) {
        if (parentDirectory == null) return null;
        DocumentFile[] files = parentDirectory.listFiles();
        if (files != null && files.length > 0) {
            for (DocumentFile file : files) {
                if (file.getName().equals(fileName) && file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Works only on Lollipop and later with a card detected. If no URI is stored, it opens the
     * permission dialog and returns null instead of creating anything.
     */
    public DocumentFile createDirectoryInSd(AppCompatActivity activity,
                                            DocumentFile parentFolder,
                                            String folderName) {
        if (supportsSdCardWrite()) {
            if (refreshSdUri()) {
                try {
                    return parentFolder.createDirectory(folderName);
                } catch (UnsupportedOperationException uoe) {
                    return null;
                }

            } else {
                showPermissionDialog(activity);
            }
        }
        return null;
    }

    /**
     * Clears the cancel flag first, so a cancelScan called before this starts has no effect. A
     * null directory gives an empty list.
     */
    public ArrayList<String> findApkFiles(File parentDirectory) {
        scanCancelled = false;
        ArrayList<String> apkFilePaths = new ArrayList<>();
        if (parentDirectory == null) return apkFilePaths;
        collectFilesSkippingSystemDirs(apkFilePaths, parentDirectory, ".apk");
        return apkFilePaths;
    }

    /**
     * A scan that is running returns the paths it has gathered at its next check of the flag.
     */
    public void cancelScan() {
        this.scanCancelled = true;
    }

    /**
     * Does nothing when no card was detected. Otherwise it shows a dialog for the card path,
     * tagged "permission_dialog".
     */
    public void showPermissionDialog(AppCompatActivity activity) {
        if (sdCardDir == null) {
            return;
        }
        PermissionDialog dialog = PermissionDialog.newInstance(sdCardPath);
        dialog.show(activity.getSupportFragmentManager(), "permission_dialog");
    }

    /**
     * Uses contains, not a prefix test, so any path that has the card path anywhere in it counts
     * as on the card.
     */
    public boolean isSdCardPath(String filePath) {
        if (TextUtils.isEmpty(sdCardPath) || TextUtils.isEmpty(filePath)) {
            return false;
        } else {
            return filePath.contains(sdCardPath);
        }
    }

    // type: 0 = total, 1 = used, 2 = free
    public long getSdStat(int type) {
        // Unlike getInternalStat, there is no mount check, and a missing card gives 0 from the
        // helpers.
        if (!PermissionUtils.hasPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return -1;
        }

        switch (type) {
            case 0:
                return getSdTotalSpace();
            case 1:
                return getSdUsedSpace();
            case 2:
                return getSdFreeSpace();
        }
        return 0;
    }

    /**
     * Unlike createDirectoryInSd, it does not check the stored URI or show a dialog. A provider
     * that cannot create directories gives null.
     */
    public DocumentFile createSubDirectory(DocumentFile parent,
                                                     String name) {
        try {
            return parent.createDirectory(name);
        } catch (UnsupportedOperationException uoe) {
            return null;
        }
    }

    /**
     * Uses the same gate as createDirectoryInSd. A refused rename gives null, and a successful one
     * returns the same DocumentFile.
     */
    public DocumentFile renameDocumentFile(AppCompatActivity activity,
                                          DocumentFile file,
                                          String newName) {
        if (supportsSdCardWrite()) {
            if (refreshSdUri()) {
                try {
                    if (!file.renameTo(newName)) return null;
                    return file;
                } catch (UnsupportedOperationException uoe) {
                    return null;
                }
            } else {
                showPermissionDialog(activity);
            }
        }
        return null;
    }

    /**
     * Caches the primary external storage path on first use.
     */
    public String getInternalPath() {
        if (TextUtils.isEmpty(internalPath)) {
            internalPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        }

        return internalPath;
    }

    /**
     * From KitKat on, the second entry of getExternalFilesDirs is taken as the card and cut at
     * "/Android/data", so "/mnt/card/Android/data/pkg/files" becomes "/mnt/card". Entries after
     * the second are ignored.
     */
    public String getSdCardPath() {
        if (TextUtils.isEmpty(sdCardPath)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                sdCardPath = findExternalPath(getInternalPath());
            } else {
                // The second external files dir, if any, lives on the removable card
                File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
                // The early null returns store nothing, so a later call tries again, and sdCardDir
                // stays null in the meantime.
                if (dirs.length == 1) {
                    return null;
                }
                File sdCardFilesDir = dirs[1];
                if (sdCardFilesDir == null) {
                    return null;
                }
                sdCardPath = sdCardFilesDir.getAbsolutePath().split("/Android/data")[0];
            }
        }

        // sdCardDir is set only once and then follows sdCardPath.
        if (sdCardDir == null) {
            sdCardDir = sdCardPath != null ? new File(sdCardPath) : null;
        }
        return sdCardPath;
    }

    /**
     * Looks only at the API level and whether a card was found, not at whether access was granted.
     */
    public boolean supportsSdCardWrite() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (sdCardDir != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the preference again without checking persisted grants, unlike the constructor.
     */
    public boolean refreshSdUri() {
        sdUriString = AppSettings.store.getPreferences().getString("SD_URI", null);
        sdUri = !TextUtils.isEmpty(sdUriString) ?
                Uri.parse(sdUriString) : null;
        return sdUri != null;
    }

    /**
     * Paths from internal storage come first, followed by those from the card. If there is no
     * card, findApkFiles gets null and adds nothing.
     */
    public ArrayList<String> findAllApkFiles() {
        scanCancelled = false;
        ArrayList<String> apkFiles = findApkFiles(getInternalDir());

        // findApkFiles clears the flag, so a cancelled scan skips the card here
        ArrayList<String> externalApkFiles = scanCancelled ? new ArrayList<String>() : findApkFiles(getSdCardDir());
        if (externalApkFiles.size() != 0) {
            apkFiles.addAll(externalApkFiles);
        }

        return apkFiles;
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only returns false here but true from
     * isExternalReadable.
     */
    public boolean isExternalMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isExternalReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Measures the system partition, and the three methods below measure the data partition.
     */
    public long getRootTotalSpace() {
        return getTotalSpace(Environment.getRootDirectory().getAbsolutePath());
    }

    public long getDataTotalSpace() {
        return getTotalSpace(Environment.getDataDirectory().getAbsolutePath());
    }

    public long getDataUsedSpace() {
        return getUsedSpace(Environment.getDataDirectory().getAbsolutePath());
    }

    public long getDataFreeSpace() {
        return getFreeSpace(Environment.getDataDirectory().getAbsolutePath());
    }

    /**
     * Before KitKat MEDIA_UNKNOWN is accepted as well as MEDIA_MOUNTED, while later versions need
     * MEDIA_MOUNTED. A null card path gives false.
     */
    public boolean isSdCardMounted() {
        String sdCardPath = this.getSdCardPath();
        if (sdCardPath != null) {
            File file = new File(sdCardPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (EnvironmentCompat.getStorageState(file).equals(
                        Environment.MEDIA_MOUNTED)) {
                    return true;
                }
            } else {
                if (EnvironmentCompat.getStorageState(file).equals(
                        Environment.MEDIA_MOUNTED)
                        || EnvironmentCompat.getStorageState(file).equals(
                        Environment.MEDIA_UNKNOWN)) {
                    return true;
                }
            }

        }
        return false;
    }

}
