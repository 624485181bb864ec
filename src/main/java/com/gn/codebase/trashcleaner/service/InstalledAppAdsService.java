package com.gn.codebase.trashcleaner.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.activity.AdWareDetailActivity;
import com.gn.codebase.trashcleaner.whitelist.ComponentFilter;
import com.gn.codebase.trashcleaner.util.db.CleanerDatabase;

import java.util.ArrayList;

/**
 * Started with a PACKAGE_NAME extra. It checks a non-system package's activities against component
 * names from CleanerDatabase and notifies when any match. It stops itself once the scan of its
 * latest start is done.
 */
public class InstalledAppAdsService extends Service{

	/**
	 * The scan runs on a background thread. The result reaches showResult on the main thread. Each
	 * start has its own task, so a later start changes neither this scan's package nor its name.
	 */
	private class ScanTask extends AsyncTask<String, Object, ArrayList<String>> {
		private final String packageName;
		private final int startId;
		private String appName;

		ScanTask(String packageName, int startId) {
			this.packageName = packageName;
			this.startId = startId;
		}

		protected ArrayList<String> scanPackage(String... params) {
			PackageManager packageManager = getApplicationContext().getPackageManager();
			try {
				ApplicationInfo ai = packageManager.getApplicationInfo(params[0], 0);
				// appName is kept in a field because the notification title is formatted with it
				// later.
				appName = ai.loadLabel(packageManager).toString();
				// System apps are never scanned.
				if ((ai.flags & ApplicationInfo.FLAG_SYSTEM)==0) {
					PackageInfo packageInfo = packageManager.getPackageInfo(params[0], PackageManager.GET_ACTIVITIES);
					ArrayList<String> result = ComponentFilter.listComponentNames(new CleanerDatabase(
							getApplicationContext()), packageInfo);
					// An empty match list is treated like no match: null is returned and no
					// notification is shown.
					if (result.size()>0)
						return result;
				}
			} catch (PackageManager.NameNotFoundException ignored) {}
			return null;
		}

		protected void showResult(ArrayList<String> matchedNames) {
			if (matchedNames!=null) {
				showAdwareNotification(matchedNames, packageName, appName);
			}
			// Runs whether or not anything matched; only the scan of the latest start ends the
			// service.
			InstalledAppAdsService.this.stopSelf(startId);
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			return scanPackage(params);
		}

		@Override
		protected void onPostExecute(ArrayList<String> matchedNames) {
			showResult(matchedNames);
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@CallSuper
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@CallSuper
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String packageName = intent.getStringExtra("PACKAGE_NAME");
		if (packageName==null)
			this.stopSelf(startId);
		try {
			this.getPackageManager().getPackageInfo(packageName, 0);
			// install
			new ScanTask(packageName, startId).execute(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			// uninstall
			this.stopSelf(startId);
		}
		// Not restarted if killed. A scan is lost unless the package event starts the service
		// again.
		return Service.START_NOT_STICKY;
	}

	private void showAdwareNotification(ArrayList<String> ads, String packageName, String appName) {
		// The number of matched components, formatted into the adware_networks text.
		int networkCount = ads.size();
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notification_adware)
				.setContentTitle(String.format(getString(R.string.adware_detected), appName))
				.setContentText(String.format(getString(R.string.adware_networks), networkCount))
				.setTicker(String.format(getString(R.string.adware_detected), appName)).setOngoing(false)
				.setAutoCancel(true);

		Intent intent = new Intent(this, AdWareDetailActivity.class);
		intent.putExtra("EXTRA_KEY_PACKAGE_ID", packageName);
		intent.putExtra("EXTRA_KEY_ADWARE", ads);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Request code 0 with FLAG_UPDATE_CURRENT, together with the fixed id 1002, means a later
		// detection replaces the earlier notification and its extras.
		PendingIntent pendingIntent = TaskStackBuilder.create(this).addNextIntentWithParentStack(intent)
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1002, notificationBuilder.build());
	}
}
