/*
 * Drives the hibernation feature from its screens through to the settings screens it opens. setUp
 * installs four apps and scans them, then puts alpha, beta and gamma on the hibernation list,
 * leaving delta off it. It also fakes running services so that gamma runs a foreground service and
 * delta a plain started one, while beta is already stopped. Finally it builds HibernateService and
 * registers its binder, so the activities' binds reach that instance. The tests cover the list
 * screen and its add screen, hibernate now through the accessibility service, automatic
 * hibernation when the screen turns off, and the progress overlay and ring.
 */
package com.gn.codebase.memorybooster;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gn.clean.codebase.view.cleanprogress.DeepCleanProgressView;
import com.gn.codebase.memorybooster.activity.HibernateAutoActivity;
import com.gn.codebase.memorybooster.activity.HibernateAutoBlackActivity;
import com.gn.codebase.memorybooster.admin.ScreenLockAdmin;
import com.gn.codebase.memorybooster.hibernate.AppItem;
import com.gn.codebase.memorybooster.hibernate.AppListAdapter;
import com.gn.codebase.memorybooster.hibernate.AppListItemProvider;
import com.gn.codebase.memorybooster.hibernate2.HibernateProgressView;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.settings.AppSettings;
import com.gn.droidoptimizer.activity.HibernateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.gn.codebase.memorybooster.MemoryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6 to 8: the hibernation list, hibernate now, automatic hibernation.
 */
@RunWith(RobolectricTestRunner.class)
public class HibernationTest {
    /**
     * The instance every bind in a test reaches; one test calls its onDestroy directly.
     */
    private HibernateService service;

