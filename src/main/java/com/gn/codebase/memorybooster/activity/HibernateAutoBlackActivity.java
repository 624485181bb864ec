/*
 * A black, screen-waking variant of the auto hibernate screen that proceeds only when the screen
 * is off at creation. After binding HibernateService it waits one second, then starts hibernation
 * with mode 2 only if the screen is now on. Otherwise, and whenever hibernation is cancelled, it
 * locks the screen through ScreenLockAdmin and finishes without a transition. A recreated instance
 * also locks and finishes.
 */
package com.gn.codebase.memorybooster.activity;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.gn.codebase.memorybooster.admin.ScreenLockAdmin;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.storage.DisplayUtils;

public class HibernateAutoBlackActivity extends Activity implements HibernateService.CancelListener {
	
	/**
	 * Static, so it is shared by all instances; onDestroy clears every pending post on it.
	 */
	private static final Handler handler = new Handler();
	private HibernateService hibernateService;
	
	private ServiceConnection serviceConnection;
	
	/**
	 * Locks the screen before finishing, so the device ends locked again after being woken for
	 * hibernation.
	 */
	private void finishHibernate() {
		ScreenLockAdmin.lockScreen(this);
		// Suppress the exit transition
		for (int i = 0; i < 30; ++i) {
			overridePendingTransition(0, 0);
		}
		
		finish();
	}
	
	@Override
	public void onCancel() {
		finishHibernate();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			ScreenLockAdmin.lockScreen(this);
			finish();
			return;
		}
		
		if (DisplayUtils.isScreenOn(this)) {
			finish();
			return;
		}
		
		// Only a screen-off start gets here; these flags then turn the screen on over the lock
		// screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		View view = new View(this);
		view.setBackgroundColor(Color.BLACK);
		setContentView(view);
		
		serviceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				HibernateService.LocalBinder binder = (HibernateService.LocalBinder) service;
				hibernateService = binder.getService();
				hibernateService.setCancelListener(HibernateAutoBlackActivity.this);
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Hibernation runs only if the screen came on during the one-second wait;
						// short-circuiting skips startHibernate otherwise.
						boolean started = DisplayUtils.isScreenOn(HibernateAutoBlackActivity.this)
								&& hibernateService != null && hibernateService.startHibernate(
										HibernateAutoBlackActivity.this,
										2,
										-1, -1);
						if (!started) {
							HibernateAutoBlackActivity.this.finish();
							HibernateAutoBlackActivity.this.overridePendingTransition(0, 0);
							ScreenLockAdmin.lockScreen(HibernateAutoBlackActivity.this);
						}
					}
				}, 1000);
			}
			
			@Override
			public void onServiceDisconnected(final ComponentName name) {
			}
			
		};
		bindService(new Intent(this, HibernateService.class), serviceConnection,
				Service.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		// Drops the delayed start so it cannot run against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		if (serviceConnection != null) {
			if (hibernateService != null)
				hibernateService.setCancelListener(null);
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

}
