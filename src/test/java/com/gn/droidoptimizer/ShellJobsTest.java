/*
 * Drives the shell's features the way a user reaches them: the launcher, the dashboard, the side
 * menu, the theme picker, settings, shortcuts and ads. Each test builds activities with
 * Robolectric, acts on views or preferences and idles the main looper. It then checks the activity
 * started next through ShellHost.opened, which also asserts that the manifest declares it. State
 * is carried through preferences in AppSettings, such as the KEY_START_TIMES counter and the "GG"
 * ads flag, and services the app started are run by hand.
 */
package com.gn.droidoptimizer;

import static com.gn.droidoptimizer.ShellHost.app;
import static com.gn.droidoptimizer.ShellHost.await;
import static com.gn.droidoptimizer.ShellHost.click;
import static com.gn.droidoptimizer.ShellHost.find;
import static com.gn.droidoptimizer.ShellHost.opened;
import static com.gn.droidoptimizer.ShellHost.prefs;
import static com.gn.droidoptimizer.ShellHost.runStartedServices;
import static com.gn.droidoptimizer.ShellHost.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gn.clean.codebase.view.Gauge;
import com.gn.codebase.appmanager.activity.AppUninstallActivity;
import com.gn.codebase.appmanager.activity.ContainerActivity;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.storage.StorageHelper;
import com.gn.codebase.trashcleaner.activity.TrashDetailActivity;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.activity.AdWareActivity;
import com.gn.droidoptimizer.activity.HibernateActivity;
import com.gn.droidoptimizer.activity.MainActivity;
import com.gn.droidoptimizer.activity.PrivacyActivity;
import com.gn.droidoptimizer.activity.SettingsActivity;
import com.gn.droidoptimizer.activity.SettingsShortcutActivity;
import com.gn.droidoptimizer.activity.SplashCleanerMasterActivity;
import com.gn.droidoptimizer.activity.tool.AboutMyPhoneActivity;
import com.gn.droidoptimizer.activity.tool.DataMonitorActivity;
import com.gn.droidoptimizer.activity.tool.DroidFilesActivity;
import com.gn.droidoptimizer.view.colorpicker.ColorPickerDialog;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The shell's jobs, each started the way a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    @Test
    public void launcherShowsSplashThenMainOnceAppScanAndAnimationEnd() throws Exception {
        // The package's launch intent must point at the splash screen, so a user tapping the icon
        // gets the splash first.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SplashCleanerMasterActivity.class.getName(), launch.getComponent().getClassName());
        final Activity splash = Robolectric.buildActivity(SplashCleanerMasterActivity.class, launch).setup().get();
        // Setting up the splash once must bump KEY_START_TIMES from its default of 0 to 1.
        assertEquals(1, prefs().getInt("KEY_START_TIMES", 0));
        assertEquals(app().getString(R.string.app_name_cleaner_master),
                ((TextView) splash.findViewById(R.id.splash_title)).getText().toString());

        runStartedServices(); // the app scan, which signals "com.gn.apk.appupdate" when done
        // await moves the looper clock forward 100 ms each round, so timed steps on the splash can
        // finish once the scan service has run.
        await(() -> splash.isFinishing());
        assertEquals(MainActivity.class.getName(), opened(splash));
    }

    @Test
    public void dashboardAsksForStorageThenShowsGaugesTemperatureAndTools() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = new File(StorageHelper.getInstance(app()).getInternalPath());
        // Registers 1,000,000 blocks with 250,000 free and 250,000 available, so 750,000 are in
        // use. The gauge subtitle is expected as used/total, each count multiplied by
        // ShadowStatFs.BLOCK_SIZE and formatted.
        ShadowStatFs.registerStats(storage, 1000000, 250000, 250000);
        MainActivity main = startMain().get();

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // On start the dashboard asks for READ_EXTERNAL_STORAGE and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // new int[1] holds a single 0, the value of PackageManager.PERMISSION_GRANTED, which
        // matches the grant just made.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
        shadowOf(Looper.getMainLooper()).idle();

        Gauge storageGauge = main.findViewById(R.id.gauge_right); // no SD card: internal storage on the right
        long block = ShadowStatFs.BLOCK_SIZE;
        assertEquals(FileSizeFormatter.formatBytesInt(750000 * block) + "/" + FileSizeFormatter.formatBytesInt(1000000 * block),
                storageGauge.getSubTitle());
        assertEquals(View.GONE, main.findViewById(R.id.gauge_left).getVisibility());
        final Gauge memoryGauge = main.findViewById(R.id.gauge_middle);
        await(() -> memoryGauge.getSubTitle() != null); // from the memory reporter's broadcast

        TextView temperature = main.findViewById(R.id.cpu_temperature);
        assertTrue(temperature.getText().toString().endsWith("℃"));
        // A click on the temperature toggles its unit from Celsius to Fahrenheit.
        temperature.performClick();
        assertTrue(temperature.getText().toString().endsWith("℉"));
        assertEquals(app().getString(R.string.no_trash_is_cleaned),
                ((TextView) main.findViewById(R.id.cleaned_storage)).getText().toString());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.menu_rate).isVisible()); // first starts

        click(main, R.id.middle);
        assertEquals(TrashDetailActivity.class.getName(), opened(main));
        // The right-hand tile carries android.support.v4.R.id.right, an id from the support
        // library's R class rather than the app's own.
        click(main, android.support.v4.R.id.right);
        assertEquals(HibernateActivity.class.getName(), opened(main));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sideMenuItemsOpenTheirScreensAndNavigationMovesBetweenPages() {
        MainActivity main = startMain().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Main opens on page 1. The toolbar's navigation button, found as the first ImageButton in
        // the toolbar's tree, moves the pager to page 0.
        assertEquals(1, pager.getCurrentItem());
        find(main.findViewById(R.id.toolbar), ImageButton.class).performClick(); // navigation icon
        assertEquals(0, pager.getCurrentItem());

        // items and screens are parallel arrays: menu item i must open screens[i].
        int[] items = {R.id.menu_app_backup, R.id.menu_apk_install, R.id.menu_app_move, R.id.menu_app_uninstall,
                R.id.menu_adware, R.id.menu_privacy, R.id.menu_file_manager, R.id.menu_data_monitor,
                R.id.menu_about_my_droid};
        Class<?>[] screens = {ContainerActivity.class, ContainerActivity.class, ContainerActivity.class,
                AppUninstallActivity.class, AdWareActivity.class, PrivacyActivity.class, DroidFilesActivity.class,
                DataMonitorActivity.class, AboutMyPhoneActivity.class};
        for (int i = 0; i < items.length; i++) {
            click(main, items[i]);
            // peek leaves the intent queued, so opened can still consume it.
            Intent next = shadowOf(main).peekNextStartedActivity();
            // The first three items all open ContainerActivity and differ only in
            // EXTRA_KEY_FRAGMENT, which equals their index 0, 1 or 2. The others carry no such
            // extra, so the default -1 comes back.
            assertEquals(i < 3 ? i : -1, next.getIntExtra("EXTRA_KEY_FRAGMENT", -1));
            assertEquals(screens[i].getName(), opened(main));
            // Building each target activity from the very intent it was sent checks that it can
            // start with what it was given.
            Robolectric.buildActivity((Class<? extends Activity>) screens[i], next).setup(); // the screen opens
        }
        click(main, R.id.side_menu_settings);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings is started for a result with request code 1, which the language test later
        // answers through receiveResult.
        assertEquals(1, settings.requestCode);

        // Back from page 0 returns to page 1 without finishing. A second back on page 1 finishes
        // main.
        main.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void themePickerRestartsTheAppInTheChosenColour() {
        MainActivity main = startMain().get();
        click(main, R.id.side_menu_theme);
        // The picker is a framework dialog fragment, found by its tag on getFragmentManager rather
        // than on the support manager.
        ColorPickerDialog picker = (ColorPickerDialog) main.getFragmentManager().findFragmentByTag("colorpickerdialog");
        GridLayout swatches = find(picker.getDialog().getWindow().getDecorView(), GridLayout.class);
        assertEquals(6, swatches.getChildCount());
        assertEquals(3, swatches.getColumnCount());

        swatches.getChildAt(2).performClick(); // the data monitor's red
        // Picking a swatch finishes main and starts the splash, so a fresh MainActivity is built
        // to check the theme it now applies.
        assertTrue(main.isFinishing());
        assertEquals(SplashCleanerMasterActivity.class.getName(), opened(main));
        MainActivity restarted = startMain().get();
        TypedValue primary = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // colorPrimary resolved from the new activity's theme must equal the colour resource of
        // the chosen swatch.
        assertEquals(app().getResources().getColor(R.color.theme_data_monitor_primary), primary.data);
    }

    @Test
    public void settingsOpenShortcutsAndAboutAndALanguageChangeRestartsTheApp() {
        MainActivity main = startMain().get();
        click(main, R.id.side_menu_settings);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The intent from startActivityForResult is reused to build SettingsActivity, so the same
        // request can be answered back to main later.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(settings.getString(R.string.side_menu_settings), settings.getSupportActionBar().getTitle().toString());

        fragment.findPreference(settings.getString(R.string.pref_key_shortcut)).performClick();
        assertEquals(SettingsShortcutActivity.class.getName(), opened(settings));
        fragment.findPreference(settings.getString(R.string.pref_key_about)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The about preference shows its dialog as a fragment under the preference library's
        // dialog tag.
        DialogFragment about = (DialogFragment) fragment.getFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        assertTrue(about.getDialog().isShowing());
        about.dismiss();

        ListPreference language = (ListPreference) fragment.findPreference(settings.getString(R.string.pref_key_language));
        assertArrayEquals(new CharSequence[]{"default", "en"}, language.getEntryValues()); // the strings that ship
        if (language.callChangeListener("en")) // what the language dialog does with the picked entry
            language.setValue("en");
        // After the change is accepted, the settings screen is expected to set RESULT_OK and
        // finish.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());

        // Handing RESULT_OK back for the original request makes main finish and start the splash
        // again, and that splash must run with the English locale.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        Activity splash = Robolectric.buildActivity(SplashCleanerMasterActivity.class, restart).setup().get();
        assertEquals(new Locale("en"), splash.getResources().getConfiguration().locale);
    }

    @Test
    public void checkingAShortcutAsksTheLauncherToInstallIt() {
        SettingsShortcutActivity activity = Robolectric.buildActivity(SettingsShortcutActivity.class).setup().get();
        assertEquals(activity.getString(R.string.settings_title_shortcut), activity.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        int[] keys = {R.string.pref_key_memory_boost_shortcut, R.string.pref_key_trash_clean_shortcut,
                R.string.pref_key_app_manager_shortcut, R.string.pref_key_data_monitor_shortcut,
                R.string.pref_key_file_manager_shortcut, R.string.pref_key_about_droid_shortcut};
        // Clicking each unchecked box checks it, and each check must send one INSTALL_SHORTCUT
        // broadcast. Six keys therefore give six broadcasts, and the first one names the memory
        // booster.
        for (int key : keys)
            ((CheckBoxPreference) fragment.findPreference(activity.getString(key))).performClick();

        List<Intent> installs = new ArrayList<>();
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents())
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction()))
                installs.add(broadcast);
        assertEquals(keys.length, installs.size());
        assertEquals(app().getString(R.string.app_name_memory_booster), installs.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        for (Intent install : installs) {
            Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // Each shortcut target must carry the boolean extra "shortcut" set to true.
            assertTrue(target.getBooleanExtra("shortcut", false));
            // the launcher starts the shortcut's intent from outside the app
            assertTrue(target.toString(), app().getPackageManager().resolveActivity(target, 0).activityInfo.exported);
        }

        // Unchecking cannot remove a shortcut from Android 6 on; the user is told so.
        ((CheckBoxPreference) fragment.findPreference(activity.getString(keys[0]))).performClick();
        // A second click on the first box unchecks it. Only the text of the latest toast is
        // checked.
        assertEquals(app().getString(R.string.shortcut_not_removed_in_M), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAdsWithoutBillingSetUpLeavesAdsOn() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // No bound service connections means no billing connection was ever made.
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty()); // no billing key: setup skipped
        shadowOf(main).getNextStartedActivityForResult(); // the dashboard's storage permission request

        click(main, R.id.side_menu_no_ads);
        // Without billing, the no-ads click starts nothing for a result. GG stays true, read with
        // a default of true, and the menu item stays visible.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(prefs().getBoolean("GG", true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.side_menu_no_ads).getVisibility());
        // The controller is taken through pause, stop and destroy, so teardown runs with billing
        // never set up.
        controller.pause().stop().destroy();
    }

    @Test
    public void bannerJoinsTheToolbarParentWhileAdsAreOn() {
        MainActivity main = startMain().get();
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.toolbar).getParent();
        // While ads are on, the last child of the toolbar's parent must be an AdView.
        assertTrue(bar.getChildAt(bar.getChildCount() - 1) instanceof AdView);
        assertFalse(main.isFinishing());

        // With GG set to false before a new main is built, no AdView may appear under main_content
        // and the no-ads item is hidden.
        prefs().putBoolean("GG", false); // premium
        MainActivity premium = startMain().get();
        assertNull(find(premium.findViewById(R.id.main_content), AdView.class));
        assertEquals(View.GONE, premium.findViewById(R.id.side_menu_no_ads).getVisibility());
    }
}
