/*
 * Measures the cache size of every installed app except this one and reports progress and a final
 * list to an AnalysisListener. start() builds a Handler on the calling thread and a fresh thread
 * pool, then scanPackages() queues one size task per package. Each task calls PackageManager's
 * getPackageSizeInfo by reflection, and its observer updates counters and totals guarded by the
 * scanner's monitor. Below Android M the final result is one internal-cache item holding the
 * summed size; from M on it is a sorted list of per-app items. Messages reach the listener on the
 * handler's thread.
 */
package com.gn.codebase.trashcleaner.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.service.AnalysisListener;
import com.gn.codebase.trashcleaner.util.Comparators;
import com.gn.codebase.trashcleaner.whitelist.model.AppCacheItem2;
import com.gn.codebase.trashcleaner.whitelist.model.CleanItem;
import com.gn.codebase.trashcleaner.whitelist.model.InternalCacheItem;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheScanner {

	/**
	 * A new pool is made on each start() and shut down once all tasks are queued, so no task can
	 * be added to it afterwards.
	 */
	private ExecutorService executor;

	private Context context;
	/**
	 * Number of size callbacks needed before the final result is sent; it is compared with
	 * finishedCount under the scanner's monitor.
	 */
	private int packageCount;
	/**
	 * Callbacks received so far; it goes up once per package whether the query succeeded or
	 * failed, unless the scan was cancelled.
	 */
	private Integer finishedCount;
	/**
	 * Sum in bytes of the caches counted so far; each progress message also carries it as text.
	 */
	private long totalCacheSize;

	private AnalysisListener callback;
	private ScanHandler handler;
	/**
	 * Set by cancel(); observers that run after it return without counting, so neither progress
	 * nor the final list is sent.
	 */
	private boolean cancelled;
	
	/**
	 * Per-app items gathered on Android M and later, and sent as the final list itself; the legacy
	 * path leaves it empty and sends a separate list.
	 */
	ArrayList<CleanItem> results;

	public CacheScanner(Context context) {
		this.context = context;
	}

	private void scanPackages() {
		
		List<ApplicationInfo> appList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		packageCount = appList.size();
		// This app's own package gets no size query, so it is left out of the count before any
		// task starts; finishedCount then reaches packageCount when the last measured package
		// reports, and with nothing to measure the (empty) final result is sent at once.
		for (ApplicationInfo appInfo : appList) {
			if (appInfo.packageName.equals(context.getPackageName())) {
				packageCount--;
			}
		}
		totalCacheSize = 0;
		finishedCount = 0;
		results = new ArrayList<>();
		if (packageCount == 0) {
			handler.obtainMessage(1, results).sendToTarget();
		}
		
		for (int i = 0; i < appList.size(); i++) {
			ApplicationInfo appInfo = appList.get(i);
			if (appInfo.packageName.equals(context.getPackageName())) {
				continue;
			}
			// Both task types make the same reflective query: below M all sizes fold into one
			// item, and from M on each app above the threshold becomes its own item.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				executor.execute(new LegacyPackageSizeTask(appInfo));
			} else {
				executor.execute(new PackageSizeTask(appInfo));
			}
		}
		// shutdown() lets the queued tasks run to the end and only refuses new submissions.
		executor.shutdown();
	}

	/**
	 * Later callbacks return early, but the handler keeps its own reference to the listener, so
	 * messages already queued may still be delivered.
	 */
	public void cancel() {
		cancelled = true;
		callback = null;
	}

	/**
	 * Must be called on a thread with a Looper, because the handler created here binds to it and
	 * the listener runs on that thread; each call starts a new scan with reset counters.
	 */
	public void start(AnalysisListener callback) {
		this.callback = callback;
		handler = new ScanHandler(this.callback, context);
		executor = Executors.newCachedThreadPool();
		scanPackages();
	}

	/**
	 * Weak references let the listener and context be collected while messages wait in the queue;
	 * when the listener is gone, the message is dropped.
	 */
	static class ScanHandler extends Handler {

		private final WeakReference<AnalysisListener> callbackRef;
		private final WeakReference<Context> contextRef;

		ScanHandler(AnalysisListener callback, Context context) {
			callbackRef = new WeakReference<>(callback);
			contextRef = new WeakReference<>(context);
		}

		@Override
		public void handleMessage(Message msg) {

			AnalysisListener callback = callbackRef.get();

			if (callback != null) {
				Context context = contextRef.get();

				// what 0: progress of a single package, otherwise: the final result list
				if (msg.what == 0) {
					ScanResult result = (ScanResult) msg.obj;
					callback.onPackageScanned(context.getString(R.string.group_internal_cache), result.sizeText, result.packageName);
				} else {
					callback.onFilesFound(context.getString(R.string.group_internal_cache), (ArrayList<CleanItem>) msg.obj);
				}
			}
		}

	}

	/**
	 * Progress payload: the running total as text and the name of the package just measured.
	 */
	private class ScanResult {

		public String sizeText;
		public String packageName;
	}

	/**
	 * Pre-M task that the pool runs as a Runnable; it is never started as a thread of its own.
	 */
	private class LegacyPackageSizeTask extends Thread {

		private ApplicationInfo appInfo;

		public LegacyPackageSizeTask(ApplicationInfo appInfo) {
			this.appInfo = appInfo;
		}

		public void run() {
			
			PackageManager pm = context.getPackageManager();
			final String packageName = appInfo.packageName;
			
			IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
					// The callback is called from another thread. Use a mutex to
					// protect count variables.
					@Override
					public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
						
						if (cancelled) {
							return;
						}
						
						// Only caches larger than 24576 bytes are added to the total; a 20000-byte
						// cache is skipped but still counted as finished.
						if (succeeded && stats.cacheSize > 24576L) {
							synchronized (CacheScanner.this) {
								totalCacheSize += stats.cacheSize;
							}
						}

						synchronized (CacheScanner.this) {
							finishedCount++;

							Message msg;
							// Every package sends what 0 with the running total as a decimal byte
							// string. The package that brings the count to packageCount then sends
							// what 1 with the result list.
							ScanResult result = new ScanResult();
							result.sizeText = "" + totalCacheSize;
							result.packageName = packageName;
							msg = handler.obtainMessage(0, result);
							// Progress is sent before the final list, so the listener sees the
							// last package's progress first.
							if (finishedCount >= packageCount) {
								msg.sendToTarget();
								
								ArrayList<CleanItem> resultList = new ArrayList<>();
								// A zero total gives an empty list instead of a zero-size item.
								if (totalCacheSize != 0) {
									InternalCacheItem item = new InternalCacheItem();
									item.name = context.getString(R.string.child_cache);
									item.size = totalCacheSize;
									resultList.add(0, item);
								}
								
								msg = handler.obtainMessage(1, resultList);
							}
							
							msg.sendToTarget();
						}
					}
				};
			try {
				// The method is looked up on the runtime class of the PackageManager, and the
				// observer is called back later.
				Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
				getPackageSizeInfo.invoke(pm, packageName, observer);
			} catch (Exception e) {
				// A failed size query still counts the package, through the same callback, so
				// completion can be reached.
				try { observer.onGetStatsCompleted(null, false); } catch (Exception ignored) { }
			}
		}

	}
	
	/**
	 * M-and-later task that turns each qualifying app into its own AppCacheItem2.
	 */
	private class PackageSizeTask extends Thread {

		private ApplicationInfo appInfo;

		public PackageSizeTask(ApplicationInfo appInfo) {
			this.appInfo = appInfo;
		}

		public void run() {

			PackageManager pm = context.getPackageManager();
			final String packageName = appInfo.packageName;

			IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
					// The callback is called from another thread. Use a mutex to
					// protect list objects.
					@Override
					public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
						boolean toAdd = false;
						if (cancelled) {
							return;
						}
						
						if (succeeded) {
							// The threshold is 24576 bytes, and for the one package named below it
							// is 156 * 1024 = 159744 bytes; a 100000-byte cache passes for other
							// packages but not for that one.
							if(stats.cacheSize > 24576L) {
								if(packageName.equals("com.google.android.youtube")) {
									if(stats.cacheSize > 156 * 1024) {
										toAdd = true;
									}
									
								} else {
									toAdd = true;
								}
							}
							if(toAdd) {
								AppCacheItem2 appItem = new AppCacheItem2();
								// The label is loaded on the observer's thread outside the lock;
								// only the shared list and the total are guarded.
								appItem.name = appInfo.loadLabel(context.getPackageManager()).toString();
								appItem.packageName = appInfo.packageName;
								appItem.size = stats.cacheSize;
								synchronized (CacheScanner.this) {
									results.add(appItem);
									totalCacheSize += stats.cacheSize;
								}
							}
						}

						synchronized (CacheScanner.this) {
							finishedCount++;

							Message msg;
							ScanResult result = new ScanResult();
							result.sizeText = "" + totalCacheSize;
							result.packageName = packageName;
							msg = handler.obtainMessage(0, result);
							if (finishedCount >= packageCount) {
								msg.sendToTarget();
								// Sorting inside the lock keeps other callbacks from changing the
								// list while it is ordered.
								if (results.size() > 0) {
									Collections.sort(results, Comparators.newFileComparator());
								}
								// The shared list itself is sent, not a copy.
								msg = handler.obtainMessage(1, results);
							}
							
							msg.sendToTarget();
						}
					}
				};
			try {
				Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
				getPackageSizeInfo.invoke(pm, packageName, observer);
			} catch (Exception e) {
				// A failed size query still counts the package, through the same callback, so
				// completion can be reached.
				try { observer.onGetStatsCompleted(null, false); } catch (Exception ignored) { }
			}
		}

	}
	
}
