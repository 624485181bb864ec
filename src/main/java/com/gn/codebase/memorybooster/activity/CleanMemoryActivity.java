/*
 * Shows a memory boost fragment. When boosting ends or back is pressed, it adds a promotion
 * fragment on top, unless the app runs under one particular package name. The promotion is looked
 * up by tag, so it is added at most once. A back press while it is showing sets the
 * KEY_MEMORY_BOOSTER_N preference and finishes. The promotion fragment gets a parameter decrypted
 * from preferences.
 */
package com.gn.codebase.memorybooster.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.fragment.PromotionFragment;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.fragment.BoostMemoryFragment;
import com.gn.codebase.storage.CryptoUtils;

public class CleanMemoryActivity extends AppCompatActivity implements BoostMemoryFragment.BoostFinishedListener {
	
	/**
	 * Returns the decrypted stored value, or an empty string when none is stored or decryption
	 * throws.
	 */
	private String getPromotionParam() {
		String pEnc = AppSettings.store.getPreferences().getString(
				"KEY_MEMORY_BOOSTER_P", null);
		if (pEnc != null) {
			try {
				return CryptoUtils.decrypt(pEnc);
			} catch (Exception e) {
				return "";
			}
		}
		
		return "";
	}
	
	@Override
	public void onBoostFinished() {
		if (this.getPackageName().equals("com.gn.droidoptimizer")) {
			onBackPressed();
			return;
		}
		
		// The tag lookup keeps a second boost-finished call from stacking another promotion
		// fragment; commitAllowingStateLoss lets the add go through even after the activity state
		// was saved, where commit would throw.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROMOTION");
		if (fragment == null)
		{
			setTitle(getString(R.string.activity_title_promotion));
			
			getSupportFragmentManager()
			.beginTransaction()
			.setCustomAnimations(R.anim.pull_up_in, 0)
			.add(R.id.container,
					PromotionFragment.newInstance(getPromotionParam()),
					"FRAGMENT_PROMOTION").commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROMOTION");
		if (fragment == null && !this.getPackageName().equals("com.gn.droidoptimizer")) {
			setTitle(getString(R.string.activity_title_promotion));
			
			getSupportFragmentManager()
			.beginTransaction()
			.setCustomAnimations(R.anim.pull_up_in, 0)
			.add(R.id.container,
					PromotionFragment.newInstance(getPromotionParam()),
					"FRAGMENT_PROMOTION").commitAllowingStateLoss();
			return;
		}
		
		// Reached on the second back press once the promotion is shown, or at once under the
		// excluded package name.
		AppSettings.store.getPreferences().putBoolean("KEY_MEMORY_BOOSTER_N", true);
		finish();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the views built from here on use it.
		this.setTheme(AppSettings.store.getPreferences().getInt(
				"KEY_MAIN_THEME",
				R.style.MemoryBoosterAppTheme));
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container_with_static_tb);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(getString(R.string.activity_title_boost));
		
		// On recreation the fragment manager restores the boost fragment itself, so adding it
		// again would duplicate it. Missing extras default to 0.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container,
							BoostMemoryFragment.newInstance(
									getIntent().getLongExtra("extra_key_free_memory", 0L),
									getIntent().getIntExtra("extra_key_percent", 0)),
							"FRAGMENT_CLEAN_MEMORY")
					.commit();
	}

}
