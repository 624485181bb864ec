package com.gn.codebase.memorybooster.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.gn.codebase.memorybooster.service.MemoryBoosterService;

public class AlarmScheduler {

    private Context context;
    private AlarmManager alarmManager;

    public AlarmScheduler(Context ctx) {
        this.context = ctx;
        this.alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Fires MemoryBoosterService on the elapsed-realtime clock, which does not wake the device.
     * The interval is 15 minutes (900,000 ms). Before KitKat this is a repeating alarm
     * starting now. From KitKat it is a single exact alarm 15 minutes out, so repeating needs
     * another call. Any exception is ignored.
     */
    public void scheduleUpdates() {
        try {
            Intent updateIntent = new Intent(this.context, MemoryBoosterService.class);
            PendingIntent pendingIntent = PendingIntent.getService(this.context, 0, updateIntent, 0);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                this.alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
            }
            else {
                this.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
            }
        }
        catch (java.lang.Exception e) {

        }
    }

    /**
     * Uses the same intent and request code 0 as scheduleUpdates(), so the PendingIntent matches
     * the scheduled one.
     */
    public void cancelUpdates() {
        try {
            Intent updateIntent = new Intent(this.context, MemoryBoosterService.class);
            PendingIntent pendingIntent = PendingIntent.getService(this.context, 0, updateIntent, 0);
            this.alarmManager.cancel(pendingIntent);
        }
        catch (java.lang.Exception e) {

        }
    }
}
