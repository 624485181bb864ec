/*
 * Names the foreground package in one of two ways, chosen by API level. From Lollipop MR1 it
 * replays the last minute of usage events and keeps the package of the latest move to the
 * foreground. On earlier levels it takes the first running process marked as foreground and
 * returns its first package.
 */
package com.gn.clean.codebase.util;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * Finds the package of the app in the foreground. From API 22 this reads the usage events of the
 * last minute and needs usage access; without it, or without events, it returns null.
 */
public class ForegroundAppDetector {

    public static String getForegroundPackage(Context context) {
        String foreground = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // The window is one minute: an app brought forward longer ago than that, with no later
            // event, gives null.
            UsageEvents events = usageStats == null ? null : usageStats.queryEvents(now - 60 * 1000, now);
            if (events == null) {
                return null;
            }
            // One Event object is reused, filled in place by getNextEvent on each step.
            UsageEvents.Event event = new UsageEvents.Event();
            // The last app moved to the foreground is the one still there.
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    foreground = event.getPackageName();
                }
            }
            return foreground;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null && process.pkgList.length > 0) {
                    // A process can hold several packages; only the first is reported.
                    return process.pkgList[0];
                }
            }
        }
        return foreground;
    }
}
