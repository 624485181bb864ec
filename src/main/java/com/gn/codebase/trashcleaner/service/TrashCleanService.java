/*
 * Started service that deletes trash in the background and then stops itself. onStartCommand reads
 * the TRASH_APP_CACHE flag and runs a CleanTask. The task first asks the system to free app cache
 * if the flag is set, then deletes each path in the static pendingPaths list. Callers fill
 * pendingPaths before starting the service, and onDestroy clears it.
 */
package com.gn.codebase.trashcleaner.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class TrashCleanService extends Service {
	/**
	 * Static and shared by every start. Null means there are no files to delete.
	 */
	public static ArrayList<String> pendingPaths;
	private boolean clearAppCache;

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
		TrashCleanService.pendingPaths = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The flag defaults to false when the extra is absent, so only the listed files are
		// deleted.
		this.clearAppCache = intent.getBooleanExtra("TRASH_APP_CACHE", false);
		new CleanTask().execute();
		return Service.START_NOT_STICKY;
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	private class CleanTask extends AsyncTask<Void, Object, Void> {
		public CleanTask() {
		}

		protected Void cleanFiles(Void... params) {
			if (clearAppCache) {
				// Asks the system, through the hidden freeStorage method, to free as much cache space as possible.
				try {
					getPackageManager().getClass()
							.getMethod("freeStorage", long.class, IntentSender.class)
							.invoke(getPackageManager(), Long.MAX_VALUE, null);
				} catch (Exception ignored) {
				}
			}
			if (pendingPaths != null) {
				for (String path : pendingPaths)
					FileUtils.deleteQuietly(new File(path));
			}
			return null;
		}

		protected void onCleanFinished(Void params) {
			// stopSelf() without a start id ends the service no matter how many starts it has
			// received.
			TrashCleanService.this.stopSelf();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return cleanFiles(params);
		}

		@Override
		protected void onPostExecute(Void params) {
			onCleanFinished(params);
		}
	}

}
