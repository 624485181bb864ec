/*
 * Reads /proc/meminfo and broadcasts used and total memory in bytes, reducing the used figure for
 * one minute after a stored clean time. One shared instance comes from getInstance. start runs
 * broadcastMemInfo once on the AsyncTask thread pool, and stop cancels the most recent task. The
 * inherited busy flag turns a read that begins while another is running into a no-op.
 */
package com.gn.codebase.memorybooster.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.core.BaseReporter;

import java.io.RandomAccessFile;
import java.util.concurrent.RejectedExecutionException;

public class MemInfoReporter extends BaseReporter {

    private Context context;
    private static MemInfoReporter instance;
    private MemInfoTask memInfoTask;
    /**
     * Package-visible, so code in this package can point the reader at another file with the same
     * layout.
     */
    String memInfoFile = "/proc/meminfo";

    private MemInfoReporter(Context context) {
        super(context);
        this.context = context;
    }

    public static synchronized MemInfoReporter getInstance(Context context) {
        if (instance == null) {
            instance = new MemInfoReporter(context);
        }
        return instance;
    }

    /**
     * Expects the first lines to be total, free, buffers and cached, in that order, with the
     * kB value as the second space-separated token; a MemAvailable line before buffers (kernels
     * since 3.14) is skipped. For example, "MemTotal:   2048000 kB" gives
     * 2,097,152,000 bytes. Any read or parse error is logged and nothing is broadcast.
     */
    private void broadcastMemInfo() {
        // Set here and cleared at the end whether or not parsing succeeded, because the catch
        // block is inside.
        if (super.busy) {
            return;
        }
        super.busy = true;

        try {
            RandomAccessFile reader = new RandomAccessFile(memInfoFile, "r");
            String totalMemory = reader.readLine();
            String freeMemory = reader.readLine();
            String buffers = reader.readLine();
            if (buffers.startsWith("MemAvailable")) buffers = reader.readLine();
            String cached = reader.readLine();
            reader.close();

            String[] tokens = totalMemory.split("[ ]+");
            String strTotalMemory = tokens[1];
            tokens = freeMemory.split("[ ]+");
            String strFreeMemory = tokens[1];
            tokens = buffers.split("[ ]+");
            String strBufferMemory = tokens[1];
            tokens = cached.split("[ ]+");
            String strCachedMemory = tokens[1];

            // Multiplying by 1024L makes the product a long, so byte counts above the int range do
            // not wrap.
            final long total = Integer.parseInt(strTotalMemory) * 1024L;
            final long free = Integer.parseInt(strFreeMemory) * 1024L;
            final long buffer = Integer.parseInt(strBufferMemory) * 1024L;
            final long cache = Integer.parseInt(strCachedMemory) * 1024L;
            // Buffers and page cache count as not used, e.g. total 2000 MB, free 300, buffers 100
            // and cached 600 give 1000 MB used.
            final long used = total - free - buffer - cache;

            Intent update = new Intent("com.gn.memory.totalupdate");
            long cleanTimestamp = AppSettings.store.getPreferences().getLong("KEY_CLEAN_TIMESTAMP", 0L);
            // Within 60,000 ms of the stored clean timestamp, the used value is cut by 5%, e.g.
            // 1,000,000,000 becomes 950,000,000. With no timestamp stored, the default 0 makes the
            // gap huge and the raw value is sent.
            update.putExtra("mem_used", System.currentTimeMillis() - cleanTimestamp < 1 * 60 * 1000 ? (long)(used * 0.95f): used);
            update.putExtra("mem_total", total);
            sendUpdate(update);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        super.busy = false;
    }

    public void start() {
        // Each call replaces the stored task, so stop can only cancel the latest one.
        memInfoTask = new MemInfoTask();
        try {
            // If the pool rejects the task or memory runs out, the error is swallowed and nothing
            // is broadcast for this round.
            memInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        catch (OutOfMemoryError e) {

        }
        catch (RejectedExecutionException e) {

        }
    }

    public void stop() {
        if (memInfoTask != null) {
            memInfoTask.cancel(true);
        }
    }

    private class MemInfoTask extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cancellation is checked only here, before the read starts.
            if (isCancelled()) {
                MemInfoReporter.super.busy = false;
                return null;
            }

            broadcastMemInfo();

            return null;
        }

        protected void onMemInfoFinished(Void v) {

        }

        @Override
        protected void onPostExecute(Void v) {
            onMemInfoFinished(v);
        }
    }
}
