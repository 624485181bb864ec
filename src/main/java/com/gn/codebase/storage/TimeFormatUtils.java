/*
 * Formats an install time with a pattern from string resources, and a duration in seconds as
 * hours, minutes or seconds text.
 */
package com.gn.codebase.storage;

import android.content.Context;

import com.gn.codebase.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatUtils {

    private static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    public static String formatInstallTime(Context context, long time) {
        // A new formatter is built per call from the pattern resource, in the default locale.
        return new SimpleDateFormat(context.getString(R.string.time_format_install_time)).format(new Date(time));
    }

    public static String formatDuration(Context context, long duration) {
        final StringBuilder builder = new StringBuilder();

        long durationHour = 0, durationMinute = 0, durationSecond = 0;
        // Splits seconds into parts: 3725 gives 1 hour, then the 125 left give 2 minutes and 5
        // seconds.
        if (duration > 3600) {
            durationHour = duration / 3600;
            duration -= durationHour * 3600;
        }
        if (duration > 60) {
            durationMinute = duration / 60;
            duration -= durationMinute * 60;
        }
        durationSecond = duration;

        // The largest non-zero unit picks the format; the hours format still gets minutes and
        // seconds.
        if (durationHour > 0) {
            builder.append(context.getString(R.string.battery_history_hours,
                    durationHour, durationMinute, durationSecond));
        } else if (durationMinute > 0) {
            builder.append(context.getString(R.string.battery_history_minutes,
                    durationMinute, durationSecond));
        } else {
            builder.append(context.getString(R.string.battery_history_seconds,
                    durationSecond));
        }

        return builder.toString();
    }

}