    @Before
    public void setUp() throws Exception {
        init();
        install("com.example.alpha", "Alpha", 0);
        install("com.example.beta", "Beta", ApplicationInfo.FLAG_STOPPED);
        install("com.example.gamma", "Gamma", 0);
        install("com.example.delta", "Delta", 0);
        runScan();
        // delta stays off the list so the add screen has a running app to offer.
        for (String p : new String[]{"alpha", "beta", "gamma"}) insert("hibernate_list", "package", "com.example." + p);
        // gamma runs a foreground service, delta a plain started one.
        ActivityManager.RunningServiceInfo fg = new ActivityManager.RunningServiceInfo();
        fg.service = new ComponentName("com.example.gamma", "S");
        fg.foreground = true;
        ActivityManager.RunningServiceInfo bg = new ActivityManager.RunningServiceInfo();
        bg.service = new ComponentName("com.example.delta", "S");
        bg.started = true;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(fg, bg));
        // The host binds the app's own service.
        service = Robolectric.buildService(HibernateService.class).create().get();
        // The binder is registered by component name, so any bind to HibernateService reaches this
        // instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), HibernateService.class), service.onBind(null));
    }

    private static void enableAccessibility() {
        // Turns accessibility on and lists the app's CacheCleanService as enabled, the state the
        // hibernate flows are expected to require.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/com.gn.clean.codebase.service.CacheCleanService");
    }

    private static void finishEachSettingsScreen() {
        // Sends the local broadcast the hibernate activities wait for after a settings screen,
        // then runs the looper for 500 ms so they react to it.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("ACTION_CLEANED_FINISHED"));
        idleFor(500);
    }

    private static HibernateActivity openList() throws Exception {
        final HibernateActivity activity = Robolectric.buildActivity(HibernateActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(android.R.id.list);
        // The list fills asynchronously. Three children means alpha, beta and gamma are all shown.
        waitFor(() -> list.getChildCount() == 3);
        return activity;
    }

    private static String label(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.list_item_primary_hibernate)).getText().toString();
    }

    @Test
    public void listExplainsOnceOpensDetailsAndRemovesSelected() throws Exception {
        HibernateActivity activity = openList();
        // The first visit shows the explanation dialog and sets its preference to false, so it
        // appears only once.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(AppSettings.store.getPreferences().getBoolean("KEY_HIBERNATION_EXPLAIN", true));
        RecyclerView list = activity.findViewById(android.R.id.list);

        // A plain tap opens the system app-details screen for that row's package; row 0 is alpha.
        list.getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.alpha", details.getDataString());

        // A long press only enters selection mode, and the following tap checks the row. Removing
        // then drops just alpha, from both the table and the adapter.
        list.getChildAt(0).performLongClick();
        idleFor(100);
        list.getChildAt(0).performClick();
        activity.findViewById(R.id.remove).performClick();
        idleFor(100);
        assertEquals(Arrays.asList("com.example.beta", "com.example.gamma"), column("hibernate_list", "package", null));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void checkedRowsFollowTheirAppWhenTheListReloads() throws Exception {
        // The controller is kept so that pause and resume can make the screen reload its list.
        ActivityController<HibernateActivity> controller = Robolectric.buildActivity(HibernateActivity.class).setup();
        HibernateActivity activity = controller.get();
        final RecyclerView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(0).performLongClick();
        idleFor(100);
        // Row 1 is Gamma, so after the long press on Alpha, only Gamma is checked.
        list.getChildAt(1).performClick();
        // Delta joins the list meanwhile and sorts before the checked Gamma.
        insert("hibernate_list", "package", "com.example.delta");
        // Resuming reloads the list with four apps, and the check must stay with Gamma even though
        // its position moves.
        controller.pause().resume();
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        activity.findViewById(R.id.remove).performClick();
        idleFor(100);
        List<String> left = new ArrayList<>();
        for (AppItem item : ((AppListAdapter) list.getAdapter()).getItems()) left.add(item.label);
        // Only the checked Gamma is removed; Alpha, Delta and Beta keep this order.
        assertEquals(Arrays.asList("Alpha", "Delta", "Beta"), left);

        // The add screen: Gamma is checked last, then the list reloads without Beta.
        app().getContentResolver().delete(uri("hibernate_list"), null, null);
        insert("hibernate_list", "package", "com.example.alpha");
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        idleFor(100);
        final RecyclerView offered = activity.getSupportFragmentManager().findFragmentByTag("hibernate_monitor")
                .getView().findViewById(android.R.id.list);
        waitFor(() -> offered.getChildCount() == 4);
        assertEquals("Gamma", ((TextView) offered.getChildAt(3).findViewById(R.id.list_item_primary_app)).getText().toString());
        // Gamma is checked while it is in the last row. Beta then joins the list, and the reload
        // drops Beta from the offer, which moves Gamma up.
        offered.getChildAt(3).performClick();
        insert("hibernate_list", "package", "com.example.beta");
        controller.pause().resume();
        waitFor(() -> offered.getAdapter().getItemCount() == 3);
        // Adding must insert the still-checked Gamma and leave two offered rows.
        activity.findViewById(R.id.add_button).performClick();
        assertEquals(2, offered.getAdapter().getItemCount());
        assertTrue(column("hibernate_list", "package", null).contains("com.example.gamma"));
    }

    @Test
    public void emptyQueriesLeaveTheListsAsTheyAre() throws Exception {
        // Both content URIs point at an authority that has no provider, so the queries return no
        // cursor. The progress wheel must still hide, both on the list and after opening the add
        // screen.
        AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_HIBERNATE_LIST", "content://missing/hibernate_list");
        AppSettings.store.getContentUris().putString("CONTENT_URI_KEY_APP", "content://missing/app_info");
        final HibernateActivity activity = Robolectric.buildActivity(HibernateActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        idleFor(100);
        waitFor(() -> activity.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);
    }

    @Test
    public void listGroupsPendingNotHibernatedAndHibernated() throws Exception {
        HibernateActivity activity = openList();
        RecyclerView list = activity.findViewById(android.R.id.list);
        List<AppItem> items = ((AppListAdapter) list.getAdapter()).getItems();
        // Header views are built from the loaded items, one per position, so each row's label can
        // be paired with its group title.
        AppListItemProvider headers = new AppListItemProvider(activity, items);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            RecyclerView.ViewHolder holder = headers.createHeaderViewHolder(new FrameLayout(activity));
            headers.bindHeaderView(holder, i);
            shown.add(label(list, i) + ":" + ((TextView) holder.itemView.findViewById(R.id.list_header)).getText());
        }
        assertEquals(Arrays.asList("Alpha:Pending", "Gamma:Not hibernated", "Beta:Hibernated"), shown);
    }

    @Test
    public void addOffersAppsNotOnTheListRunningFirstAndAddsChecked() throws Exception {
        HibernateActivity activity = openList();
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        idleFor(100);
        final RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag("hibernate_monitor")
                .getView().findViewById(android.R.id.list);
        // Waits until every offered app has a view, so the order of the rows is final.
        waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getItemCount() == list.getChildCount());
        // Delta, the running app that is not on the list, must be offered first.
        assertEquals("Delta", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_primary_app)).getText().toString());

        list.getChildAt(0).performClick();
        activity.findViewById(R.id.add_button).performClick();
        assertTrue(column("hibernate_list", "package", null).contains("com.example.delta"));
    }

    @Test
    public void hibernateNowNeedsTheAccessibilityServiceThenGoesThroughTheList() throws Exception {
        HibernateActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.menu_hibernate_now);
        Intent now = shadowOf(list).getNextStartedActivity();
        // Hibernate now only launches HibernateAutoActivity; the accessibility check happens when
        // that activity is created.
        assertEquals(HibernateAutoActivity.class.getName(), now.getComponent().getClassName());

        // With the accessibility service off, creating the activity shows this toast and finishes
        // it at once.
        HibernateAutoActivity refused = Robolectric.buildActivity(HibernateAutoActivity.class, now).setup().get();
        assertEquals("Turn on the accessibility service to hibernate apps", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        enableAccessibility();
        HibernateAutoActivity activity = Robolectric.buildActivity(HibernateAutoActivity.class, now).setup().get();
        idleFor(100);
        // Only alpha: beta is stopped already and gamma runs a foreground service.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("package:com.example.alpha", settings.getDataString());
        assertFalse(activity.isFinishing());
        finishEachSettingsScreen();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenOffHibernatesTheListOnlyWithBoostPermissions() throws Exception {
        // Auto hibernation is on, the screen is off, accessibility is enabled and the keyguard is
        // secure, but no device admin is active yet.
        AppSettings.store.getPreferences().putBoolean(app().getString(R.string.pref_key_auto_hibernate), true);
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        enableAccessibility();
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Three minutes of looper time lets any delayed screen-off work run. Without the admin, no
        // activity may start.
        idleFor(3 * 60 * 1000);
        assertNull(shadowOf(app()).getNextStartedActivity());

        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app(), ScreenLockAdmin.class));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(3 * 60 * 1000);
        Intent black = shadowOf(app()).getNextStartedActivity();
        assertEquals(HibernateAutoBlackActivity.class.getName(), black.getComponent().getClassName());

        HibernateAutoBlackActivity activity = Robolectric.buildActivity(HibernateAutoBlackActivity.class, black).setup().get();
        // With the screen interactive again and 1.1 s passed, alpha's settings screen must have
        // been started.
        shadowOf(power).setIsInteractive(true);
        idleFor(1100);
        assertEquals("package:com.example.alpha", shadowOf(activity).getNextStartedActivity().getDataString());
        finishEachSettingsScreen();
        assertTrue(activity.isFinishing());
        // When it finishes, the device must be locked and the static autoHibernate flag cleared.
        assertTrue(((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertFalse(HibernateService.autoHibernate);
    }

    private static boolean overlayShown() {
        // Views added as overlays through the window manager appear in the shadow's view list.
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) if (view instanceof HibernateProgressView) return true;
        return false;
    }

    @Test
    public void overlayComesDownOnAQuickScreenToggleAndWhenTheServiceGoes() throws Exception {
        enableAccessibility();
        // Creating HibernateAutoActivity with accessibility on must put a HibernateProgressView
        // overlay on screen.
        Robolectric.buildActivity(HibernateAutoActivity.class).setup();
        idleFor(100);
        assertTrue(overlayShown());
        // Turning the screen off and back on within 100 ms of looper time must remove the overlay.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(100);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idleFor(500);
        assertFalse(overlayShown());

        Robolectric.buildActivity(HibernateAutoActivity.class).setup();
        idleFor(100);
        assertTrue(overlayShown());
        // Destroying the service directly must also take the overlay down.
        service.onDestroy();
        idleFor(500);
        assertFalse(overlayShown());
    }

    @Test
    public void progressRingStopsWhenClearedAfterARestart() {
        ShadowChoreographer.setPaused(true);
        final int[] frames = {0};
        // Each call to invalidate is counted as one animation frame.
        DeepCleanProgressView ring = new DeepCleanProgressView(app()) {
            @Override
            public void invalidate() {
                frames[0]++;
                super.invalidate();
            }
        };
        ring.setThickness(40);
        ring.beginAnimation();
        idleFor(300);
        // Begun again within 1.2 s, as a reattached overlay does.
        ring.beginAnimation();
        idleFor(3000);
        // After clearAnimation, no invalidate may happen in a second of looper time, even though
        // the animation was begun twice.
        ring.clearAnimation();
        frames[0] = 0;
        idleFor(1000);
        assertEquals(0, frames[0]);
    }
}
