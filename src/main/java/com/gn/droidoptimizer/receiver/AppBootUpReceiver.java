/*
 * Restarts the app's background work when an intent is received, following the saved settings.
 * Each preference flag decides on its own whether a reminder is scheduled, a service is started or
 * an alarm is set. When a flag is missing, its default applies: trash reminders, storage reminders
 * and data monitoring are on, while hibernation and high-memory reminders are off.
 */
package com.gn.droidoptimizer.receiver;

import android.content.Context;
import android.content.Intent;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.receiver.BaseReceiver;
import com.gn.codebase.datamonitor.service.DataMonitorService;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.memorybooster.task.AlarmScheduler;
import com.gn.codebase.trashcleaner.scan.ReminderScheduler;
import com.gn.droidcleaner.R;

/**
 * 启动初始化服务
 */
public class AppBootUpReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // 垃圾清理提醒
        if (AppSettings.store.getPreferences().getBoolean(context.getString(R.string.pref_key_trash_clean_remind), true)) {
            new ReminderScheduler(context).scheduleCleanReminder();
        }

        // 存储空间不足提醒
        if (AppSettings.store.getPreferences().getBoolean(context.getString(R.string.pref_key_insufficient_storage_remind), true)) {
            // A separate ReminderScheduler instance is created for each reminder, and each one
            // schedules only its own reminder.
            new ReminderScheduler(context).scheduleStorageReminder();
        }

        // 开启休眠服务
        if (AppSettings.store.getPreferences().getBoolean(context.getString(R.string.pref_key_auto_hibernate), false)) {
            context.startService(new Intent(context, HibernateService.class));
        }

        // 内存占用过高提醒定时任务
        if (AppSettings.store.getPreferences().getBoolean(context.getString(R.string.pref_key_high_memory_remind), false)) {
            new AlarmScheduler(context.getApplicationContext()).scheduleUpdates();
        }

        // 启动数据监控服务
        if (AppSettings.store.getPreferences().getBoolean(context.getString(R.string.pref_data_monitor_enabled), true)) {
            // The received action is forwarded, so DataMonitorService is started with the same
            // action string that this receiver was given.
            Intent serviceIntent = new Intent(context, DataMonitorService.class);
            serviceIntent.setAction(intent.getAction());
            context.startService(serviceIntent);
        }
    }
}
