/*
 * Hosts WhiteListFragment under a toolbar with Up enabled, applying the stored theme before
 * super.onCreate. The fragment is added only on a fresh start, since after recreation the fragment
 * manager restores the existing one.
 */
package com.gn.codebase.memorybooster.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.fragment.WhiteListFragment;

public class WhiteListActivity extends AppCompatActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		setTheme( AppSettings.store.getPreferences().getInt( "KEY_MAIN_THEME", 
				R.style.MemoryBoosterAppTheme ) );
			
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_container_with_static_tb );
		setSupportActionBar( (Toolbar) findViewById( R.id.toolbar ) );
		
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
	
		if( savedInstanceState == null )
		{
			getSupportFragmentManager().beginTransaction()
					.add( R.id.container, WhiteListFragment.newInstance() ).commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// onBackPressed is not overridden here, so Up performs the default back behaviour
				// without a custom transition.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}
}
