/*
 * Hosts a two-page ViewPager: page 0 is the side menu and page 1 is the main content, and the
 * activity acts as the page-change listener, page transformer, menu listener and color-picker
 * listener. onCreate applies the theme and stores the theme styles that other activities read,
 * then builds the subclass's adapter; onPostCreate opens on page 1. While the pages scroll,
 * transformPage scales, fades and shifts the side menu and scales the main content, and it
 * forwards the scroll progress through the adapter. Menu items launch tool activities with custom
 * animations, and a settings or theme change ends in restartApp.
 */
package com.gn.droidoptimizer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.codebase.activity.BaseActivity;
import com.gn.codebase.appmanager.activity.AppUninstallActivity;
import com.gn.codebase.appmanager.activity.ContainerActivity;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.activity.tool.AboutMyPhoneActivity;
import com.gn.droidoptimizer.activity.tool.DataMonitorActivity;
import com.gn.droidoptimizer.activity.tool.DroidFilesActivity;
import com.gn.droidoptimizer.fragment.BaseSideMenuFragment;
import com.gn.droidoptimizer.fragment.MainContentFragment;
import com.gn.droidoptimizer.theme.ThemeUtils;
import com.gn.droidoptimizer.view.colorpicker.ColorPickerDialog;
import com.gn.droidoptimizer.view.colorpicker.ColorPickerListener;
import com.gn.droidoptimizer.view.pager.SlowPager;

