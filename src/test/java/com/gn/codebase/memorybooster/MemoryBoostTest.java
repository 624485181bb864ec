/*
 * Robolectric tests for the memory list and boost flow, the boost result sweep, the
 * nothing-to-boost screen, the white list, the CPU detail fragment and the meminfo reporter. setUp
 * must run in its order: init resets the singletons and clears the shadow's memory map, so the
 * per-pid memory (pids 101 and 102) and the meminfo file are set only after it. Data arrives from
 * worker threads, so tests poll with waitFor. They then advance the main looper with idleFor to
 * let delayed posts and animations finish before asserting.
 */
package com.gn.codebase.memorybooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.clean.codebase.view.cleanprogress.RippleBackground;
import com.gn.codebase.activity.ToolbarActivity;
import com.gn.codebase.memorybooster.activity.CleanMemoryActivity;
import com.gn.codebase.memorybooster.activity.MemoryDetailActivity;
import com.gn.codebase.memorybooster.activity.NoCleanActivity;
import com.gn.codebase.memorybooster.activity.WhiteListActivity;
import com.gn.codebase.memorybooster.fragment.CpuDetailFragment;
import com.gn.codebase.memorybooster.fragment.NoCleanFragment;
import com.gn.codebase.memorybooster.task.MemInfoReporter;
import com.gn.codebase.memorybooster.task.MemoryCleaner;
import com.gn.codebase.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;
import java.util.Collections;

import static com.gn.codebase.memorybooster.MemoryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 to 5: memory list and boost, nothing to boost, memory white list, CPU detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryShadow.class)
public class MemoryBoostTest {
    /**
     * Used memory here is total minus free, buffers and cached: 1000000 − 200000 − 50000 − 150000
     * = 600000 kB. MemAvailable would give 500000 instead, which is how the last test tells the
     * two apart.
     */
    private static final String MEMINFO = "MemTotal:        1000000 kB\nMemFree:          200000 kB\n"
            + "MemAvailable:     500000 kB\nBuffers:           50000 kB\nCached:           150000 kB\n";

    @Before
    public void setUp() throws Exception {
        init();
        install("com.example.alpha", "Alpha", 0);
        install("com.example.beta", "Beta", 0);
        runScan();
        runServices("com.example.alpha", 101, "com.example.beta", 102);
        // Pids match those given to runServices, so Alpha reports 20480 kB and Beta 10240 kB of
        // private dirty memory.
        MemoryShadow.privateDirtyKb.put(101, 20480);
        MemoryShadow.privateDirtyKb.put(102, 10240);
        // Must follow init, because setMemInfo writes the file path into the MemInfoReporter
        // instance that init discards.
        setMemInfo(MEMINFO);
    }

    private MemoryDetailActivity openMemoryList() throws Exception {
        final MemoryDetailActivity activity = Robolectric.buildActivity(MemoryDetailActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.memory_list);
        final TextView usage = activity.findViewById(R.id.memory_usage);
        // Waits for both rows and the usage text, since the list and the totals are filled by
        // separate background work.
        waitFor(() -> list.getChildCount() == 2 && usage.getText().length() > 0);
        return activity;
    }

