package com.gn.codebase.droidfiles;

import static com.gn.codebase.droidfiles.DroidFilesTestSupport.await;
import static com.gn.codebase.droidfiles.DroidFilesTestSupport.file;
import static com.gn.codebase.droidfiles.DroidFilesTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.gn.codebase.droidfiles.activity.FileActivity;
import com.gn.codebase.droidfiles.activity.MainActivity;
import com.gn.codebase.droidfiles.service.StorageSizeService;
import com.gn.droidoptimizer.activity.tool.DroidFilesActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

/** Job 1: the storage overview, opened from the side menu's host activity. */
@RunWith(RobolectricTestRunner.class)
public class StorageOverviewTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void showsRootAndCategoryFolderSizesAndOpensARow() throws Exception {
        File root = temp.newFolder("sdcard");
        Application app = DroidFilesTestSupport.start(root);
        ShadowStatFs.registerStats(root, 100, 40, 40);
        file(root, "DCIM/a.jpg", 3000);
        file(root, "DCIM/b/c.jpg", 2000);

        DroidFilesActivity host = Robolectric.buildActivity(DroidFilesActivity.class).setup().get();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(host.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        final RecyclerView list = (RecyclerView) pager.getChildAt(0).findViewById(R.id.storage_list);

        // The host runs each size service the storage page started.
        Intent service;
        int started = 0;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(StorageSizeService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(StorageSizeService.class, service).create().startCommand(0, ++started);
        }
        assertEquals(6, started);
        await(() -> rows(list).get(1).equals("Camera | 4.9 KB"));

        List<String> rows = rows(list);
        assertEquals("Phone storage | 240 KB / 400 KB", rows.get(0));
        assertEquals("Pictures", rows.get(2));
        assertEquals(7, rows.size());
        assertTrue(new File(root, "Download").isDirectory());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(root.getPath() + "/DCIM", open.getStringExtra("KEY_PATH"));
        assertEquals("Camera", open.getStringExtra("KEY_SHORT_NAME"));
    }
}
