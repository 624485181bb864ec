/*
 * Builds a list of system details as name/value rows, covering the device, the OS and its
 * codename, runtime, kernel and whether the device looks rooted. getSpecs first calls
 * collectOsInfo to fill the derived fields, then pairs a label array with a value array by index.
 * Root status comes from four checks (build tags, a known app file, su files at fixed paths and a
 * which lookup) and reads yes if any of them succeeds.
 */
package com.gn.codebase.myphone.hardware;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.gn.codebase.myphone.R;
import com.gn.codebase.storage.TimeFormatUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provide information about the system, OS, and hardware
 */
public class SystemSpec extends SpecProvider {

    /** Android version and its name */
    private String osVersion;
    /** Security patch */
    private String securityPatch;
    /** Runtime */
    private String vmRuntime;
    /** Kernel version */
    private String kernelVersion;
    /** Determine whether the device has been rooted. Yes or no */
    private String rootStatus;

    /**
     * Short-circuits: later checks, including the process launch in hasWhichSu, run only when the
     * earlier ones find nothing.
     */
    private boolean isRooted() {
        return hasTestKeys() || hasSuperuserApk() || hasSuBinary() || hasWhichSu();
    }

    /**
     * Collect all OS basic information
     */
    private void collectOsInfo(Context context) {

        // Maps the API level to a codename; a level not listed, such as 28, falls to the localized
        // unknown string.
        switch (Build.VERSION.SDK_INT) {
            case 3:
                osVersion = "Cupcake";
                break;
            case 4:
                osVersion = "Donut";
                break;
            case 5:
            case 7:
                osVersion = "Eclair";
                break;
            case 8:
                osVersion = "Froyo";
                break;
            case 9:
            case 10:
                osVersion = "Gingerbread";
                break;
            case 11:
            case 12:
            case 13:
                osVersion = "Honeycomb";
                break;
            case 14:
            case 15:
                osVersion = "Ice Cream Sandwich";
                break;
            case 16:
            case 17:
            case 18:
                osVersion = "Jelly Bean";
                break;
            case 19:
                osVersion = "Kitkat";
                break;
            case 20:
                osVersion = "Kitkat WEAR";
                break;
            case 21:
            case 22:
                osVersion = "Lollipop";
                break;
            case 23:
                osVersion = "Marshmallow";
                break;
            case 24:
            case 25:
                osVersion = "Nougat";
                break;
            case 26:
                osVersion = "Oreo";
                break;
            case 27:
                osVersion = "Android P";
                break;
            default:
                osVersion = context.getString(R.string.info_unknown); // Unknown
        }

        // Prefixes the release string; release 7.1 on level 25 gives "7.1 Nougat".
        osVersion = Build.VERSION.RELEASE + " " + osVersion;

        securityPatch = Build.VERSION.SECURITY_PATCH;

        String vm = System.getProperty("java.vm.version");
        // A version starting with 2 is reported as ART and any other as Dalvik; a missing property
        // gives unknown. "2.1.0" gives ART.
        vmRuntime = (vm != null ? (vm.startsWith("2") ? "ART" : "Dalvik") : context.getString(R.string.info_unknown)); // Unknown

        try {
            // Reads the first line of the kernel release file; on any error kernelVersion keeps
            // its previous value, null on the first call, and the row shows that.
            RandomAccessFile reader = new RandomAccessFile("/proc/sys/kernel/osrelease", "r");
            kernelVersion = reader.readLine();
            reader.close();
        } catch (final Exception ignored) {
        }

        // Root status is worked out again on every getSpecs call.
        rootStatus = context.getString(isRooted() ? R.string.yes : R.string.no); // Yes : No
    }

    /**
     * Checks whether the build was signed with test keys
     */
    private boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        // Null tags count as not signed with test keys.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        return false;
    }

    private boolean hasSuperuserApk() {
        File file = new File("/system/app/Superuser.apk");
        return file.exists();
    }

    private boolean hasSuBinary() {
        File file;
        String paths[] = {
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"};

        // Returns at the first path that exists.
        for (String path : paths) {
            file = new File(path);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasWhichSu() {
        Process process = null;
        // Runs which on su; any output line counts as su being found.
        String[] args = {"/system/xbin/which", "su"};
        try {
            process = Runtime.getRuntime().exec(args);
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first line is read; empty output gives null and therefore false.
            return br.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            // The process is destroyed on every path out of the method.
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * @return return specifications in ArrayList
     */
    @Override
    public ArrayList<HashMap<String, String>> getSpecs(Context context) {

        collectOsInfo(context);

        // Labels and values are paired by index, so both arrays must keep the same length and
        // order.
        String[] specs = {
                context.getString(R.string.system_model), // Model
                context.getString(R.string.manufacturer), // Manufacturer
                context.getString(R.string.system_os), // OS
                context.getString(R.string.security_patch), // Security Patch
                context.getString(R.string.system_up_time), // Up time
                context.getString(R.string.system_board), // Board
                context.getString(R.string.system_hardware), // Hardware
                context.getString(R.string.system_bootloader), // Bootloader
                context.getString(R.string.system_dalvik), // Dalvik/ART status
                context.getString(R.string.system_build_number), // Build
                context.getString(R.string.system_kernel), // Kernel version
                context.getString(R.string.system_root) // Root status
        };

        // Uptime is SystemClock.uptimeMillis, which leaves out deep sleep, turned into whole
        // seconds before formatting.
        String[] values = {

                Build.MODEL,
                Build.MANUFACTURER.toUpperCase(),
                osVersion,
                securityPatch,
                TimeFormatUtils.formatDuration(context, SystemClock.uptimeMillis()/1000), // System up time
                Build.BOARD,
                Build.HARDWARE,
                Build.BOOTLOADER,
                vmRuntime,
                Build.DISPLAY,
                kernelVersion,
                rootStatus
        };

        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        HashMap<String, String> map;

        // Each row is a map with the keys name and value, the shape the fragments pass to
        // SpecAdapter.
        for (int i = 0; i < specs.length; i++) {
            map = new HashMap<>();
            map.put("name", specs[i]);
            map.put("value", values[i]);
            result.add(map);
        }

        return result;
    }
}
