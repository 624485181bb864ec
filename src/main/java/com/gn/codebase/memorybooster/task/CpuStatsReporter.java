/*
 * Samples CPU load, clock and temperature from kernel files under /proc and /sys and sends all
 * three in one broadcast intent through the inherited sendUpdate. One shared instance is reached
 * through getInstance. tick, refresh and refreshOnce all end in broadcastCpuStats, and
 * startRefresh runs the same path on the AsyncTask thread pool. The inherited busy flag makes a
 * refresh that starts while another is running return without sampling. Load is worked out from
 * the change since the previous sample, so the last* fields carry state from one call to the next.
 */
package com.gn.codebase.memorybooster.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.gn.codebase.core.BaseReporter;
import com.gn.codebase.storage.FileSizeFormatter;

import java.io.IOException;
import java.io.RandomAccessFile;

public class CpuStatsReporter extends BaseReporter {
    /**
     * Created on the first getInstance call and then kept; later calls ignore their context
     * argument.
     */
    private static CpuStatsReporter instance;
    /**
     * Busy and total jiffies from the previous readCpuUsage call; both start at 0, so the first
     * reading covers everything since boot.
     */
    private long lastBusy;
    private long lastTotal;
    private long lastUser;
    private long lastSystem;
    private long lastIrq;
    private long lastIdle;
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            CpuStatsReporter.this.tick();
        }
    };

    private CpuStatsReporter(Context context) {
        super(context);
    }

    // Brings raw thermal readings down to degrees
    private static int scaleValue(int value) {
        // Divides by 1000, 100 or 10 depending on size, so readings of 45000, 4500 and 450 all
        // become 45, and 45 stays 45.
        if (value > 10000) {
            value /= 1000;
        } else if (value > 1000) {
            value /= 100;
        } else if (value > 100) {
            value /= 10;
        }
        return value;
    }

    /**
     * Synchronized so two threads cannot both create an instance.
     */
    public static synchronized CpuStatsReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CpuStatsReporter(context);
        }
        return instance;
    }

    /**
     * Returns the empty string when the file cannot be read or its first line is not a whole
     * number.
     */
    public static String readCpuFrequency() {
        String cpuFrequency = "";
        try {
            RandomAccessFile frequencyReader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "r");
            cpuFrequency = FileSizeFormatter.formatFrequency(Long.valueOf(frequencyReader.readLine()));
            frequencyReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cpuFrequency;
    }

    public static int readCpuTemperature() {
        RandomAccessFile reader = null;
        int zone0Temperature;
        int temperature = 0;
        try {
            reader = new RandomAccessFile("/sys/class/thermal/thermal_zone0/temp", "r");
            String zone0Line = reader.readLine();
            reader.close();
            reader = new RandomAccessFile("/sys/class/thermal/thermal_zone1/temp", "r");
            String zone1Line = reader.readLine();
            // Any failure while reading or parsing either zone leaves temperature at 0, which the
            // fallback below replaces.
            zone0Temperature = CpuStatsReporter.scaleValue(Integer.parseInt(zone0Line));
            temperature = CpuStatsReporter.scaleValue(Integer.parseInt(zone1Line));
            // Reports the lower of the two zones, e.g. 41 and 47 give 41.
            if (zone0Temperature < temperature){
                temperature = zone0Temperature;
            }
            reader.close();
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // A 0, whether from a failure or a real zero reading, becomes the fixed value 24.
        if (temperature == 0) {
            temperature = 24;
        }
        return temperature;
    }

    private void broadcastCpuStats() {
        Intent update = new Intent("com.gn.cpuupdate");
        update.putExtra("cpu_usage", this.readCpuUsage());
        update.putExtra("cpu_clock", CpuStatsReporter.readCpuFrequency());
        update.putExtra("cpu_temperature", CpuStatsReporter.readCpuTemperature());
        this.sendUpdate(update);
    }

    private int readCpuUsage() {
        int cpuUsage = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String line = reader.readLine();

            // The first line is the aggregate cpu row; splitting on runs of spaces puts the label
            // at index 0, then user, nice, system, idle, iowait, irq and softirq at indexes 1 to
            // 7.
            String[] tokens = line.split("[ ]+");
            long idle = Long.parseLong(tokens[4]);
            long user = Long.parseLong(tokens[1]) + Long.parseLong(tokens[2]);
            long system = Long.parseLong(tokens[3]);
            long iowait = Long.parseLong(tokens[5]);
            long irq = Long.parseLong(tokens[6]);
            long softirq = Long.parseLong(tokens[7]);
            // iowait is counted as busy time, together with irq and softirq.
            long crtIrq = iowait + irq + softirq;
            long crtBusy = user + system + crtIrq;
            long crtTotal = crtBusy + idle;
            long deltaTotal = crtTotal - this.lastTotal;
            long deltaBusy = crtBusy - this.lastBusy;
            // Example: last busy 1000 and total 5000, now busy 1300 and total 6000, gives
            // 100*300/1000 = 30. If total has not moved, the division throws, the catch logs it,
            // the last* fields stay as they were and 0 is returned.
            cpuUsage = (int)(100L * deltaBusy / deltaTotal);
            this.lastTotal = crtTotal;
            this.lastBusy = crtBusy;
            this.lastIdle = idle;
            this.lastUser = user;
            this.lastSystem = system;
            this.lastIrq = crtIrq;
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps the result within 0 to 100.
        if (cpuUsage > 100) {
            return 100;
        }
        if (cpuUsage < 0) {
            return 0;
        }
        return cpuUsage;
    }

    public void tick() {
        this.refresh();
    }

    public void refresh() {
        this.refreshOnce();
    }

    public void refreshOnce() {
        // Skips the sample if another one is in progress; the flag is cleared right after the
        // broadcast.
        if (super.busy) {
            return;
        }
        super.busy = true;
        this.broadcastCpuStats();
        super.busy = false;
    }

    /**
     * Each call starts a new task on the shared pool, so several can run at once, and it relies on
     * the busy flag in refreshOnce to skip overlapping ones.
     */
    public void startRefresh() {
        RefreshTask refreshTask = new RefreshTask();
        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        private RefreshTask() {
        }

        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A task cancelled before it runs clears busy, so later refreshes are not blocked.
            if (this.isCancelled()) {
                CpuStatsReporter.super.busy = false;
                return null;
            }
            CpuStatsReporter.this.refreshOnce();
            return null;
        }

        protected void onRefreshFinished(Void v) {
        }

        @Override
        protected void onPostExecute(Void v) {
            this.onRefreshFinished(v);
        }
    }

}
