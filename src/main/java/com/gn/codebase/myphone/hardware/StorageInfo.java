/*
 * Builds a twelve-row memory and storage summary: RAM from /proc/meminfo, internal and SD capacity
 * from StorageHelper, and SD card manufacturer, model and date from MMC device entries in sysfs.
 * getItems reads everything synchronously on each call and returns a new list of name/value maps.
 * Three "header" rows in that list carry a section title as their value. Values that cannot be
 * read fall back to an empty string, the localized unknown text, or a not-available or permission
 * message.
 */
package com.gn.codebase.myphone.hardware;

import android.content.Context;
import android.text.TextUtils;

import com.gn.codebase.myphone.R;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.storage.StorageHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public class StorageInfo extends SpecProvider {

    /**
     * Integer.decode accepts decimal, "0x"-prefixed hex and leading-zero octal, so a manfid such
     * as "0x000002" becomes 2 and selects that case. Any id without a case returns the caller's
     * unknown text.
     */
    private String mapManufacturer(String manufacturerId, String unknown)
    {
        switch( Integer.decode(manufacturerId) )
        {
            case 0: return "Panasonic Corporation";
            case 1: return "Toshiba Corporation";
            case 2: return "Sandisk Corporation";
            case 6: return "Ritek Corporation";
            case 9: return "ATP Electronics Inc.";
            case 19: return "Kingmax Semiconductor Inc.";
            case 25: return "Dynacard Co., Ltd.";
            case 26: return "Power Quotient Intl. Co., Ltd";
            case 27: return "Samsung Electronics Co., Ltd.";
            case 29: return "ADATA Technology Co., Ltd.";
            case 39: return "Phison Electronics Corp.";
            case 40: return "Barun Electronics";
            case 81: return "STEC Inc. / SimpleTech";
            case 93: return "SwissBit AG";
            case 97: return "Netlist, Inc.";
            case 99: return "Cactus Technologies";
            case 116: return "Jiaelec Corp.";
            case 130: return "Jiang Tay Technical Co., Ltd.";
            case 131: return "Netcom Technology (HK) Ltd.";
            case 132: return "Strontium Technologies Pte Ltd";
            default:  return unknown;
        }
    }

    /**
     * Returns {manufacturer, name, date}, each holding the unknown text until a value is read. An
     * MMC entry is read only if it has exactly one file named "type" in any case and that file's
     * first line is "sd"; entries of other types are skipped.
     */
    private String[] readSdCardInfo(String unknown) {
        String[] sdInfo = {unknown, unknown, unknown};
        File[] folders = (new File("/sys/bus/mmc/devices")).listFiles();
        // listFiles yields null when the directory is absent or unreadable, which leaves all three
        // fields unknown.
        if( folders != null && folders.length > 0) {
            for ( File folder : folders ) {
                File[] typeFiles = folder.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if (name.equalsIgnoreCase("type")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                if ( typeFiles == null || typeFiles.length != 1)
                    continue;

                // If several SD entries match, later ones overwrite earlier values. An I/O failure
                // on one entry is printed and the loop moves on, keeping whatever that entry had
                // already filled in.
                try {
                    RandomAccessFile typeRa = new RandomAccessFile( typeFiles[0], "r");
                    String type = typeRa.readLine();
                    typeRa.close();
                    if( TextUtils.isEmpty( type ) || !type.equalsIgnoreCase("sd") )
                        continue;

                    // Each attribute file is optional; a missing file or an empty first line
                    // leaves that slot unchanged.
                    File manfidFile = new File( folder, "manfid" );
                    if ( manfidFile.exists()) {
                        RandomAccessFile manRa = new RandomAccessFile( manfidFile, "r" );
                        String manStr = manRa.readLine();
                        manRa.close();
                        if( !TextUtils.isEmpty( manStr ) ) sdInfo[0] = mapManufacturer(manStr, unknown);
                    }

                    File nameFile = new File(folder, "name");
                    if (nameFile.exists()) {
                        RandomAccessFile nameRa = new RandomAccessFile(nameFile, "r");
                        String nameStr = nameRa.readLine();
                        nameRa.close();
                        if( !TextUtils.isEmpty( nameStr ) ) sdInfo[1] = nameStr;
                    }

                    File dateFile = new File(folder, "date");
                    if( dateFile.exists())
                    {
                        RandomAccessFile dateRa = new RandomAccessFile( dateFile, "r" );
                        String dateStr = dateRa.readLine();
                        dateRa.close();
                        if( !TextUtils.isEmpty( dateStr ) ) sdInfo[2] = dateStr;
                    }
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sdInfo;
    }

    @Override public ArrayList<HashMap<String, String>> getItems(Context context) {
        // Stat index 0 is shown as total and index 2 as available. A positive value is formatted;
        // otherwise a message is chosen further down.
        long internalTotal = StorageHelper.getInstance(context).getInternalStat(0);
        long internalFree = StorageHelper.getInstance(context).getInternalStat(2);
        long sdTotal = StorageHelper.getInstance(context).getSdStat(0);
        long sdFree = StorageHelper.getInstance(context).getSdStat(2);
        String ramTotal = "";
        String ramFree = "";
        // A missing line or parse failure ends this block and leaves any RAM value not yet set as
        // an empty string.
        try {
            // Lines are read by position: MemTotal first, then MemFree, Buffers and Cached.
            // Splitting "MemTotal:     4096000 kB" on runs of spaces puts "4096000" at index 1.
            // Times 1024L that gives 4194304000 bytes, beyond int range, which is why the multiply
            // is done in long.
            RandomAccessFile meminfo = new RandomAccessFile("/proc/meminfo", "r");
            String line0 = meminfo.readLine();
            String[] values0 = line0.split("[ ]+");

            ramTotal = FileSizeFormatter.formatBytes(Integer.parseInt(values0[1]) * 1024L);

            String line1 = meminfo.readLine();
            String line2 = meminfo.readLine();
            // Kernels from 3.14 list MemAvailable third; it is skipped, so Buffers and Cached follow.
            if (line2.startsWith("MemAvailable")) line2 = meminfo.readLine();
            String line3 = meminfo.readLine();
            meminfo.close();

            String[] values1 = line1.split("[ ]+");
            String[] values2 = line2.split("[ ]+");
            String[] values3 = line3.split("[ ]+");
            // Sums the values of MemFree, Buffers and Cached, all in kB.
            // For example, 102400 + 204800 + 307200 = 614400 kB, which is 629145600 bytes.
            int freeKb = Integer.parseInt(values1[1]) + Integer.parseInt(values2[1]) + Integer.parseInt(values3[1]);
            ramFree = FileSizeFormatter.formatBytes(freeKb * 1024L);
        } catch (Exception ignored) {
        }

        // The localized unknown text fills any SD field that is not found.
        String[] sdInfo = readSdCardInfo(context.getString(R.string.info_unknown));
        // 0: ram, 1: ramTotal, 2: ramFree, 3: internal, 4: internalTotal, 5: internalFree,
        // 6: sd, 7: sdTotal, 8: sdFree, 9: manufacturer, 10: model, 11: date
        String[] names = new String[] {
                "header",
                context.getString(R.string.usage_total),
                context.getString(R.string.usage_available),
                "header",
                context.getString(R.string.usage_total),
                context.getString(R.string.usage_available),
                "header",
                context.getString(R.string.usage_total),
                context.getString(R.string.usage_available),
                context.getString(R.string.manufacturer),
                context.getString(R.string.sd_model),
                context.getString(R.string.sd_date)
        };
        // Each free row is formatted when positive; otherwise its message depends on the total,
        // not on itself. A total of 0 gives "not available" and any other total gives the
        // permission text, so a total of -1 shows the permission message on both rows.
        String[] values = new String[] {
                context.getString(R.string.usage_system_memory_header),
                ramTotal,
                ramFree,
                context.getString(R.string.usage_main_storage_header),
                internalTotal > 0 ? FileSizeFormatter.formatBytes(internalTotal)
                        : context.getString(
                                internalTotal == 0 ? R.string.usage_not_available : R.string.need_permission),
                internalFree > 0 ? FileSizeFormatter.formatBytes(internalFree)
                        : context.getString(
                                internalTotal == 0 ? R.string.usage_not_available : R.string.need_permission),
                context.getString(R.string.usage_sd_header),
                sdTotal > 0 ? FileSizeFormatter.formatBytes(sdTotal)
                        : context.getString(
                                sdTotal == 0 ? R.string.usage_not_available : R.string.need_permission),
                sdFree > 0 ? FileSizeFormatter.formatBytes(sdFree)
                        : context.getString(
                                sdTotal == 0 ? R.string.usage_not_available : R.string.need_permission),
                sdInfo[0], sdInfo[1], sdInfo[2]
        };
        // Names and values pair by index, and a new list is built on every call.
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            HashMap<String, String> item = new HashMap<>();
            item.put("name", names[i]);
            item.put("value", values[i]);
            items.add(item);
        }
        return items;
    }
}
