/*
 * Bound service that runs the cache and junk scans and relays their results. A client binds, gets
 * the service from LocalBinder, calls setListener and then startAnalysis. Each scanner is created
 * at most once per service instance. The service forwards each scanner callback to the current
 * listener. onDestroy drops the listener and stops both scanners.
 */
package com.gn.codebase.trashcleaner.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gn.codebase.trashcleaner.scan.CacheScanner;
import com.gn.codebase.trashcleaner.scan.JunkScanner;
import com.gn.codebase.trashcleaner.whitelist.model.CleanItem;

import java.util.ArrayList;

public class TrashAnalysingService extends Service implements AnalysisListener {
	/**
	 * The same binder is returned to every client, and each client reaches this one service
	 * instance through it.
	 */
	private final IBinder binder = new LocalBinder();
	private CacheScanner cacheScanner;
	private AnalysisListener listener;
	private JunkScanner junkScanner;

	public class LocalBinder extends Binder {
		@NonNull
		public TrashAnalysingService getService() {
			return TrashAnalysingService.this;
		}
	}

	// Kick off the analysis process.
	public void startAnalysis() {
		// Nothing to do until a listener is set.
		if (listener == null)
			return;
		// If the process isn't started, start it.
		if (cacheScanner == null) {
			cacheScanner = new CacheScanner(this.getApplicationContext());
			cacheScanner.start(this);
		}

		// The junk scan, like the cache scan, starts only if it has not started yet. Calling
		// startAnalysis again restarts neither scan, and the two scans run independently of each
		// other.
		if (junkScanner == null) {
			junkScanner = new JunkScanner(getApplicationContext());
			junkScanner.scan(this);
		}
	}

	public void setListener(AnalysisListener analysisListener) {
		listener = analysisListener;
	}

	@Override
	public void onPackageScanned(String group, String sizeText, String packageOrPath) {
		if (listener != null) {
			// onPackageScanned and onFilesFound lock the same listener object, so at most one
			// relayed callback runs inside a given listener at a time.
			synchronized (listener) {
				listener.onPackageScanned(group, sizeText, packageOrPath);
			}
		}
	}

	@Override
	public void onFilesFound(String group, ArrayList<CleanItem> items) {
		if (listener != null) {
			synchronized (listener) {
				listener.onFilesFound(group, items);
			}
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@CallSuper
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@CallSuper
	@Override
	public void onDestroy() {
		// The listener is cleared before the scanners are stopped, so a late callback finds no
		// listener and is dropped.
		this.listener = null;
		if (this.cacheScanner != null) {
			this.cacheScanner.cancel();
			this.cacheScanner = null;
		}
		if (this.junkScanner!=null){
			this.junkScanner.stop();
			this.junkScanner = null;
		}
		super.onDestroy();
	}
}
