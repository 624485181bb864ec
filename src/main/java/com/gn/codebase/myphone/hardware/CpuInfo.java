/*
 * Gathers CPU details as a list of name/value maps and keeps the per-core clock entry current. The
 * constructor reads the core count, frequency limits, processor name and hardware name from /proc
 * and sysfs once, then builds eight items. start posts refreshTask. Every two seconds that task
 * rewrites the clock item in place and sends the same list to the handler as message what 0, until
 * stop clears the handler's queue. Temperature and the other values are read only at construction,
 * so only the clock entry changes afterwards.
 */
package com.gn.codebase.myphone.hardware;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.gn.codebase.myphone.R;
import com.gn.codebase.storage.FileSizeFormatter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public class CpuInfo extends InfoProvider {

    /**
     * These three keep "Unknown" when the constructor's read block throws before reaching their
     * assignment; hardware has no default and stays null in that case.
     */
    private String processorName = "Unknown";
    private String maxFreq = "Unknown";
    private String minFreq = "Unknown";
    private String coreCountName, hardware;
    private String clockLabel;
    /**
     * Only ever 1, 2, 4 or 8, as countCores produces; it also sets how many per-core lines
     * buildCpuSummary reads.
     */
    private int coreCount;
    /**
     * Eight name/value maps in constructor order. getItems returns this same list object and every
     * refresh message carries it, so receivers see the clock entry change in place.
     */
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    private Handler handler;

    /**
     * Reschedules itself: each run rewrites the clock item, hands the list to the handler, and
     * posts itself again 2000 ms later, so it repeats until stop removes it.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (items == null) {
                return;
            }
            if( handler == null )
            {
                return;
            }
            updateClockItem();
            // obtainMessage(0, items) sets what to 0 and obj to the live list, not a snapshot of
            // it.
            handler.obtainMessage(0, items).sendToTarget();
            handler.postDelayed(refreshTask, 2000);
        }
    };

    /**
     * Needs a non-null Handler for the refresh loop, and context supplies the localized labels;
     * all file reads here run on the calling thread.
     */
    public CpuInfo(Context context, Handler handler) {
        this.handler = handler;
        // Counted first so the label switch and buildCpuSummary agree on the same value.
        coreCount = countCores();
        int resId;
        switch (coreCount) {
            case 8:
                resId = R.string.cpu_octa_core;
                break;
            case 4:
                resId = R.string.cpu_quad_core;
                break;
            case 2:
                resId = R.string.cpu_dual_core;
                break;
            case 1:
                resId = R.string.cpu_single_core;
                break;
            default:
                resId = R.string.cpu_no_core;
                break;
        }
        coreCountName = context.getString(resId);

        try {
            // cpu0's limits stand for the whole CPU. Any missing file or parse failure jumps to
            // the empty catch and leaves the remaining fields at their defaults.
            RandomAccessFile maxRa = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            RandomAccessFile minRa = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq", "r");
            RandomAccessFile cpuRa = new RandomAccessFile("/proc/cpuinfo", "r");
            maxFreq = FileSizeFormatter.formatFrequency(Long.parseLong(maxRa.readLine()));
            minFreq = FileSizeFormatter.formatFrequency(Long.parseLong(minRa.readLine()));
            // Takes the text after ": " on the first line. When that value is "0", the name is
            // read from the next line and one more line is skipped; otherwise twelve lines are
            // skipped. Either way the following line is read as hardware, and a shorter file
            // throws and leaves hardware null.
            processorName = cpuRa.readLine().split(": ")[1];
            if( processorName.equals("0") )
            {
                processorName = cpuRa.readLine().split(": ")[1];
                cpuRa.readLine();
            }
            else
            {
                for( int i = 0; i < 12; ++i ) {
                    cpuRa.readLine();
                }
            }
            hardware = cpuRa.readLine().split(": ")[1];
            maxRa.close();
            minRa.close();
            cpuRa.close();
        } catch (Exception ignored) {
        }

        clockLabel = context.getString(R.string.cpu_clock);
        String processorLabel = context.getString(R.string.cpu_cpu);
        String instructionLabel = context.getString(R.string.cpu_instruction);
        String hardwareLabel = context.getString(R.string.cpu_feature);
        String coreLabel = context.getString(R.string.cpu_core);
        String temperatureLabel = context.getString(R.string.cpu_temperature);
        String instructionSet;
        // Before Lollipop only the two Build ABI fields exist. From Lollipop on, every supported
        // ABI is appended with a trailing space, e.g. "arm64-v8a armeabi-v7a armeabi ".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            instructionSet = Build.CPU_ABI + " " + Build.CPU_ABI2;
        } else {
            instructionSet = "";
            for (String abi : Build.SUPPORTED_ABIS)
                instructionSet += abi + " ";
        }

        // 0: processor, 1: instruction set, 2: hardware, 3: clock max, 4: clock min, 5: cores, 6: clock, 7: temperature
        String[] names = new String[] {
                processorLabel, instructionLabel, hardwareLabel,
                context.getString(R.string.cpu_clock_max),
                context.getString(R.string.cpu_clock_min),
                coreLabel, clockLabel, temperatureLabel
        };
        // The clock value at index 6 starts empty and is filled by updateClockItem; temperature is
        // read once here, so a reading of 41 becomes "41℃" for the object's lifetime.
        String[] values = new String[] {
                processorName, instructionSet, hardware, maxFreq, minFreq, coreCountName, "", readTemperature() + "℃"
        };
        // Each item holds keys "name" and "value" in index order, which updateClockItem depends
        // on.
        for (int i = 0; i < names.length; i++) {
            HashMap<String, String> item = new HashMap<>();
            item.put("name", names[i]);
            item.put("value", values[i]);
            items.add(item);
        }
    }

    /**
     * Reads one core's scaling_cur_freq and formats it like the limits above. Returns "idle" when
     * the file is absent or unreadable, as for an offline core, or when its content is not a
     * number.
     */
    private String readCurrentFreq(int core) {
        RandomAccessFile reader = null;
        String freq = "idle";
        try {
            reader = new RandomAccessFile("/sys/devices/system/cpu/cpu" + core + "/cpufreq/scaling_cur_freq", "r");
            freq = FileSizeFormatter.formatFrequency(Long.valueOf(reader.readLine()));
            reader.close();
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
        return freq;
    }

    /**
     * Brings thermal readings to whole degrees by dividing according to magnitude: 45000 gives 45,
     * 4500 gives 45, 450 gives 45, and 45 stays 45. Integer division truncates, so 45900 also
     * gives 45.
     */
    private int scaleTemperature(int value) {
        if(value > 10000)
            return value / 1000;
        if(value > 1000)
            return value / 100;
        if(value > 100)
            return value / 10;
        return value;
    }
    /**
     * Returns the lower of thermal zones 0 and 1 after scaling. If either file is missing or not
     * an integer, temp stays 0 and the method returns 24; a reading that scales to 0 also returns
     * 24.
     */
    private int readTemperature() {
        int temp = 0;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/sys/class/thermal/thermal_zone0/temp", "r");
            String line0 = reader.readLine();
            reader = new RandomAccessFile("/sys/class/thermal/thermal_zone1/temp", "r");
            String line1 = reader.readLine();
            int temp0 = scaleTemperature(Integer.parseInt(line0));
            temp = scaleTemperature(Integer.parseInt(line1));
            // keep the lower of the two zones
            if(temp0 < temp)
                temp = temp0;
            reader.close();
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
        return temp == 0 ? 24: temp;
    }
    /**
     * Infers cores from /proc/stat, whose first line is the "cpu" total followed by one "cpuN"
     * line per core. Only the third, fourth and sixth lines are checked (cpu1, cpu2, cpu4), so the
     * result is rounded up to 1, 2, 4 or 8; six cores give 8. A failed read keeps the last count
     * reached.
     */
    private int countCores() {
        int cores = 1;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            reader.readLine();
            reader.readLine();
            String line2 = reader.readLine();
            if (line2.split("[ ]+")[0].contains("cpu")) {
                cores = 2;
                String line3 = reader.readLine();
                if (line3.split("[ ]+")[0].contains("cpu")) {
                    cores = 4;
                    reader.readLine();
                    String line5 = reader.readLine();
                    if (line5.split("[ ]+")[0].contains("cpu")) {
                        cores = 8;
                    }
                }
            }
            reader.close();
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
        return cores;
    }

    /**
     * The second-to-last item is the clock entry at index 6 of eight; adding an item after
     * temperature would make this overwrite the wrong entry.
     */
    private void updateClockItem() {
        HashMap<String, String> clockItem = items.get(items.size() - 2);
        clockItem.put("name", clockLabel);
        clockItem.put("value", buildCpuSummary());
    }

    @Override
    public ArrayList<HashMap<String, String>> getItems(Context context) {
        return items;
    }

    @Override
    public void start() {
        // Runs the first refresh at once; calling start twice queues two independent loops.
        handler.post(refreshTask);
    }

    @Override
    public void stop() {
        // A null token removes every pending callback and message on this handler, including ones
        // other code posted to it.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads each core's current frequency live, one line per core. With coreCount 4 this gives
     * lines CPU0 to CPU3, and 8 adds CPU4 to CPU7.
     */
    public String buildCpuSummary() {
        String clockSpeed = "CPU0: " + readCurrentFreq(0);
        if (coreCount > 1) {
            clockSpeed += "\nCPU1: " + readCurrentFreq(1);
            if (coreCount > 2) {
                clockSpeed += "\nCPU2: " + readCurrentFreq(2);
                clockSpeed += "\nCPU3: " + readCurrentFreq(3);
                if (coreCount > 4) {
                    clockSpeed += "\nCPU4: " + readCurrentFreq(4);
                    clockSpeed += "\nCPU5: " + readCurrentFreq(5);
                    clockSpeed += "\nCPU6: " + readCurrentFreq(6);
                    clockSpeed += "\nCPU7: " + readCurrentFreq(7);
                }
            }
        }
        return clockSpeed;
    }
}
