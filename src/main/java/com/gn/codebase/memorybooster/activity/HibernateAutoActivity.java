/*
 * Wakes the screen over the lock screen and runs hibernation through a bound HibernateService. It
 * finishes at once when recreated from saved state, or with a toast when CacheCleanService is not
 * enabled. Once bound, it registers itself as the service's cancel listener and starts hibernation
 * with mode 1 and the theme's primary color. If nothing can be hibernated, it shows a toast and
 * finishes. The service ends the screen through onCancel, and onDestroy clears the listener before
 * unbinding.
 */
package com.gn.codebase.memorybooster.activity;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.gn.clean.codebase.util.SystemUtils;
import com.gn.clean.codebase.service.CacheCleanService;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.storage.DisplayUtils;

public class HibernateAutoActivity extends AppCompatActivity implements HibernateService.CancelListener {
	
	/**
	 * Set only after the connection is made; stays null if the activity is destroyed first.
	 */
	protected HibernateService hibernateService;
	protected ServiceConnection serviceConnection;
	
	@Override
	public void onCancel() {
		// Suppress the exit transition
		for (int i = 0; i < 30; ++i) {
			overridePendingTransition(0, 0);
		}
		
		finish();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			finish();
			return;
		}
		
		if (!SystemUtils.isServiceEnabled(this, CacheCleanService.class)) {
			Toast.makeText(this, R.string.hibernate_accessibility_hibernate_auto,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		setContentView(R.layout.activity_hibernate_auto);
		
		boolean enabled = AppSettings.store.getPreferences().getBoolean(
				this.getString(R.string.pref_key_auto_hibernate), false);
		// Starting the service, not only binding to it, keeps it running after this activity
		// unbinds.
		if (enabled)
			startService(new Intent(this, HibernateService.class));
		
		serviceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				HibernateService.LocalBinder binder = (HibernateService.LocalBinder) service;
				hibernateService = binder.getService();
				hibernateService.setCancelListener(HibernateAutoActivity.this);
				boolean started = hibernateService.startHibernate(HibernateAutoActivity.this,
						1, DisplayUtils.getPrimaryColor(HibernateAutoActivity.this),
						DisplayUtils.getPrimaryColor(HibernateAutoActivity.this));
				
				if (!started) {
					Toast.makeText(HibernateAutoActivity.this,
							R.string.hibernate_no_app_can_hibernate,
							Toast.LENGTH_SHORT).show();
					
					HibernateAutoActivity.this.finish();
				}
			}
			
			@Override
			public void onServiceDisconnected(final ComponentName name) {
			}
			
		};
		this.bindService(new Intent(this, HibernateService.class), serviceConnection,
				Service.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		// The connection is null when onCreate returned early, so nothing was bound; unbindService
		// would throw for an unbound connection.
		if (serviceConnection != null) {
			// Clearing the listener first stops the service from calling onCancel on a destroyed
			// activity.
			if (hibernateService != null)
				hibernateService.setCancelListener(null);
			this.unbindService(serviceConnection);
		}
		super.onDestroy();
	}

}
