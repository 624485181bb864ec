/*
 * Turns byte counts into short display strings with binary units B, KB, MB and GB, switching at
 * 1024, 1024² and 1024³, and turns kilohertz values into KHz, MHz or GHz in steps of 1000. The
 * methods differ only in truncation or rounding, spacing, and how zero is shown, and each one is a
 * stateless static call. splitSize returns the number and unit separately in a SizeParts holder,
 * and getSizeUnit returns only the unit that the formatters choose for the same size.
 */
package com.gn.codebase.storage;

import java.text.DecimalFormat;

public class FileSizeFormatter {

    /**
     * Truncates instead of rounding below the GB band, so 1536 bytes is 1.5 KB, cast to int, which
     * gives "1 KB". Only the GB band keeps one decimal. Zero gives "0" with no unit, and a
     * negative count goes to the first branch as plain bytes, such as "-5 B".
     */
    public static String formatBytesInt(long sizeInBytes) {
        if (sizeInBytes < 1024) {
            return sizeInBytes == 0 ? "0" : sizeInBytes + " B";
        } else if (sizeInBytes > 1023 && sizeInBytes < 1048576) {
            return (int) (sizeInBytes / 1024.0f) + " KB";
        } else if (sizeInBytes > 1048575 && sizeInBytes < 1073741824) {
            return (int) (sizeInBytes / 1048576.0f) + " MB";
        } else if (sizeInBytes > 1073741823) {
            DecimalFormat dec = new DecimalFormat("#.#");
            return dec.format(sizeInBytes / 1073741824.0f) + " GB";
        } else {
            return "";
        }
    }

    /**
     * Puts no space before the unit, and the unit can be left off so callers can show it
     * separately. With 2048 bytes, withUnit true gives "2KB" and false gives "2". Zero is "0"
     * either way.
     */
    public static String formatBytesOptionalUnit(long sizeInBytes, boolean withUnit) {
        String returnValue = "";
        if (sizeInBytes < 1024) {
            returnValue = sizeInBytes == 0 ? "0" : withUnit ? "" + sizeInBytes + "B" : "" + sizeInBytes;
        } else {
            DecimalFormat formatter = new DecimalFormat("#.#");
            float val = 0f;
            if (sizeInBytes > 1023 && sizeInBytes < 1048576) {
                val = sizeInBytes / 1024.0f;
                returnValue = withUnit ? formatter.format(val) + "KB" : formatter.format(val);
            } else if (sizeInBytes > 1048575 && sizeInBytes < 1073741824) {
                val = sizeInBytes / 1048576.0f;
                returnValue = withUnit ? formatter.format(val) + "MB" : formatter.format(val);
            } else if (sizeInBytes > 1073741823) {
                val = sizeInBytes / 1073741824.0f;
                returnValue = withUnit ? formatter.format(val) + "GB" : formatter.format(val);
            }
        }
        return returnValue;
    }

    /**
     * The "#.#" pattern keeps at most one decimal and drops a trailing zero, so 1536 gives "1.5
     * KB" and 2048 gives "2 KB". DecimalFormat uses the default locale, so the decimal separator
     * may be a comma.
     */
    public static String formatBytes(long sizeInBytes) {
        if (sizeInBytes < 1024) {
            return sizeInBytes == 0 ? "0" : sizeInBytes + " B";
        }

        DecimalFormat format = new DecimalFormat("#.#");
        if (sizeInBytes > 1023 && sizeInBytes < 1048576) {
            return format.format(sizeInBytes / 1024.0f) + " KB";
        } else if (sizeInBytes > 1048575 && sizeInBytes < 1073741824) {
            return format.format(sizeInBytes / 1048576.0f) + " MB";
        } else if (sizeInBytes > 1073741823) {
            return format.format(sizeInBytes / 1073741824.0f) + " GB";
        } else {
            return "";
        }
    }

    public static String getSizeUnit(long sizeInBytes) {
        String unit = "";
        if (sizeInBytes == 0) {
            unit = "B";
        } else if (sizeInBytes < 1024) {
            unit = "B";
        } else if (sizeInBytes > 1023 && sizeInBytes < 1048576) {
            unit = "KB";
        } else if (sizeInBytes > 1048575 && sizeInBytes < 1073741824) {
            unit = "MB";
        } else if (sizeInBytes > 1073741823) {
            unit = "GB";
        } else {
            unit = "";
        }
        return unit;
    }

    /**
     * Keeps two decimals, so 1300 / 1024 = 1.2695... and shows as "1.27 KB". Zero shows as "0 B"
     * here, not "0".
     */
    public static String formatBytesTwoDecimals(long sizeInBytes) {
        if (sizeInBytes < 1024) {
            return sizeInBytes + " B";
        }
        if (sizeInBytes > 1023 && sizeInBytes < 1048576) {
            return new DecimalFormat("#.##").format(sizeInBytes / 1024.0f) + " KB";
        } else if (sizeInBytes > 1048575 && sizeInBytes < 1073741824) {
            return new DecimalFormat("#.##").format(sizeInBytes / 1048576.0f) + " MB";
        } else if (sizeInBytes > 1073741823) {
            return new DecimalFormat("#.##").format(sizeInBytes / 1073741824.0f) + " GB";
        } else {
            return "";
        }
    }

    /**
     * Uses the same bands and "#.##" rounding as formatBytesTwoDecimals but returns the parts
     * separately, so 1300 gives value "1.27" and unit "KB".
     */
    public static SizeParts splitSize(long sizeInBytes) {
        if (sizeInBytes < 1024) {
            String val = Long.toString(sizeInBytes);
            return new SizeParts(val, "B");
        } else if (sizeInBytes > 1023 && sizeInBytes < 1048576) {
            String val = new DecimalFormat("#.##").format(sizeInBytes / 1024.0f);
            return new SizeParts(val, "KB");
        } else if (sizeInBytes > 1048575 && sizeInBytes < 1073741824) {
            String val = new DecimalFormat("#.##").format(sizeInBytes / 1048576.0f);
            return new SizeParts(val, "MB");
        } else if (sizeInBytes > 1073741823) {
            String val = new DecimalFormat("#.##").format(sizeInBytes / 1073741824.0f);
            return new SizeParts(val, "GB");
        } else {
            return new SizeParts("", "");
        }
    }

    /**
     * 1500 gives "1.5 MHz" and 2400000 gives "2.4 GHz". Inputs of 1000000000 or more return an
     * empty string because no larger unit is handled.
     */
    public static String formatFrequency(long frequencyInKHz) {
        if (frequencyInKHz < 1000) {
            return frequencyInKHz + " KHz";
        }
        DecimalFormat format = new DecimalFormat("#.#");
        if (frequencyInKHz >= 1000 && frequencyInKHz < 1000000) {
            return format.format(frequencyInKHz / 1000f) + " MHz";
        } else if (frequencyInKHz >= 1000000 && frequencyInKHz < 1000000000) {
            return format.format(frequencyInKHz / 1000000f) + " GHz";
        } else {
            return "";
        }
    }

    public static class SizeParts {

        public String value;
        public String unit;

        public SizeParts(String value, String unit) {
            this.value = value;
            this.unit = unit;
        }
    }
}
