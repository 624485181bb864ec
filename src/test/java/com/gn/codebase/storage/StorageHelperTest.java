/*
 * Checks StorageHelper's file-system rules on real files in a JUnit temporary folder: directory
 * sizes, the APK search, SD card document changes that fail, and the internal storage figures.
 * Each test initializes AppSettings, resets the static singleton and gets a new helper bound to
 * the current application. Card state is staged by writing the helper's fields and a stored
 * preference directly. Storage figures are staged by registering StatFs values for the external
 * storage directory.
 */
package com.gn.codebase.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;

import com.gn.codebase.settings.AppSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

// Storage rules need no app start: a plain Application hosts them.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageHelperTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private StorageHelper helper;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppSettings.initialize(app);
        // The singleton outlives a test's application; each test starts a fresh one.
        Field instance = StorageHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A new helper bound to this test's application, created only after the settings are
        // ready.
        helper = StorageHelper.getInstance(app);
    }

    /**
     * Writes a file of the given length in zero bytes, creating its parent folders first.
     */
    private File file(File dir, String path, int length) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[length]);
        out.close();
        return f;
    }

    @Test
    public void directorySizeSumsFilesRecursivelyAndSkipsSymlinks() throws Exception {
        File dir = temp.newFolder("dir");
        file(dir, "a.bin", 10);
        file(dir, "sub/b.bin", 20);
        File outside = file(temp.getRoot(), "big.bin", 1000);
        // A symbolic link inside dir points to the 1000-byte file outside it.
        Files.createSymbolicLink(new File(dir, "link.bin").toPath(), outside.toPath());

        // 10 + 20 = 30: the nested file counts and the link's target does not.
        assertEquals(30, StorageHelper.computeDirectorySize(dir));
        assertEquals(30, StorageHelper.getDirectorySize(dir));
        assertEquals(30, StorageHelper.getPathSize(dir));
        // getPathSize also accepts a plain file and gives its length.
        assertEquals(1000, StorageHelper.getPathSize(outside));
        // A missing path and a plain file both give 0 from computeDirectorySize, while
        // getDirectorySize rejects a plain file with IllegalArgumentException.
        assertEquals(0, StorageHelper.computeDirectorySize(new File(dir, "missing")));
        assertEquals(0, StorageHelper.computeDirectorySize(outside));
        try {
            StorageHelper.getDirectorySize(outside);
            fail("a file is not a directory");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void apkScanSkipsHiddenAndTopLevelSystemFolders() throws Exception {
        File root = temp.newFolder("root");
        file(root, "x.APK", 1);
        file(root, ".q.apk", 1);
        file(root, "notes.txt", 1);
        file(root, "Android/y.apk", 1);
        file(root, ".hidden/z.apk", 1);
        file(root, "sub/Android/w.apk", 1);
        file(root, "sub/.h/v.apk", 1);

        // Kept: the extension matches regardless of case, a hidden file at the top is kept, and a
        // folder named Android is skipped only at the top level. Dropped: the text file,
        // Android/y.apk and anything under a hidden folder at any depth. Comparing sets ignores
        // the order of the results.
        assertEquals(new HashSet<>(Arrays.asList(
                        new File(root, "x.APK").getAbsolutePath(),
                        new File(root, ".q.apk").getAbsolutePath(),
                        new File(root, "sub/Android/w.apk").getAbsolutePath())),
                new HashSet<>(helper.findApkFiles(root)));
        // A null root gives an empty list.
        assertTrue(helper.findApkFiles(null).isEmpty());
    }

    @Test
    public void sdCardChangesThatFailGiveNoDocument() throws Exception {
        // The host's part: a card at /storage/CARD with a stored tree grant.
        Field path = StorageHelper.class.getDeclaredField("sdCardPath");
        path.setAccessible(true);
        path.set(helper, "/storage/CARD");
        helper.sdCardDir = new File("/storage/CARD");
        // A stored tree grant under the SD_URI key is what refreshSdUri reads, and it returns true
        // once the grant is in place.
        AppSettings.store.getPreferences().putString("SD_URI", "content://com.android.externalstorage.documents/tree/CARD%3A");
        assertTrue(helper.refreshSdUri());

        // Folders the provider cannot create give no document.
        assertNull(helper.getOrCreateDocumentFile(app, "/storage/CARD/a/b", true));

        // A folder cannot take the name of another, non-empty one.
        File a = temp.newFolder("a");
        file(temp.getRoot(), "b/x.txt", 1);
        // Renaming to the name of an existing, non-empty folder returns null, and the source
        // folder stays where it was.
        assertNull(helper.renameDocumentFile(null, DocumentFile.fromFile(a), "b"));
        assertTrue(a.exists());
    }

    @Test
    public void internalStatsNeedReadPermissionAndWritableStorage() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // 100 blocks in total, 30 free and 25 available.
        ShadowStatFs.registerStats(path, 100, 30, 25);
        long block = ShadowStatFs.BLOCK_SIZE;

        // Without the read permission, the figure is -1.
        assertEquals(-1, helper.getInternalStat(0));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Index 0 is the total; index 1 is the used space, 100 - 30 = 70 blocks; index 2 is the 30
        // free blocks rather than the 25 available ones; any other index gives 0.
        assertEquals(100 * block, helper.getInternalStat(0));
        assertEquals(70 * block, helper.getInternalStat(1));
        assertEquals(30 * block, helper.getInternalStat(2));
        assertEquals(0, helper.getInternalStat(3));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Storage mounted read-only gives 0, even with the permission held.
        assertEquals(0, helper.getInternalStat(0));
    }
}
