/*
 * Hosts the trash-cleaning fragment. After cleaning, or on the first back press, it adds a
 * promotion fragment on top unless the app's package is com.gn.droidoptimizer. The promotion
 * source is stored encrypted in preferences and decrypted in onCreate.
 */
package com.gn.codebase.trashcleaner.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.gn.codebase.fragment.PromotionFragment;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.CryptoUtils;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.fragment.CleanTrashFragment;

public class CleanTrashActivity extends AppCompatActivity implements CleanTrashFragment.FragmentInteractionListener {
    /**
     * Stays null when the preference is missing or decryption fails, and is passed to
     * PromotionFragment.newInstance as it is.
     */
    String promotionSource;

    @Override
    public void onCleanDone() {
        // The tag lookup keeps the promotion from being added twice. Once it is shown, this calls
        // super.onBackPressed instead of the override below, so KEY_N is not written on this path.
        if (getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROMOTION") == null
                && !getPackageName().equals("com.gn.droidoptimizer")) {
            setTitle(getString(R.string.activity_title_promotion));
            // commitAllowingStateLoss lets the promotion be added even after the activity state
            // has been saved.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.pull_up_in
                            , 0)
                    .add(R.id.container, PromotionFragment.newInstance(promotionSource)
                            , "FRAGMENT_PROMOTION")
                    .commitAllowingStateLoss();
        } else super.onBackPressed();
    }

    @Override
    public void onBackPressed() {

        if (getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROMOTION") == null
                && !getPackageName().equals("com.gn.droidoptimizer")) {
            setTitle(getString(R.string.activity_title_promotion));
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.pull_up_in
                            , 0)
                    .add(R.id.container, PromotionFragment.newInstance(promotionSource)
                            , "FRAGMENT_PROMOTION")
                    .commitAllowingStateLoss();
        } else {
            // Written only when the screen closes through this override, after the promotion has
            // been shown or skipped.
            AppSettings.store.getPreferences().putBoolean("KEY_N", true);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the inflated layout uses it.
        setTheme(AppSettings.store.getPreferences().getInt("KEY_MAIN_THEME", R.style.TrashCleanerAppTheme));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container_with_static_tb);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        String temp = AppSettings.store.getPreferences().getString("KEY_TRASH_CLEANER_P", null);
        if (temp != null) {
            try {
                promotionSource = CryptoUtils.decrypt(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setTitle(getString(R.string.activity_title_clean));

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on a fresh start. The trash amounts come from the EXTRA_KEY_TRASH_AMOUNT long
        // array.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, CleanTrashFragment.newInstance(getIntent()
                                    .getLongArrayExtra("EXTRA_KEY_TRASH_AMOUNT"))
                            , "FRAGMENT_CLEAN_MEMORY")
                    .commit();
        }
    }
}
