/*
 * Tests the high-memory reminder and the boot and package receivers. setUp writes meminfo with
 * 880000 kB used (1000000 − 50000 − 30000 − 40000) and advances the clock 13 hours so the
 * last-boost check passes. fireReminder checks that the alarm is due 15 minutes ahead, fires it,
 * and runs the started MemoryBoosterService until it stops itself. Each reminder test schedules
 * first, because fireReminder fails without a pending alarm. deliver calls the manifest receivers
 * for a package intent directly.
 */
package com.gn.codebase.memorybooster;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.gn.codebase.datamonitor.service.DataMonitorService;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.memorybooster.service.MemoryBoosterService;
import com.gn.codebase.memorybooster.task.AlarmScheduler;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.trashcleaner.service.InstalledAppAdsService;
import com.gn.droidoptimizer.service.InstalledAppAutoStartService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static com.gn.codebase.memorybooster.MemoryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 9 and 10: the high-memory reminder, and the boot and package receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderAndReceiversTest {
    // 880000 of 1000000 kB used: 88%.
    private static final String MEMINFO = "MemTotal: 1000000 kB\nMemFree: 50000 kB\nMemAvailable: 120000 kB\n"
            + "Buffers: 30000 kB\nCached: 40000 kB\n";

    /**
     * Read after each reminder run to see whether notification 1000 or 1003 was posted.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        init();
        setMemInfo(MEMINFO);
        notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder only checks once the last boost is more than 12 hours back.
        idleFor(13 * 60 * 60 * 1000L);
    }

    private AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** Fires the scheduled reminder alarm and runs the service it starts until it stops itself. */
    private ServiceController<MemoryBoosterService> fireReminder() throws Exception {
        // Takes the earliest pending alarm without removing it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        // Measured on the elapsed-realtime clock: due exactly 15 minutes from now.
        assertEquals(15 * 60 * 1000L, alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime());
        shadowOf(alarms()).fireAlarm(alarm);
        // Firing the alarm starts the service through its pending intent; this pops that start
        // request.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MemoryBoosterService.class.getName(), started.getComponent().getClassName());
        final ServiceController<MemoryBoosterService> controller =
                Robolectric.buildService(MemoryBoosterService.class, started).create().startCommand(0, 1);
        // The service stops itself when its check ends, so this waits for the check and any
        // notification.
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        return controller;
    }

    /**
     * Delivers a package broadcast to the receivers the manifest declares for it, as the system
     * does (Robolectric's own delivery drops the filters' data scheme).
     */
    private static void deliver(Intent intent) throws Exception {
        // Each matching receiver is built by reflection with its no-argument constructor and
        // called on this thread, so its effects are visible right after.
        for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app(), intent);
        }
    }

    @Test
    public void reminderEveryQuarterHourNotifiesWhenMemoryIsHigh() throws Exception {
        new AlarmScheduler(app()).scheduleUpdates();
        ServiceController<MemoryBoosterService> controller = fireReminder();

        // The reminder notification is posted under id 1000.
        Notification posted = shadowOf(notifications).getNotification(1000);
        assertEquals("Memory usage is high", shadowOf(posted).getContentTitle().toString());
        // Each run schedules the next one.
        controller.destroy();
        assertTrue(shadowOf(alarms()).peekNextScheduledAlarm() != null);
    }

    @Test
    public void reminderThresholdComesFromTheSetting() throws Exception {
        String key = app().getString(R.string.pref_key_high_memory_value);
        // With the 88% usage from setUp, the value "1" leads to no notification and "3" to one.
        AppSettings.store.getPreferences().putString(key, "1");
        new AlarmScheduler(app()).scheduleUpdates();
        fireReminder();
        assertNull(shadowOf(notifications).getNotification(1000));

        AppSettings.store.getPreferences().putString(key, "3");
        // Rescheduled because fireReminder needs a pending alarm and expects it 15 minutes ahead
        // again.
        new AlarmScheduler(app()).scheduleUpdates();
        fireReminder();
        assertTrue(shadowOf(notifications).getNotification(1000) != null);
    }

    @Test
    public void bootReschedulesTheReminderAndStartsEnabledServices() {
        // Both features are turned on, so the boot receiver has a reminder to schedule and the
        // hibernate service to start.
        AppSettings.store.getPreferences().putBoolean(app().getString(R.string.pref_key_high_memory_remind), true);
        AppSettings.store.getPreferences().putBoolean(app().getString(R.string.pref_key_auto_hibernate), true);

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivery of the broadcast runs on the main looper.
        idleFor(100);

        List<String> started = new ArrayList<>();
        // Drains every start request, since the services may start in any order.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) started.add(i.getComponent().getClassName());
        assertTrue(started.contains(HibernateService.class.getName()));
        // DataMonitorService is expected even though no preference for it is set here.
        assertTrue(started.contains(DataMonitorService.class.getName()));
        boolean reminder = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            // The reminder alarm is recognised by the service its pending intent would start.
            reminder |= MemoryBoosterService.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(reminder);
    }

    @Test
    public void newAppIsCheckedForAutoStartAndRemovedAppTellsTheDataMonitor() throws Exception {
        install("com.example.boot", "Boot", 0);
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = "com.example.boot";
        receiver.activityInfo.name = "com.example.boot.Receiver";
        // Gives the new package a boot receiver, which the auto-start check looks for.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED), receiver);

        // A package-added event starts two services in this order: the ads check, then the
        // auto-start check with the package name.
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.boot")));
        Intent ads = shadowOf(app()).getNextStartedService();
        assertEquals(new ComponentName(app(), InstalledAppAdsService.class), ads.getComponent());
        Intent autoStart = shadowOf(app()).getNextStartedService();
        assertEquals(new ComponentName(app(), InstalledAppAutoStartService.class), autoStart.getComponent());
        assertEquals("com.example.boot", autoStart.getStringExtra("PACKAGE_NAME"));

        // Running the auto-start service posts notification 1003 for the package that has a boot
        // receiver.
        Robolectric.buildService(InstalledAppAutoStartService.class, autoStart).create().startCommand(0, 1);
        waitFor(() -> shadowOf(notifications).getNotification(1003) != null);
        assertEquals("Boot starts automatically",
                shadowOf(shadowOf(notifications).getNotification(1003)).getContentTitle().toString());

        // Removal is passed on to the data monitor as an action with the package in an extra.
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.boot")));
        Intent monitor = shadowOf(app()).getNextStartedService();
        assertEquals("com.gn.datamonitor.uninstall", monitor.getAction());
        assertEquals("com.example.boot", monitor.getStringExtra("com.gn.datamonitor.extra.package"));

        // Events about the app itself are ignored.
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app().getPackageName())));
        // No service start means both receivers returned early for the app's own package.
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
