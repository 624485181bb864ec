/*
 * Keeps running totals of per-app and device-wide network bytes by sampling the TrafficStats
 * counters and adding each gain to a content provider row. onStartCommand may first delete an
 * uninstalled package's rows, then takes a reading at once and restarts the one-minute loop. The
 * recorder Runnable repeats record on the main looper until onDestroy removes it. record reads the
 * provider URIs from AppSettings and passes each counter pair to add, which stores last_rx and
 * last_tx in the row as the baseline for the next reading.
 */
package com.gn.codebase.datamonitor.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.gn.codebase.settings.AppSettings;

/**
 * Records the bytes each app received and sent (the platform's traffic counters by uid) and the
 * totals of all networks ("total") and of mobile data ("mobile") into the data usage provider:
 * on each start and then every minute while it runs. The counters start again from zero at boot,
 * so the first reading of the boot start, and any reading below the last one, counts whole. The
 * action "com.gn.datamonitor.uninstall" drops the rows of the package named by the extra
 * "com.gn.datamonitor.extra.package".
 */
public class DataMonitorService extends Service {
    /**
     * One minute in milliseconds, the delay between readings.
     */
    private static final long RECORD_INTERVAL = 60 * 1000;

    /**
     * On the main looper, every reading runs on the main thread, like onStartCommand, so two
     * readings never overlap.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable recorder = new Runnable() {
        @Override
        public void run() {
            record(false);
            // Rescheduling after each reading keeps exactly one pending post.
            handler.postDelayed(this, RECORD_INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which leads to a plain, non-boot reading.
        String action = intent != null ? intent.getAction() : null;
        if ("com.gn.datamonitor.uninstall".equals(action)) {
            // The delete runs before the reading; the removed package is no longer installed, so
            // record does not recreate its row.
            getContentResolver().delete(Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP_DATA_USAGE")),
                    "package=?", new String[]{intent.getStringExtra("com.gn.datamonitor.extra.package")});
        }
        // Removing the pending post first keeps a single loop, however many times the service is
        // started.
        handler.removeCallbacks(recorder);
        // Only a boot start treats every stored baseline as zero, because the counters restarted.
        record(Intent.ACTION_BOOT_COMPLETED.equals(action));
        handler.postDelayed(recorder, RECORD_INTERVAL);
        // START_STICKY lets the system recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(recorder);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void record(boolean booted) {
        Uri appData = Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP_DATA_USAGE"));
        Uri baseData = Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP_BASE_USAGE"));
        // Packages that share a uid each read that uid's whole counters.
        for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
            add(appData, "package", info.packageName, info.uid,
                    TrafficStats.getUidRxBytes(info.uid), TrafficStats.getUidTxBytes(info.uid), booted);
        }
        // Base rows are keyed by name and carry no uid.
        add(baseData, "name", "total", null, TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(), booted);
        add(baseData, "name", "mobile", null, TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes(), booted);
    }

    /**
     * Adds what the counters rx and tx gained since the row's last reading to the row's bytes. A
     * row is made at the first reading that shows traffic.
     */
    private void add(Uri table, String keyColumn, String key, Integer uid, long rx, long tx, boolean booted) {
        // Counters the platform does not keep read UNSUPPORTED (-1).
        if (rx < 0 || tx < 0) return;
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(table, new String[]{"_id", "rx", "tx", "last_rx", "last_tx"},
                keyColumn + "=?", new String[]{key}, null);
        // A null cursor skips this key until the next reading.
        if (cursor == null) return;
        try {
            ContentValues values = new ContentValues();
            values.put("last_rx", rx);
            values.put("last_tx", tx);
            if (cursor.moveToFirst()) {
                // For example, with a stored last_rx of 500 and rx now 800, rx grows by 300; on a
                // boot start lastRx is 0, so all 800 count.
                long lastRx = booted ? 0 : cursor.getLong(3);
                long lastTx = booted ? 0 : cursor.getLong(4);
                // Unchanged counters write nothing. A boot start always writes so that the
                // baseline is reset.
                if (!booted && rx == lastRx && tx == lastTx) return;
                // A counter below its last value has restarted, so its whole value is added: last
                // 800, now 200 adds 200.
                values.put("rx", cursor.getLong(1) + (rx >= lastRx ? rx - lastRx : rx));
                values.put("tx", cursor.getLong(2) + (tx >= lastTx ? tx - lastTx : tx));
                resolver.update(ContentUris.withAppendedId(table, cursor.getLong(0)), values, null, null);
            } else if (rx + tx > 0) {
                values.put(keyColumn, key);
                if (uid != null) values.put("uid", uid);
                values.put("rx", rx);
                values.put("tx", tx);
                resolver.insert(table, values);
            }
        } finally {
            // Closing in finally also covers the early return for unchanged counters.
            cursor.close();
        }
    }
}
