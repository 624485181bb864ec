/*
 * Checks, under Robolectric, how the app wires its rules together: which styles each theme colour
 * selects, when the splash opens the main screen, what the settings switches schedule, cancel,
 * start or stop, and what billing does when the store reports no valid purchase. The tests and the
 * app share state through preference keys such as KEY_THEME, KEY_MAIN_THEME and GG, which the
 * tests set through ShellHost's prefs() and then wait on with await. The billing tests first call
 * mainWithStore, which binds the test's store and swaps in a helper holding the test's RSA public
 * key before any billing call is made.
 */
package com.gn.droidoptimizer;

import static com.gn.droidoptimizer.ShellHost.app;
import static com.gn.droidoptimizer.ShellHost.await;
import static com.gn.droidoptimizer.ShellHost.opened;
import static com.gn.droidoptimizer.ShellHost.prefs;
import static com.gn.droidoptimizer.ShellHost.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.gn.codebase.datamonitor.service.DataMonitorService;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.memorybooster.service.MemoryBoosterService;
import com.gn.codebase.trashcleaner.receiver.ReceiverTrashCleanRemind;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.activity.MainActivity;
import com.gn.droidoptimizer.activity.SettingsActivity;
import com.gn.droidoptimizer.activity.SplashCleanerMasterActivity;
import com.gn.droidoptimizer.receiver2.BillingHelper;
import com.gn.droidoptimizer.receiver2.BillingInventory;
import com.gn.droidoptimizer.receiver2.BillingResult;
import com.gn.droidoptimizer.theme.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** The rules the shell's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {
    /**
     * Milliseconds in one day, 86,400,000. The 1000L makes the product a long, and the alarm
     * intervals below are compared in multiples of it.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void eachThemeColourPicksItsOwnStylesAndApplyingStoresThem() {
        Context c = app();
        // The colours are in the same order as the rows of styles, so index i ties a colour to its
        // main, settings, normal and dialog style.
        int[] colours = {R.color.theme_trash_cleaner_primary, R.color.theme_app_manager_primary,
                R.color.theme_data_monitor_primary, R.color.theme_droid_files_primary,
                R.color.theme_my_droid_primary, R.color.theme_memory_booster_primary};
        int[][] styles = {
                {R.style.DroidOptimizerAppMainThemeCyon, R.style.DroidOptimizerAppSettingsThemeCyon, R.style.DroidOptimizerAppNormalThemeCyon, R.style.AppCompatAlertDialogStyleCyon},
                {R.style.DroidOptimizerAppMainThemeGreen, R.style.DroidOptimizerAppSettingsThemeGreen, R.style.DroidOptimizerAppNormalThemeGreen, R.style.AppCompatAlertDialogStyleGreen},
                {R.style.DroidOptimizerAppMainThemeRed, R.style.DroidOptimizerAppSettingsThemeRed, R.style.DroidOptimizerAppNormalThemeRed, R.style.AppCompatAlertDialogStyleRed},
                {R.style.DroidOptimizerAppMainThemeOrange, R.style.DroidOptimizerAppSettingsThemeOrange, R.style.DroidOptimizerAppNormalThemeOrange, R.style.AppCompatAlertDialogStyleOrange},
                {R.style.DroidOptimizerAppMainThemeGrass, R.style.DroidOptimizerAppSettingsThemeGrass, R.style.DroidOptimizerAppNormalThemeGrass, R.style.AppCompatAlertDialogStyleGrass},
                {R.style.DroidOptimizerAppMainThemeBlue, R.style.DroidOptimizerAppSettingsThemeBlue, R.style.DroidOptimizerAppNormalThemeBlue, R.style.AppCompatAlertDialogStyleBlue}};
        for (int i = 0; i < colours.length; i++) {
            // The stored colour alone picks the row. For example, theme_memory_booster_primary at
            // i = 5 must give the four Blue styles.
            prefs().putInt("KEY_THEME", ContextCompat.getColor(c, colours[i]));
            assertArrayEquals("colour " + i, styles[i], styles(c));
        }
        prefs().putInt("KEY_THEME", 0xFF123456); // no theme's colour
        // A colour that matches no theme falls back to the first row, the Cyon styles.
        assertArrayEquals(styles[0], styles(c));

        prefs().putInt("KEY_THEME", ContextCompat.getColor(c, colours[0]));
        // Applying the colour that is already stored returns false and writes nothing, so
        // KEY_MAIN_THEME keeps its default of 0.
        assertFalse(ThemeUtils.applyTheme(c, ContextCompat.getColor(c, colours[0])));
        assertEquals(0, prefs().getInt("KEY_MAIN_THEME", 0));
        // A different colour returns true and stores that theme's normal and dialog styles.
        assertTrue(ThemeUtils.applyTheme(c, ContextCompat.getColor(c, colours[5])));
        assertEquals(R.style.DroidOptimizerAppNormalThemeBlue, prefs().getInt("KEY_MAIN_THEME", 0));
        assertEquals(R.style.AppCompatAlertDialogStyleBlue, prefs().getInt("KEY_DIALOG_THEME", 0));
    }

    /**
     * Reads the four styles in the column order of the styles table, so a whole row can be
     * compared in one assertion.
     */
    private static int[] styles(Context c) {
        return new int[]{ThemeUtils.getMainThemeStyle(c), ThemeUtils.getSettingsThemeStyle(c),
                ThemeUtils.getNormalThemeStyle(c), ThemeUtils.getDialogThemeStyle(c)};
    }

    @Test
    public void splashOpensMainOnlyOnceBothTheAnimationAndTheAppScanSignalled() {
        // the app scan signals first: the splash waits for its animation, which plays as the looper runs
        ActivityController<SplashCleanerMasterActivity> splash = Robolectric.buildActivity(SplashCleanerMasterActivity.class).create();
        // The scan signal arrives while the splash has only been created, before its animation has
        // run.
        appScanDone();
        // Nothing has been opened yet, because the animation has not ended.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Running the main looper plays the animation to its end, and since the scan has already
        // signalled, the main screen opens.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), opened(splash.get()));
        // Takes the first splash through to destroy before a second one is built to test the
        // opposite order.
        splash.start().resume().pause().stop().destroy();

        // the animation ends first: the splash waits for the app scan
        splash = Robolectric.buildActivity(SplashCleanerMasterActivity.class).setup();
        // setup has already run the looper, so the animation is over, but nothing opens until the
        // scan signals.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        appScanDone();
        assertEquals(MainActivity.class.getName(), opened(splash.get()));
    }

    private static void appScanDone() {
        // The broadcast is sent synchronously, so the splash's receiver has run before the next
        // assertion.
        LocalBroadcastManager.getInstance(app()).sendBroadcastSync(new Intent("com.gn.apk.appupdate"));
    }

    @Test
    public void settingsSwitchesScheduleAndCancelRemindersAndStartAndStopTheDataMonitor() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        // Robolectric's alarm shadow records every scheduled alarm, and alarm() searches that
        // record.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        String clean = "ALARM_TYPE_CLEAN_REMIND", storage = "ALARM_TYPE_STORAGE_REMIND";

        // every switch starts on; a click turns it off, the next one on again
        click(fragment, R.string.pref_key_high_memory_remind);
        // The first click turned the switch off. With a null type, the alarm is matched by its
        // target class alone.
        assertNull(alarm(alarms, MemoryBoosterService.class, null));
        click(fragment, R.string.pref_key_high_memory_remind);
        assertNotNull(alarm(alarms, MemoryBoosterService.class, null));
        click(fragment, R.string.pref_key_high_memory_remind);
        assertNull(alarm(alarms, MemoryBoosterService.class, null));

        click(fragment, R.string.pref_key_trash_clean_remind);
        assertNull(alarm(alarms, ReceiverTrashCleanRemind.class, clean));
        click(fragment, R.string.pref_key_trash_clean_remind);
        // Turning the clean reminder back on schedules it at the default interval of 3 * DAY,
        // which is 259,200,000 ms.
        assertEquals(3 * DAY, alarm(alarms, ReceiverTrashCleanRemind.class, clean).interval);
        // The clean interval is a list preference whose entry "2" must map to a seven-day
        // interval.
        ListPreference time = (ListPreference) fragment.findPreference(app().getString(R.string.pref_key_trash_clean_time_value));
        if (time.callChangeListener("2")) // what the list dialog does with the picked entry
            time.setValue("2");
        // Picking "2" reschedules the clean alarm at 7 * DAY.
        assertEquals(7 * DAY, alarm(alarms, ReceiverTrashCleanRemind.class, clean).interval);

        click(fragment, R.string.pref_key_insufficient_storage_remind);
        // The storage reminder targets the same receiver as the clean reminder; only
        // EXTRA_ALARM_TYPE tells the two apart.
        assertNull(alarm(alarms, ReceiverTrashCleanRemind.class, storage));
        click(fragment, R.string.pref_key_insufficient_storage_remind);
        assertEquals(DAY, alarm(alarms, ReceiverTrashCleanRemind.class, storage).interval);
        // Turning the storage reminder on must leave the clean alarm's seven-day interval
        // untouched, so the two alarms are scheduled independently.
        assertEquals(7 * DAY, alarm(alarms, ReceiverTrashCleanRemind.class, clean).interval);

        click(fragment, R.string.pref_data_monitor_enabled);
        // Turning the data monitor off shows up as a stop request in the shadow's queue of stopped
        // services, and turning it back on shows up as a start.
        assertEquals(DataMonitorService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        click(fragment, R.string.pref_data_monitor_enabled);
        assertEquals(DataMonitorService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        click(fragment, R.string.pref_key_auto_hibernate); // off by default: turning it on starts the service
        assertEquals(HibernateService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle(); // and asks for the first permission it lacks
        // The dialog's title is read through the platform's alertTitle view.
        assertEquals(app().getString(R.string.permission_required),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        // With the switch on, starting the main screen starts HibernateService again.
        // getNextStartedService takes each entry off the queue, so this check sees only the new
        // start.
        startMain();
        assertEquals(HibernateService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Looks the preference up by its key string and clicks it as a user would, so its change
     * listener runs.
     */
    private static void click(PreferenceFragmentCompat fragment, int key) {
        fragment.findPreference(app().getString(key)).performClick();
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets the given class and, when type
     * is not null, carries that EXTRA_ALARM_TYPE; it returns null if none matches. For example,
     * type "ALARM_TYPE_STORAGE_REMIND" skips the clean alarm even though both target
     * ReceiverTrashCleanRemind.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, Class<?> target, String type) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(target.getName())
                    && (type == null || type.equals(intent.getStringExtra("EXTRA_ALARM_TYPE"))))
                return alarm;
        }
        return null;
    }

    @Test
    public void billingStandInAnswersUnpaidAndRefusesThePurchase() throws Exception {
        // The store holds no purchases, and the helper gets a freshly generated key pair.
        final MainActivity main = mainWithStore(new IInAppBillingService.Stub(), KeyPairGenerator.getInstance("RSA").generateKeyPair());
        prefs().putBoolean("GG", false); // as if premium had been seen before
        main.onAction(); // "purchases updated": the inventory is asked again
        // Returns once the app has written GG back to true after re-reading the empty inventory.
        await(() -> prefs().getBoolean("GG", false));
        // With GG true, the no-ads item is shown in the side menu.
        assertEquals(View.VISIBLE, main.findViewById(R.id.side_menu_no_ads).getVisibility());

        shadowOf(main).getNextStartedActivityForResult(); // the dashboard's storage permission request
        // Choosing no ads asks the store for a buy intent. This store refuses with code 3, so no
        // purchase screen is started and GG stays true.
        main.onSideMenuItemSelected(R.id.side_menu_no_ads);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(prefs().getBoolean("GG", false));
    }

    @Test
    public void anOwnedPurchaseWhosePayloadFailsTheCheckLeavesAdsOn() throws Exception {
        // The private key signs the purchase here and the public key goes into the helper, so the
        // signature verifies.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The product id is the one the app looks up, but the developerPayload is a value the app
        // did not send.
        String data = "{\"productId\":\"cleaner_master_premium\",\"developerPayload\":\"not the app's\"}";
        // The helper verifies a SHA1withRSA signature over the UTF-8 bytes of this exact JSON,
        // Base64-encoded, against its public key.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        IInAppBillingService.Stub store = new IInAppBillingService.Stub();
        store.setPurchase(data, Base64.encodeToString(signature.sign(), Base64.DEFAULT));
        final MainActivity main = mainWithStore(store, keys);

        // A one-element array lets the lambda hand the inventory back out.
        final BillingInventory[] owned = new BillingInventory[1];
        ((BillingHelper) ReflectionHelpers.getField(main, "billingHelper")).queryInventoryAsync(
                (BillingResult result, BillingInventory inventory) -> owned[0] = inventory);
        await(() -> owned[0] != null);
        // The purchase passes the signature check and reaches the inventory, so only the payload
        // check is left to turn it away.
        assertNotNull(owned[0].getPurchase("cleaner_master_premium")); // signed by the store

        // Resets GG so that the await below returns only after the app writes true again.
        prefs().putBoolean("GG", false);
        main.onAction();
        await(() -> prefs().getBoolean("GG", false));
        // The no-ads item is still shown, so the owned purchase did not count as premium.
        assertEquals(View.VISIBLE, main.findViewById(R.id.side_menu_no_ads).getVisibility());
    }

    /**
     * The main screen with the billing stand-in bound as the Play Store's service. The app's own
     * public key is hidden and not read here, so its billing helper is made with the test's key.
     */
    private static MainActivity mainWithStore(IInAppBillingService.Stub store, KeyPair keys) {
        // The intent the helper binds with; the shadow answers it with the given store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        MainActivity main = startMain().get();
        // The helper verifies purchase signatures with this Base64 public key, which belongs to
        // the same pair the tests sign with.
        BillingHelper helper = new BillingHelper(main, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        // Replaces the field the activity's own billing code reads, so onAction and the side menu
        // both go through this helper.
        ReflectionHelpers.setField(main, "billingHelper", helper);
        final BillingResult[] setup = new BillingResult[1];
        helper.startSetup(result -> setup[0] = result);
        // Runs the queued main-thread work so that the bind and the setup callback have happened;
        // without this, setup[0] could still be null.
        shadowOf(Looper.getMainLooper()).idle();
        // Setup succeeds because the store reports billing as supported.
        assertTrue(setup[0].isSuccess());
        return main;
    }
}