    @Test
    public void boostKillsCheckedAppsAndShowsFreedMemoryThenPromotion() throws Exception {
        MemoryDetailActivity activity = openMemoryList();
        RecyclerView list = activity.findViewById(R.id.memory_list);
        // Alpha, with twice Beta's memory, is expected in the first row.
        assertEquals("Alpha", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_primary_memory)).getText().toString());
        // 20480 + 10240 kB = 30720 kB, shown as 30 MB to be released with both apps checked.
        assertEquals("30", ((TextView) activity.findViewById(R.id.memory_release)).getText().toString());
        // 600000 kB / 1024 = 585.9 MB used and 1000000 kB / 1024 = 976.6 MB total, each to one
        // decimal.
        assertEquals("585.9 MB / 976.6 MB", ((TextView) activity.findViewById(R.id.memory_usage)).getText().toString());

        activity.findViewById(R.id.fab).performClick();
        // Lets the click's delayed work run before the next activity is looked for.
        idleFor(1600);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CleanMemoryActivity.class.getName(), next.getComponent().getClassName());
        // The 30 MB from the list travels to the boost screen in bytes: 30 × 1024 × 1024.
        assertEquals(30L * 1024 * 1024, next.getLongExtra("extra_key_free_memory", 0));
        assertEquals(3, next.getIntExtra("extra_key_percent", 0));
        assertTrue(activity.isFinishing());
        // After the boost, the app_usage rows that held memory are all set back to zero by the
        // background clean.
        waitFor(() -> column("app_usage", "memory", "memory != 0").isEmpty());

        CleanMemoryActivity boost = Robolectric.buildActivity(CleanMemoryActivity.class, next).setup().get();
        assertTrue(showsText(boost.getWindow().getDecorView(), "30MB freed"));
        // The promotion fragment appears only after the result screen's timed sequence, hence the
        // long idle.
        idleFor(10000);
        assertNotNull(boost.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROMOTION"));
    }

    @Test
    public void aRestartedOrLeftBoostSweepShowsNoResult() throws Exception {
        // Frames follow the clock, so the sweep takes its real time.
        ShadowChoreographer.setPaused(true);
        // Builds the boost screen directly with 30 MB, without going through the list.
        Intent intent = new Intent(app(), CleanMemoryActivity.class).putExtra("extra_key_free_memory", 30L * 1024 * 1024);
        ActivityController<CleanMemoryActivity> boost = Robolectric.buildActivity(CleanMemoryActivity.class, intent).setup();
        RippleBackground ripple = boost.get().findViewById(R.id.content);
        ImageView doneIcon = null;
        // The done icon is found as the ImageView child of the ripple layout, since it has no id
        // used here; the last such child wins.
        for (int i = 0; i < ripple.getChildCount(); i++) {
            if (ripple.getChildAt(i) instanceof ImageView) doneIcon = (ImageView) ripple.getChildAt(i);
        }
        final TextView freed = boost.get().findViewById(R.id.free_memory);
        // A changing freed-memory counter shows the first sweep is running before it is restarted.
        waitFor(() -> !"30".equals(freed.getText().toString()));
        // Started again mid-sweep: the cancelled sweep must not fade the new ring and pop the icon.
        ripple.startProgress(500, 2000);
        idleFor(1100);
        assertEquals(android.view.View.INVISIBLE, doneIcon.getVisibility());

        // Left during the new sweep: nothing runs on afterwards.
        idleFor(300);
        // Runs the whole teardown so any pending sweep callbacks would have to survive the destroy
        // to change the icon.
        boost.pause().stop().destroy();
        idleFor(5000);
        assertEquals(android.view.View.INVISIBLE, doneIcon.getVisibility());
    }

    @Test
    public void boostWithNothingCheckedSaysSoAndStays() throws Exception {
        MemoryDetailActivity activity = openMemoryList();
        RecyclerView list = activity.findViewById(R.id.memory_list);
        // Rows start checked, so one click on each unchecks both apps.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        assertEquals("0", ((TextView) activity.findViewById(R.id.memory_release)).getText().toString());

        activity.findViewById(R.id.fab).performClick();
        // Same wait as a real boost, so a missing activity start is not just a timing gap.
        idleFor(1600);

        assertTrue(showsText(activity.getWindow().getDecorView(), "No app is checked"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nothingToBoostShowsItsScreen() {
        NoCleanActivity activity = Robolectric.buildActivity(NoCleanActivity.class).setup().get();
        // The fragment is added after a delay, so the looper is advanced before looking it up.
        idleFor(600);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NoCleanFragment);
    }

    @Test
    public void whiteListListsAndRemovesEntriesAndTheCleanerSkipsThem() throws Exception {
        // Both apps start white-listed, so the list shows two entries.
        insert("white_list", "package", "com.example.alpha");
        insert("white_list", "package", "com.example.beta");
        WhiteListActivity activity = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Alpha", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_primary_wl)).getText().toString());

        // Selects Alpha's row; the clean button then removes the selected entry from the
        // white_list table.
        list.getChildAt(0).performClick();
        activity.findViewById(R.id.clean_button).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("com.example.beta"), column("white_list", "package", null));

        // Runs the cleaner directly on this thread while only Beta is white-listed.
        MemoryCleaner.getInstance(app()).clean();
        // The row stores bytes: Alpha's 20480 kB from the shadow × 1024 = 20971520.
        assertEquals(Arrays.asList(String.valueOf(20480 * 1024L)), column("app_usage", "memory", "package='com.example.alpha'"));
        assertEquals(Arrays.asList("0"), column("app_usage", "memory", "package='com.example.beta'"));
    }

    @Test
    public void cpuDetailShowsGivenFiguresAndAppsByCpuUse() throws Exception {
        // A CPU use under 1 percent, which the list shows as "<1.0%".
        insert("app_usage", "package", "com.example.gamma", "cpu_usage", 0.4f);
        // Sets Beta's CPU use to 12.4, which ranks it first and shows as "12%".
        app().getContentResolver().update(uri("app_usage"), cpu(12.4f), "package='com.example.beta'", null);
        ToolbarActivity host = Robolectric.buildActivity(ToolbarActivity.class).setup().get();
        CpuDetailFragment fragment = new CpuDetailFragment();
        Bundle args = new Bundle();
        // The fragment reads these two arguments; the temperature shows as given, but the usage
        // figure asserted below is not the 40 passed here.
        args.putInt("extra_key_cpu_usage", 40);
        args.putInt("extra_key_cpu_temp", 38);
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();

        final RecyclerView list = host.findViewById(R.id.cpu_usage_list);
        waitFor(() -> list.getChildCount() == 2);
        // Gives the figures' animations time to settle on their final text.
        idleFor(1500);
        assertEquals("38", ((TextView) host.findViewById(R.id.cpu_temperature)).getText().toString());
        // 13 matches the listed apps' 12.4 + 0.4 = 12.8, rounded.
        assertEquals("13", ((TextView) host.findViewById(R.id.cpu_usage)).getText().toString());
        assertEquals("Beta", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_primary_cpu)).getText().toString());
        assertEquals("12%", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_secondary_cpu)).getText().toString());
        assertEquals("<1.0%", ((TextView) list.getChildAt(1).findViewById(R.id.list_item_secondary_cpu)).getText().toString());
    }

    @Test
    public void memoryFiguresComeFromMeminfoByNameNotPosition() throws Exception {
        // One-element array so the anonymous receiver can hand the broadcast back to the test.
        final Intent[] update = new Intent[1];
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update[0] = intent;
            }
        }, new IntentFilter("com.gn.memory.totalupdate"));

        MemInfoReporter.getInstance(app()).start();
        waitFor(() -> update[0] != null);
        // Total is 1000000 kB from MemTotal, reported in bytes.
        assertEquals(1000000L * 1024, update[0].getLongExtra("mem_total", 0));
        // 600000 kB is total minus free, buffers and cached, not total minus MemAvailable
        // (500000).
        assertEquals(600000L * 1024, update[0].getLongExtra("mem_used", 0));

        // Older kernels have no MemAvailable line; within a minute of a boost used shows 5% less.
        setMemInfo(MEMINFO.replace("MemAvailable:     500000 kB\n", ""));
        // A boost timestamp of now puts this run inside the one-minute window.
        AppSettings.store.getPreferences().putLong("KEY_CLEAN_TIMESTAMP", System.currentTimeMillis());
        // Cleared so the wait below sees only the new broadcast.
        update[0] = null;
        MemInfoReporter.getInstance(app()).start();
        waitFor(() -> update[0] != null);
        // 600000 × 1024 × 0.95 bytes, computed in float and truncated to long as the asserted
        // value.
        assertEquals((long) (600000L * 1024 * 0.95f), update[0].getLongExtra("mem_used", 0));
    }

    /**
     * Values for a CPU-use-only update of an app_usage row.
     */
    private static android.content.ContentValues cpu(float value) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("cpu_usage", value);
        return values;
    }
}
