/*
 * Follows Data Monitor from the boot broadcast to the screen. The boot receiver asks for
 * DataMonitorService, the test runs that start itself, and DataMonitorActivity must then show the
 * platform totals and one row per app that used data. Per-uid counters come from UidTrafficShadow
 * and totals from ShadowTrafficStats, all set before the service reads them.
 */
package com.gn.codebase.datamonitor;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gn.codebase.datamonitor.service.DataMonitorService;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.activity.tool.DataMonitorActivity;
import com.gn.droidoptimizer.receiver.AppBootUpReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.gn.codebase.datamonitor.DataMonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Data Monitor's job: the service started at boot records the traffic, and the screen from the
 * side menu shows the totals and the apps by data used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataMonitorTestSupport.UidTrafficShadow.class)
public class DataMonitorJobTest {

    /**
     * Clears the per-uid counters and the platform totals that an earlier test set.
     */
    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void bootStartRecordsTheTrafficThatTheScreenShows() {
        // The apps are installed out of uid order, so the row order checked below can only come
        // from the data each app used.
        install("com.example.chat", "Chat", 10002);
        install("com.example.video", "Video", 10001);
        install("com.example.idle", "Idle", 10003);
        // Each uid gets {received, sent}: Video 5,000,000/100,000, Chat 20,000/10,000 and Idle
        // nothing at all.
        traffic(10001, 5000000, 100000);
        traffic(10002, 20000, 10000);
        traffic(10003, 0, 0);
        ShadowTrafficStats.setTotalRxBytes(6000000);
        ShadowTrafficStats.setTotalTxBytes(200000);
        ShadowTrafficStats.setMobileRxBytes(1000000);
        ShadowTrafficStats.setMobileTxBytes(50000);

        new AppBootUpReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = null;
        // The receiver may start more than one service. The loop keeps the last start aimed at
        // DataMonitorService; with none, start stays null and the next line throws.
        for (Intent started : shadowOf(app()).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(DataMonitorService.class.getName())) start = started;
        }
        // The boot action must be carried through, because a boot start counts its first reading
        // whole, as DataMonitorRulesTest shows.
        assertEquals(Intent.ACTION_BOOT_COMPLETED, start.getAction());
        // Robolectric only records startService, so the test plays the platform and runs that
        // start.
        run(start);

        Activity activity = Robolectric.buildActivity(DataMonitorActivity.class).setup().get();
        assertEquals(activity.getString(R.string.appmgr_data_total, FileSizeFormatter.formatBytes(6000000), FileSizeFormatter.formatBytes(200000)),
                ((TextView) activity.findViewById(R.id.data_monitor_total)).getText().toString());
        assertEquals(activity.getString(R.string.appmgr_data_mobile, FileSizeFormatter.formatBytes(1000000), FileSizeFormatter.formatBytes(50000)),
                ((TextView) activity.findViewById(R.id.data_monitor_mobile)).getText().toString());

        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        // The list is measured and laid out so its rows are bound and can be read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.list_item_primary_app)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.list_item_secondary_app)).getText());
        }
        // Rows go by data used, highest first: Video's 5,100,000 bytes come before Chat's 30,000,
        // and Idle's zero reading leaves it out of the list.
        assertEquals(Arrays.asList(
                "Video: " + activity.getString(R.string.appmgr_data_app, FileSizeFormatter.formatBytes(5000000), FileSizeFormatter.formatBytes(100000)),
                "Chat: " + activity.getString(R.string.appmgr_data_app, FileSizeFormatter.formatBytes(20000), FileSizeFormatter.formatBytes(10000))), rows);
    }
}
