/*
 * Pins how FileSizeFormatter and TimeFormatUtils render sizes, frequencies, durations and install
 * times. The default locale and time zone are set to US and UTC before each test and restored
 * afterwards. This keeps the decimal point and the clock the same on every machine, and stops the
 * JVM-wide defaults leaking into other tests.
 */
package com.gn.codebase.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TimeZone;

// Storage rules need no app start: a plain Application hosts them.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormatRulesTest {
    private Locale locale;
    private TimeZone timeZone;

    @Before
    public void setUp() {
        // The current defaults are kept so that tearDown can restore them.
        locale = Locale.getDefault();
        timeZone = TimeZone.getDefault();
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void sizesStepBy1024AtTheUnitBoundaries() {
        assertEquals("0", FileSizeFormatter.formatBytes(0));
        assertEquals("1023 B", FileSizeFormatter.formatBytes(1023));
        assertEquals("1 KB", FileSizeFormatter.formatBytes(1024));
        // 1126 / 1024 = 1.0996, rounded to one decimal as 1.1; a whole result drops the decimal,
        // so 1024 shows as "1 KB".
        assertEquals("1.1 KB", FileSizeFormatter.formatBytes(1126));
        assertEquals("1 MB", FileSizeFormatter.formatBytes(1048576));
        assertEquals("1 GB", FileSizeFormatter.formatBytes(1073741824L));

        // formatBytesInt drops the half at KB (1536 is 1.5 KB but shows as 1 KB), yet keeps one
        // decimal at GB, where 1610612736 is 1.5 × 2^30.
        assertEquals("1 KB", FileSizeFormatter.formatBytesInt(1536));
        assertEquals("1.5 GB", FileSizeFormatter.formatBytesInt(1610612736L));
        assertEquals("1.5KB", FileSizeFormatter.formatBytesOptionalUnit(1536, true));
        // The flag only decides whether the unit is appended, and no space goes before it.
        assertEquals("1.5", FileSizeFormatter.formatBytesOptionalUnit(1536, false));
        assertEquals("KB", FileSizeFormatter.getSizeUnit(1536));
        assertEquals("B", FileSizeFormatter.getSizeUnit(0));
        assertEquals("0 B", FileSizeFormatter.formatBytesTwoDecimals(0));

        // 1536000 / 1048576 = 1.4648, returned as two decimals with the unit kept separate.
        FileSizeFormatter.SizeParts parts = FileSizeFormatter.splitSize(1536000);
        assertEquals("1.46", parts.value);
        assertEquals("MB", parts.unit);

        // Frequencies are given in KHz: 1500 is 1.5 MHz, 2400000 is 2.4 GHz, and 1000000000 gives
        // an empty string.
        assertEquals("999 KHz", FileSizeFormatter.formatFrequency(999));
        assertEquals("1.5 MHz", FileSizeFormatter.formatFrequency(1500));
        assertEquals("2.4 GHz", FileSizeFormatter.formatFrequency(2400000));
        assertEquals("", FileSizeFormatter.formatFrequency(1000000000));
    }

    @Test
    public void durationsSplitIntoHoursMinutesSecondsWithStrictBounds() {
        Context context = RuntimeEnvironment.getApplication();
        // 3725 s is 1 h, 2 min and 5 s.
        assertEquals("1 h 2 min 5 s", TimeFormatUtils.formatDuration(context, 3725));
        // Hours appear only above 3600 s and minutes only above 60 s, so exactly one hour reads as
        // 60 minutes and exactly one minute as 60 seconds.
        assertEquals("60 min 0 s", TimeFormatUtils.formatDuration(context, 3600));
        assertEquals("1 min 1 s", TimeFormatUtils.formatDuration(context, 61));
        assertEquals("60 s", TimeFormatUtils.formatDuration(context, 60));
        assertEquals("0 s", TimeFormatUtils.formatDuration(context, 0));

        // The millisecond count is one day, three hours and four minutes after the epoch,
        // formatted in the UTC zone set in setUp.
        assertEquals("1970-01-02 03:04", TimeFormatUtils.formatInstallTime(context,
                ((24 + 3) * 60 + 4) * 60 * 1000L));
    }
}
