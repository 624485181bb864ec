/*
 * Runs a memory check on each start command and may warn with a notification. onStartCommand
 * fetches the MemInfoReporter and MemoryCleaner singletons, registers memoryReceiver (and
 * cpuReceiver when requested) on the local broadcast manager, and starts both. memoryReceiver
 * handles "com.gn.memory.totalupdate" by maybe posting a high-memory notification, then always
 * stops the service. onDestroy unregisters the receivers and, on KitKat and later, schedules the
 * next run through AlarmScheduler.
 */
package com.gn.codebase.memorybooster.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.gn.clean.codebase.service.BaseCleanService;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.activity.MemoryDetailActivity;
import com.gn.codebase.memorybooster.task.AlarmScheduler;
import com.gn.codebase.memorybooster.task.CpuStatsReporter;
import com.gn.codebase.memorybooster.task.MemInfoReporter;
import com.gn.codebase.memorybooster.task.MemoryCleaner;
import com.gn.codebase.settings.AppSettings;

public class MemoryBoosterService extends BaseCleanService {
    private MemoryCleaner memoryMonitor;
    private CpuStatsReporter cpuMonitor;
    private MemInfoReporter memInfoReporter;

    /**
     * Taken from EXTRA_NEED_CPU, which defaults to true. A null start intent leaves the previous
     * value, which is false on a first start. onDestroy relies on it to unregister only what was
     * registered.
     */
    private boolean needCpu;

    private BroadcastReceiver memoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppSettings.store.getPreferences().getBoolean(getString(R.string.pref_key_high_memory_remind),
                    true)) {
                long lastClean = AppSettings.store.getPreferences().getLong("KEY_CLEAN_SLEEP_TIMESTAMP", 0);

                // 12 * 60 * 60 * 1000 = 43,200,000 ms, measured on the elapsedRealtime clock. With
                // no stored timestamp (0), the check passes once the device has been up longer
                // than 12 hours.
                if (SystemClock.elapsedRealtime() - lastClean > 12 * 60 * 60 * 1000) {
                    long usedMem = intent.getLongExtra("mem_used", 0);
                    long totalMem = intent.getLongExtra("mem_total", 0);

                    // Guards the percentage division below.
                    if (totalMem == 0) {
                        return;
                    }

                    String threshold = AppSettings.store.getPreferences().getString(
                            getString(R.string.pref_key_high_memory_value),
                            "2");

                    // Preference "1" gives 90 %, "2" (the default) gives 85 %, and any other value
                    // gives 80 %.
                    int percent = 80;
                    if (threshold.equals("1")) {
                        percent = 90;
                    } else if (threshold.equals("2")) {
                        percent = 85;
                    }

                    // Integer percent, truncated and strictly greater. Example: 1,790 used of
                    // 2,000 total gives 89, which notifies at 85 but not at 90.
                    if ((usedMem * 100L / totalMem) > percent) {
                        showHighMemoryNotification();
                    }
                }
            }

            // Runs after every memory update, whatever the outcome, so the service lives only
            // until the first broadcast arrives.
            stopSelf();
        }
    };

    private BroadcastReceiver cpuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra("cpu_usage", 0);
            intent.getIntExtra("cpu_temperature", 24);
        }
    };

    /**
     * Posted with id 1000, so a new warning replaces an earlier one. The tap opens
     * MemoryDetailActivity with its parent stack through a PendingIntent with request code 1 and
     * FLAG_UPDATE_CURRENT.
     */
    private void showHighMemoryNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_high_memory)
                .setContentTitle(getString(R.string.notification_high_memory_title))
                .setContentText(getString(R.string.notification_high_memory_text))
                .setTicker(getString(R.string.notification_high_memory_title))
                .setOngoing(false)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS);

        Intent intent = new Intent(this, MemoryDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        builder.setContentIntent(TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT));

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1000, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Don't allow binding
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(memoryReceiver);

        if (needCpu) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cpuReceiver);
        }

        // reschedule alarm for next updates
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Each run schedules the next one as it ends; below KitKat nothing is rescheduled
            // here.
            new AlarmScheduler(this).scheduleUpdates();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            needCpu = intent.getBooleanExtra("EXTRA_NEED_CPU", true);

            if (needCpu) {
                cpuMonitor = CpuStatsReporter.getInstance(getApplicationContext());
            }
        }

        memoryMonitor = MemoryCleaner.getInstance(getApplicationContext());
        memInfoReporter = MemInfoReporter.getInstance(getApplicationContext());

        LocalBroadcastManager.getInstance(this).registerReceiver(memoryReceiver,
                new IntentFilter("com.gn.memory.totalupdate"));

        if (needCpu) {
            LocalBroadcastManager.getInstance(this).registerReceiver(cpuReceiver,
                    new IntentFilter("com.gn.cpuupdate"));
        }

        memInfoReporter.start();
        memoryMonitor.startCleaning();

        // START_NOT_STICKY means a killed service is not restarted until something starts it
        // again.
        return START_NOT_STICKY;
    }
}
