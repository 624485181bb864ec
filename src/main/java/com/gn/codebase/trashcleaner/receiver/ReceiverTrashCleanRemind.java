/*
 * Handles alarm broadcasts by reading the EXTRA_ALARM_TYPE string. A clean-remind alarm always
 * posts a reminder. A storage-remind alarm posts a warning only when the device's free share of
 * internal storage is low. Both notifications clear when tapped and open TrashDetailActivity with
 * its parent stack rebuilt.
 */
package com.gn.codebase.trashcleaner.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.gn.codebase.storage.StorageHelper;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.activity.TrashDetailActivity;

public class ReceiverTrashCleanRemind extends BroadcastReceiver {

	private void showCleanRemind(Context context) {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification_clean_remind)
				.setContentTitle(context.getString(R.string.trash_clean_remind_title))
				.setContentText(context.getString(R.string.trash_clean_remind_message))
				.setTicker(context.getString(R.string.trash_clean_remind_title)).setOngoing(false)
				.setAutoCancel(true);

		// FLAG_ACTIVITY_NEW_TASK is required because a receiver has no activity task to start one
		// in.
		Intent intent = new Intent(context, TrashDetailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Both reminder methods build equal intents with request code 1, so they resolve to the
		// same PendingIntent. FLAG_UPDATE_CURRENT refreshes that PendingIntent instead of keeping
		// a stale one.
		PendingIntent pendingIntent = TaskStackBuilder.create(context).addNextIntentWithParentStack(intent)
				.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1001 differs from the storage warning's 1004, so both can be shown at once. A
		// repeated clean reminder replaces the one already shown.
		notificationManager.notify(1001,
				notificationBuilder.build());
	}

	private void showStorageRemind(Context context) {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification_storage_warning)
				.setContentTitle(context.getString(R.string.insufficient_storage_remind_title))
				.setContentText(context.getString(R.string.insufficient_storage_remind_message))
				.setTicker(context.getString(R.string.insufficient_storage_remind_ticiker)).setOngoing(false)
				.setAutoCancel(true);

		Intent intent = new Intent(context, TrashDetailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		PendingIntent pendingIntent = TaskStackBuilder.create(context).addNextIntentWithParentStack(intent)
				.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A repeated storage warning replaces the earlier one under id 1004.
		notificationManager.notify(1004,
				notificationBuilder.build());
	}

	public void onReceive(Context context, Intent intent) {
		if (intent.getStringExtra("EXTRA_ALARM_TYPE").equals(
				"ALARM_TYPE_CLEAN_REMIND"))
			showCleanRemind(context);
		else if (intent.getStringExtra("EXTRA_ALARM_TYPE").equals(
				"ALARM_TYPE_STORAGE_REMIND")) {
			// Integer division truncates the percentage: free 49 of total 1000 gives 4 and warns,
			// while free 50 gives 5 and does not. The total != 0 check prevents a division by
			// zero.
			long total = StorageHelper.getInstance(context.getApplicationContext()).getInternalStat(0);
			long free = StorageHelper.getInstance(context.getApplicationContext()).getInternalStat(2);
			// Warn when less than 5% of the storage is free.
			if ((total != 0) && (((free * 100) / total) < 5))
				showStorageRemind(context);
		}
	}
}
