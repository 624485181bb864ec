/*
 * Cancels one of the app's notifications by id through the NotificationManager.
 */
package com.gn.codebase.storage;

import android.app.NotificationManager;
import android.content.Context;

public class ActivityHelper {

    /**
     * Removes the app's notification with this id, e.g. a reminder once its screen is open.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted with this id and no tag; an id that is not showing
        // changes nothing.
        notificationManager.cancel(id);
    }
}