// Main activity that initializes the side menu and main content.
// The two are the pages of a ViewPager; transformPage(View, float) animates them while scrolling.
public abstract class BaseMainActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer,
        BaseSideMenuFragment.SideMenuListener, MainContentFragment.OnFragmentInteractionListener, ColorPickerListener {

    /**
     * Theme colors shown by the color picker, in this order. onSideMenuItemSelected resolves all
     * six, and the picked position is handed to ThemeUtils.applyTheme in onThemeSelected.
     */
    private static final int[] themeColors = {
            R.color.theme_trash_cleaner_primary,
            R.color.theme_app_manager_primary,
            R.color.theme_data_monitor_primary,
            R.color.theme_memory_booster_primary,
            R.color.theme_droid_files_primary,
            R.color.theme_my_droid_primary
    };

    /**
     * Reused buffer for getLocationOnScreen in transformPage, so no array is allocated on each
     * animation frame. Index 0 holds the page's on-screen x.
     */
    final int screenLocation[] = new int[2];
    protected MainPagerAdapter pagerAdapter;
    /**
     * Assigned in onCreate. Every listener and back-press method below dereferences it without a
     * check.
     */
    private SlowPager viewPager;


    @Override
    @Nullable
    protected String getInterstitialTimeKey() {
        // An interstitial key is returned only while the "GG" preference is true, which is also
        // the default. MainActivity writes false for premium users, and null is returned in that
        // case.
        return AppSettings.store.getPreferences().getBoolean("GG", true) ? "KEY_ADS_MAIN_INTERSTITIAL_TIME" : null;
    }

    @Override
    @Nullable
    protected String getInterstitialAdKey() {
        return AppSettings.store.getPreferences().getBoolean("GG", true) ? "KEY_ADS_MAIN_INTERSTITIAL" : null;
    }

    /**
     * Called once from onCreate. The adapter must give page 0 a view holding R.id.side_menu and
     * page 1 a view holding R.id.main_content, because transformPage tells the pages apart by
     * those ids.
     */
    protected abstract MainPagerAdapter createPagerAdapter();

    @Override
    public void onSideMenuItemSelected(@IdRes int id) {
        // Default transition for every branch that breaks out of the switch. The null checks let
        // the launch go ahead with no options bundle.
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_right_in, R.anim.scale_out);
        @Nullable Bundle optionsBundle = optionsCompat != null ? optionsCompat.toBundle() : null;
        final Intent intent;

        switch (id) {
            // The three app-manager tools share ContainerActivity, which gets EXTRA_KEY_FRAGMENT
            // 0, 1 or 2 for backup, APK install and move.
            case R.id.menu_app_backup:
                intent = new Intent(this, ContainerActivity.class);
                intent.putExtra("EXTRA_KEY_FRAGMENT", 0);
                break;
            case R.id.menu_apk_install:
                intent = new Intent(this, ContainerActivity.class);
                intent.putExtra("EXTRA_KEY_FRAGMENT", 1);
                break;
            case R.id.menu_app_move:
                intent = new Intent(this, ContainerActivity.class);
                intent.putExtra("EXTRA_KEY_FRAGMENT", 2);
                break;
            case R.id.menu_app_uninstall:
                intent = new Intent(this, AppUninstallActivity.class);
                break;
            case R.id.menu_adware:
                intent = new Intent(this, AdWareActivity.class);
                break;
            case R.id.menu_privacy:
                intent = new Intent(this, PrivacyActivity.class);
                break;
            case R.id.menu_file_manager:
                intent = new Intent(this, DroidFilesActivity.class);
                break;
            case R.id.menu_data_monitor:
                intent = new Intent(this, DataMonitorActivity.class);
                break;
            case R.id.menu_about_my_droid:
                intent = new Intent(this, AboutMyPhoneActivity.class);
                break;
            // Settings is started for result with request code 1 and its own pull-up animation. It
            // returns early so the generic start at the end does not launch it a second time;
            // onActivityResult restarts the app when settings reports RESULT_OK.
            case R.id.side_menu_settings:
                intent = new Intent(this, SettingsActivity.class);
                optionsCompat = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.pull_up_in, R.anim.scale_out);
                optionsBundle = optionsCompat != null ? optionsCompat.toBundle() : null;
                ActivityCompat.startActivityForResult(this, intent, 1, optionsBundle);
                return;
            case R.id.side_menu_theme:
                // The picker gets the six resolved colors, the current theme color as the
                // selection, and 3, passed as it stands. The choice comes back through
                // onThemeSelected.
                ColorPickerDialog.newInstance(new int[] {
                        ContextCompat.getColor(this, themeColors[0]),
                        ContextCompat.getColor(this, themeColors[1]),
                        ContextCompat.getColor(this, themeColors[2]),
                        ContextCompat.getColor(this, themeColors[3]),
                        ContextCompat.getColor(this, themeColors[4]),
                        ContextCompat.getColor(this, themeColors[5])
                }, ThemeUtils.getThemeColor(this), 3)
                        .show(getFragmentManager(), "colorpickerdialog");
                return;
            default:
                // Ids not listed here start nothing. For example, side_menu_no_ads arrives here
                // and is then handled by MainActivity's override after this method returns.
                return;
        }

        ActivityCompat.startActivity(this, intent, optionsBundle);
    }

    @Override
    public void onCleanRequested() {
        // Toggles between the pages: from the menu page (0) it goes to content (1), and from any
        // other page it goes to 0, with animation.
        viewPager.setCurrentItem(viewPager.getCurrentItem() == 0 ? 1 : 0, true);
    }

    @Override
    public void onNavigationIconClicked() {
        viewPager.setCurrentItem(0, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the settings request (code 1) with RESULT_OK triggers a restart. MainActivity
        // passes results here only when the billing helper has not consumed them.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            restartApp();
    }

    @Override
    public void onBackPressed() {
        // Back on the menu page returns to the content page. Only from the content page does back
        // leave the activity.
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates anything. The two stored styles are
        // read back by other activities; HibernateActivity, for example, reads KEY_MAIN_THEME.
        setTheme(ThemeUtils.getMainThemeStyle(this));
        AppSettings.store.getPreferences().putInt("KEY_MAIN_THEME", ThemeUtils.getNormalThemeStyle(this));
        AppSettings.store.getPreferences().putInt("KEY_DIALOG_THEME", ThemeUtils.getDialogThemeStyle(this));
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.optimiser_activity_main);

        // View pager
        viewPager = (SlowPager) findViewById(R.id.viewpager);
        viewPager.setBackground(com.gn.clean.codebase.util.ThemeUtils.createBackground(this, ThemeUtils.getThemeColor(this)));
        viewPager.addOnPageChangeListener(this);
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The second argument, false, keeps the pages' normal drawing order. This activity's
        // transformPage is called for each page on every scroll frame.
        viewPager.setPageTransformer(false, this);

        // Start hibernate service
        if (AppSettings.store.getPreferences().getBoolean(getString(R.string.pref_key_auto_hibernate), false))
            startService(new Intent(this, HibernateService.class));
    }

    @Override
    public void onDestroy() {
        // clear icon cache
        IconLoader.getInstance(getApplicationContext()).clearCache();
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The pager's slow-scroll flag is cleared on every scroll callback, so any drag or
        // programmatic scroll resets it.
        viewPager.setSlowScroll(false);
    }

    @Override
    public void onPageSelected(int position) {
        // Main content is interactive only while page 1 is selected. On the menu page the adapter
        // shows the content fragment's dummy view instead.
        pagerAdapter.setMainContentEnabled(position == 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the adapter is attached in onCreate and moves to the content page without
        // animation, so the menu page is reached only by swiping or by the navigation icon.
        viewPager.setCurrentItem(1);
    }

    /**
     * Maps a page position linearly onto a range ending at 1, with .75 being the side-menu page
     * width. With state true, value -.75 gives from and value 0 gives 1; for example, from .5 and
     * value -.375 gives .5 + .5 * .375 / .75 = .75. With state false the sign flips, so value 0
     * gives 1 and .75 gives from. The result is not clamped outside those positions.
     */
    private float computeTransition(float from, boolean state, float value) {
        return from + (1 - from) * ((state ? value : -value) + .75f) / .75f;
    }

    /**
     * Does the animation for Side menu fragment and main content
     */
    @Override
    public void transformPage(View page, float position) {
        // A page is identified by the container it holds. The side menu is checked first, and the
        // method returns after animating it.
        final View sideMenuContainer = page.findViewById(R.id.side_menu);
        if (sideMenuContainer != null) {
            // Left side is visible
            page.getLocationOnScreen(screenLocation);
            // For the menu, the scale grows from .5 at position -.75 to 1 at position 0. The alpha
            // goes from 0 to 1 over the same range, and the translation cancels the page's own
            // screen x and adds an offset running from -50 at -.75 to 1 at 0.
            final float fromScale = .5f;

            // Scale from half size, pivoting on the left edge
            sideMenuContainer.setPivotX(0);
            // The pivot is half the page height using integer division, combined with the
            // left-edge pivot X, so the scale shrinks toward the left middle.
            sideMenuContainer.setPivotY(page.getHeight() / 2);
            float scale = computeTransition(fromScale, true, position);
            sideMenuContainer.setScaleX(scale);
            sideMenuContainer.setScaleY(scale);

            // "Fade in"
            sideMenuContainer.setAlpha(computeTransition(0, true, position));

            // "Swipe in"
            sideMenuContainer.setTranslationX(-screenLocation[0] + computeTransition(-50, true, position));

            return;
        }

        final View mainContentContainer = page.findViewById(R.id.main_content);
        if (mainContentContainer != null) {
            // Right side is visible
            final float fromScale = .8f;
            mainContentContainer.setPivotX(0);
            mainContentContainer.setPivotY(page.getHeight() / 2);
            // Content scale is 1 at position 0 and .8 at .75; for example, position .375 gives .9.
            // The adapter then receives position / .75, which is 0 to 1 over that range, as menu
            // progress.
            float scale = computeTransition(fromScale, false, position);
            mainContentContainer.setScaleX(scale);
            mainContentContainer.setScaleY(scale);

            // Pass the scroll progress to the main content
            pagerAdapter.setMainContentScale(position / .75f);
        }
    }

    @Override
    public void onThemeSelected(int position) {
        // The app restarts only when applyTheme reports true. Otherwise the picker selection
        // causes no visible change here.
        if (ThemeUtils.applyTheme(this, position))
            restartApp();
    }

    /**
     * Finishes this activity and starts the package's launch intent with CLEAR_TOP, so onCreate
     * runs again and picks up the new theme or settings.
     */
    private void restartApp() {
        finish();
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
