/*
 * Hosts NoCleanFragment under a toolbar with Up enabled, applying the stored theme before the
 * activity is created. The fragment is added only when there is no saved state, because the
 * fragment manager restores it on recreation and adding it again would stack a second copy. Back
 * and Up both finish with the scale-in/pull-down transition.
 */
package com.gn.codebase.memorybooster.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.fragment.NoCleanFragment;

public class NoCleanActivity extends AppCompatActivity
{
	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition( R.anim.scale_in,
				R.anim.pull_down_out );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		setTheme( AppSettings.store.getPreferences().getInt( "KEY_MAIN_THEME",
				R.style.MemoryBoosterAppTheme ) );

		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_container_with_static_tb );
		
		setSupportActionBar( (Toolbar) findViewById( R.id.toolbar ) );
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		if( savedInstanceState == null )
		{
			getSupportFragmentManager().beginTransaction()
					.add( R.id.container, 
							NoCleanFragment.newInstance() ).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Routing Up through onBackPressed gives both exits the same custom transition.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}
}
