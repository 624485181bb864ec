/*
 * Sets and clears two repeating AlarmManager alarms that broadcast to ReceiverTrashCleanRemind: a
 * clean reminder whose period comes from a preference, and a daily storage reminder. Each schedule
 * and cancel pair rebuilds the same PendingIntent, told apart by request code and extra. Every
 * exception is swallowed, so callers get no sign of failure.
 */
package com.gn.codebase.trashcleaner.scan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.receiver.ReceiverTrashCleanRemind;

public class ReminderScheduler {

	private AlarmManager mAlarmManager;
	private Context context;

	public ReminderScheduler(Context ctx) {
		context = ctx;
		mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
	}

	public void scheduleCleanReminder() {
		try {
			Intent intent = new Intent(context, ReceiverTrashCleanRemind.class);
			intent.putExtra("EXTRA_ALARM_TYPE", "ALARM_TYPE_CLEAN_REMIND");
			// Request code 0 for the clean reminder, 1 for the storage warning: the two intents
			// differ only in extras, so one code would make them one alarm. The same broadcast
			// PendingIntent is rebuilt to cancel it, and it must stay valid for every repeat.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			String value =  AppSettings.store.getPreferences()
					.getString(context.getString(R.string.pref_key_trash_clean_time_value), "1");
			// Preference value "1", which is also the default when unset, gives 3 days, "2" gives
			// 7, and any other value gives 14.
			int days = 14;
			if(value.equals("1")) {
				days = 3;
			} else if(value.equals("2")) {
				days =7;
			}
			// ELAPSED_REALTIME does not wake the device; the first alarm fires one full period
			// from now, 3 days for value "1", and then repeats inexactly at that period.
			mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+ AlarmManager.INTERVAL_DAY*days, AlarmManager.INTERVAL_DAY*days, pendingIntent);
		} catch (Exception e) {

		}
	}

	public void cancelCleanReminder() {
		try {
			Intent intent = new Intent(context, ReceiverTrashCleanRemind.class);
			intent.putExtra("EXTRA_ALARM_TYPE",
					"ALARM_TYPE_CLEAN_REMIND");
			PendingIntent pendingIntent = PendingIntent
					.getBroadcast(
							context,
							0,
							intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			// This cancels only if the rebuilt PendingIntent matches the scheduled one, so the
			// request code and target must stay in step with scheduleCleanReminder.
			mAlarmManager.cancel(pendingIntent);
		} catch (Exception e) {

		}
	}

	/**
	 * Cancelling before scheduling makes a changed period replace the old alarm.
	 */
	public void resetReminders() {
		cancelCleanReminder();
		scheduleCleanReminder();
	}
	
	public void scheduleStorageReminder() {
		try {
			Intent intent = new Intent(context, ReceiverTrashCleanRemind.class);
			intent.putExtra("EXTRA_ALARM_TYPE", "ALARM_TYPE_STORAGE_REMIND");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Fires first one day from now, then about once a day.
			mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+ AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
		} catch (Exception e) {

		}
	}
	
	public void cancelStorageReminder() {
		try {
			Intent intent = new Intent(context, ReceiverTrashCleanRemind.class);
			intent.putExtra("EXTRA_ALARM_TYPE",
					"ALARM_TYPE_STORAGE_REMIND");
			PendingIntent pendingIntent = PendingIntent
					.getBroadcast(
							context,
							1,
							intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			mAlarmManager.cancel(pendingIntent);
		} catch (Exception e) {

		}
	}
	
	
}
