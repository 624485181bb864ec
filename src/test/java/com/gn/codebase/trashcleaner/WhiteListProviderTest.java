/*
 * Exercises the trash-cleaner white-list content provider and the reminder alarms under
 * Robolectric. The provider tests insert rows through TrashTestHost, then count, query and delete
 * them through the application's ContentResolver. They check that a row URI targets one row and
 * that a misdirected request throws IllegalArgumentException. The reminder tests drive
 * ReminderScheduler, read the alarms back from the shadow AlarmManager and tell them apart by an
 * intent extra. They then fire the alarms and check which notifications get posted, with StatFs
 * figures faked for the storage check.
 */
package com.gn.codebase.trashcleaner;

import static com.gn.codebase.trashcleaner.TrashTestHost.whiteList;
import static com.gn.codebase.trashcleaner.TrashTestHost.whiteListUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.StorageHelper;
import com.gn.codebase.trashcleaner.scan.ReminderScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhiteListProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Counts the rows matching a URI and selection, then closes the cursor; a null selection
     * counts the whole table.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void providerQueriesInsertsAndDeletesWhiteListRows() {
        Uri first = whiteList("Foo", "com.foo", 0);
        Uri second = whiteList("crash.log", "/sdcard/crash.log", 3);
        // Ids are handed out consecutively, so the second insert's id is one more than the
        // first's.
        assertEquals(ContentUris.parseId(first) + 1, ContentUris.parseId(second));
        assertEquals(2, count(whiteListUri(), null));
        // The selection is a where clause with a bound argument, so only the com.foo row matches.
        assertEquals(1, count(whiteListUri(), "package=?", "com.foo"));

        // a row URI deletes that row only, and a selection on the table deletes what it matches
        assertEquals(1, resolver.delete(first, null, null));
        // Deleting the same row URI a second time returns 0 because the row is already gone.
        assertEquals(0, resolver.delete(first, null, null));
        assertEquals(1, count(whiteListUri(), null));
        assertEquals(1, resolver.delete(whiteListUri(), "package=?", new String[]{"/sdcard/crash.log"}));
        assertEquals(0, count(whiteListUri(), null));

        try {
            // Inserts are accepted only on the table URI; a row URI is rejected with
            // IllegalArgumentException.
            resolver.insert(second, new ContentValues());
            fail("insert into a row URI");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The authority is the provider's own but the path matches neither the table nor a
            // row, so the query throws.
            resolver.query(Uri.parse("content://com.gn.trashcleaner.cm.provider/other"), null, null, null, null);
            fail("query of an unknown path");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void rowUriQueryReturnsThatRowOnly() {
        Uri first = whiteList("Foo", "com.foo", 0);
        whiteList("Bar", "com.bar", 0);
        // With a projection of just package, column 0 of the single row holds that row's package.
        Cursor c = resolver.query(first, new String[]{"package"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("com.foo", c.getString(0));
        c.close();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private String alarmType(ScheduledAlarm alarm) {
        // Both reminders are broadcasts, so the intent saved in the PendingIntent's shadow is
        // opened and its EXTRA_ALARM_TYPE string tells the clean reminder from the storage one.
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("EXTRA_ALARM_TYPE");
    }

    @Test
    public void remindersAreScheduledAndCancelledApart() {
        // With the clean-time preference set to "2", the test expects the clean reminder to repeat
        // every 7 days (7 × 86,400,000 = 604,800,000 ms) and the storage reminder once a day.
        AppSettings.store.getPreferences().putString(app.getString(R.string.pref_key_trash_clean_time_value), "2");
        ReminderScheduler scheduler = new ReminderScheduler(app);
        scheduler.scheduleCleanReminder();
        scheduler.scheduleStorageReminder();

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // One call each to scheduleCleanReminder and scheduleStorageReminder must give exactly two
        // alarms, both of them elapsed-realtime broadcasts.
        assertEquals(2, scheduled.size());
        for (ScheduledAlarm alarm : scheduled) {
            assertTrue(shadowOf(alarm.operation).isBroadcast());
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
            assertEquals("ALARM_TYPE_CLEAN_REMIND".equals(alarmType(alarm)) ? 7 * 86400000L : 86400000L, alarm.interval);
        }

        scheduler.cancelCleanReminder();
        // Cancelling the clean reminder leaves only the storage alarm, which shows each cancel
        // removes just its own alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("ALARM_TYPE_STORAGE_REMIND", alarmType(alarms().getScheduledAlarms().get(0)));
        scheduler.cancelStorageReminder();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // "1" (and unset) is every 3 days, anything else every 14
        for (String value : new String[]{"3", "1"}) {
            AppSettings.store.getPreferences().putString(app.getString(R.string.pref_key_trash_clean_time_value), value);
            // resetReminders reschedules from the current preference. For "3" the next alarm
            // repeats every 14 × 86,400,000 = 1,209,600,000 ms, and for "1" every 3 × 86,400,000 =
            // 259,200,000 ms.
            scheduler.resetReminders();
            assertEquals((value.equals("1") ? 3 : 14) * 86400000L, alarms().getNextScheduledAlarm().interval);
        }
    }

    @Test
    public void firedRemindersPostTheirNotifications() {
        // Read permission and a mounted state are set up front, so the storage check below depends
        // only on the StatFs figures registered later.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String root = StorageHelper.getInstance(app).getInternalPath();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ReminderScheduler scheduler = new ReminderScheduler(app);

        scheduler.scheduleCleanReminder();
        // Firing an alarm only delivers its broadcast. Idling the main looper lets the receiver
        // run and post its notification before the test looks it up by id.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification clean = shadowOf(notifications).getNotification(1001);
        assertEquals(app.getString(R.string.trash_clean_remind_title), shadowOf(clean).getContentTitle().toString());

        // 5 of 100 blocks free is not under 5%; 4 of 100 is
        ShadowStatFs.registerStats(root, 100, 5, 5);
        scheduler.scheduleStorageReminder();
        // Once the clean alarm is cancelled, only the storage alarm is left, so each
        // peekNextScheduledAlarm below fires the storage check alone.
        scheduler.cancelCleanReminder();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(1004));
        // The storage alarm stays scheduled after it fires, so the same alarm is fired again after
        // the free and available blocks drop to 4 of 100, and this time the notification is
        // posted.
        ShadowStatFs.registerStats(root, 100, 4, 4);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(1004));
    }
}
