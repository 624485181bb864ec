/*
 * Shows the installed apps that have a nonzero memory figure in the app-usage content provider and
 * lets the user tick which ones to clean. onResume registers two local broadcast receivers, starts
 * MemInfoReporter and MemoryCleaner, and loads the list; onPause unregisters both receivers. One
 * receiver rewrites the used/total text and the other reloads the list. Tapping the FAB removes
 * the ticked rows with a slower animator and kills their background processes on a worker thread.
 * It saves the freed amount in preferences and, after 1.5 s, opens CleanMemoryActivity. Adapter
 * selection callbacks keep the freed-memory total and its unit in step with the ticks.
 */
package com.gn.codebase.memorybooster.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.gn.clean.codebase.model.AppInfo;
import com.gn.codebase.recyclerview.animator.MemoryItemAnimator;
import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.adapter.FileSelectionListener;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.customview.UpdateTextView;
import com.gn.codebase.customview.decoration.DividerDecoration;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.hibernate.MemoryListAdapter;
import com.gn.codebase.memorybooster.task.MemInfoReporter;
import com.gn.codebase.memorybooster.task.MemoryCleaner;
import com.gn.codebase.storage.ActivityHelper;
import com.gn.codebase.storage.FileSizeFormatter;

import java.util.ArrayList;

public class MemoryDetailActivity extends AppCompatActivity implements BaseRecyclerAdapter.SelectionListener, FileSelectionListener
{
	private ProgressWheel				progressWheel;
	private RecyclerView				memoryList;
	private MemoryListAdapter			memoryAdapter;

	private FloatingActionButton	cleanFab;

	private UpdateTextView			releaseText;
	private TextView	usageText;
	private TextView	unitText;

	private long		usedMemory;
	private long		totalMemory;

	/**
	 * Replaces both figures with the broadcast extras (0 when an extra is absent); the totalMemory
	 * set here later becomes the divisor for the cleaned percentage.
	 */
	private BroadcastReceiver	totalUpdateReceiver	= new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			usedMemory = intent.getLongExtra( "mem_used", 0 );
			totalMemory = intent.getLongExtra( "mem_total", 0 );
			usageText.setText( FileSizeFormatter.formatBytes( usedMemory ) + " / "
					+ FileSizeFormatter.formatBytes( totalMemory ) );
		}
	};
	/**
	 * Every single-app update re-queries the provider and rebuilds the list, unless the list is
	 * animating at that moment.
	 */
	private BroadcastReceiver	singleUpdateReceiver	= new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			loadAppUsage();
		}
	};

	@Override
	public void onBackPressed()
	{
		// finish() comes first so that the pending transition applies to this activity closing.
		finish();
		overridePendingTransition( R.anim.scale_in,
				R.anim.pull_down_out );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// The theme must be set before super.onCreate so the views inflated afterwards use it; the
		// default style applies when no theme is stored.
		setTheme( AppSettings.store.getPreferences().getInt( "KEY_MAIN_THEME", 
				R.style.MemoryBoosterAppTheme ) );
			
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.fragment_memory_detail );
		setSupportActionBar( (Toolbar) findViewById( R.id.toolbar ) );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		
		getSupportActionBar().setTitle( "" );
		// Starting figures come from the launching intent; 0 means unknown, which the FAB handler
		// treats as a missing total.
		usedMemory = getIntent().getLongExtra( "extra_key_memory_used", 0 );
		totalMemory = getIntent().getLongExtra( "extra_key_memory_total", 0 );
		
		progressWheel = (ProgressWheel) findViewById( R.id.progress_wheel );
		memoryList = (RecyclerView) findViewById( R.id.memory_list );
		memoryList.setLayoutManager( new LinearLayoutManager( this ) );
		memoryList.setHasFixedSize( true );
		memoryList.setMotionEventSplittingEnabled( false );
		// Zero durations make reloads swap rows instantly; configureItemAnimator installs the
		// slower animator only for a clean.
		memoryList.getItemAnimator().setAddDuration( 0 );
		memoryList.getItemAnimator().setChangeDuration( 0 );
		memoryList.getItemAnimator().setRemoveDuration( 0 );
		memoryList.addItemDecoration( new DividerDecoration( this ) );
		memoryAdapter = new MemoryListAdapter( this, this );
		// Registering this activity routes removal and selection events to onItemRemoved and
		// onSelectionChanged, which refresh the freed total.
		memoryAdapter.setSelectionListener( this );
		memoryList.setAdapter( memoryAdapter );
		
		releaseText = (UpdateTextView) findViewById( R.id.memory_release );
		usageText = (TextView) findViewById( R.id.memory_usage );
		unitText = (TextView) findViewById( R.id.memory_unit );
		
		cleanFab = (FloatingActionButton) findViewById( R.id.fab );
		cleanFab.setOnClickListener( new View.OnClickListener()
			{
				
				@Override
				public void onClick( View v )
				{
					if( memoryAdapter == null )
						return;
					
					final ArrayList<String> packages = memoryAdapter.getSelectedPackageNames();
					// With nothing ticked, only a snackbar is shown and nothing is cleaned or
					// saved.
					if( packages.size() == 0 )
					{
						Snackbar
							.make( memoryList, R.string.no_checked_app, Snackbar.LENGTH_SHORT )
							.setAction( null, null ).show(); 					
						return;
					}
						
					configureItemAnimator();
					
					// From here on, single-app broadcasts no longer rebuild the list while its
					// selected rows are being removed.
					LocalBroadcastManager.getInstance( MemoryDetailActivity.this ).unregisterReceiver( singleUpdateReceiver );
					
					// The size is read before the selected rows are removed.
					final long freedMemory = memoryAdapter.getSelectedSize();
					
					// Null detaches this activity from the selection listener for the removal.
					memoryAdapter.setSelectionListener( null );
					memoryAdapter.removeSelectedItems();
					
					cleanApps( packages );									
					
					// The clean-sleep stamp uses elapsedRealtime, which counts from boot, while
					// cleanApps stores wall-clock time under a separate key.
					AppSettings.store.getPreferences().putLong( "KEY_CLEANED_MEMORY", freedMemory );
					AppSettings.store.getPreferences().putLong( "KEY_CLEAN_SLEEP_TIMESTAMP", SystemClock.elapsedRealtime() );
					
					// The 1500 ms delay outlasts the 600 ms removal animation before the result
					// screen replaces this one.
					new Handler().postDelayed( new Runnable()
						{
							@Override
							public void run()
							{
								Intent intent = new Intent( MemoryDetailActivity.this, CleanMemoryActivity.class );
								intent.putExtra( "extra_key_free_memory", freedMemory );
								
								// Estimate the total when it is not known yet
								if( totalMemory == 0 )
									totalMemory = freedMemory * 5;
								
								// The value is multiplied by 100 before the division, in long
								// arithmetic, so it truncates only at the end. For example, 300 MB
								// freed of 4096 MB gives 30000/4096 = 7; with an unknown total,
								// 200 MB freed becomes 200*100/1000 = 20.
								intent.putExtra( "extra_key_percent", (int) ( ( freedMemory * 100 ) / totalMemory ) );
								startActivity( intent );
								finish();
							}
						}, 1500 );
				}
			} );
	
		// Dismisses the notification with id 1000 whenever this screen is created.
		ActivityHelper.cancelNotification( this, 1000 );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}
	
	@Override
	public void onPause()
	{
		try
		{
			// Both receivers sit in one try block, so an exception from the first skips the second
			// unregister.
			LocalBroadcastManager.getInstance( this ).unregisterReceiver( totalUpdateReceiver );
			LocalBroadcastManager.getInstance( this ).unregisterReceiver( singleUpdateReceiver );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A non-negative position marks a row the adapter recorded; the position is reset first so
		// the row is handled only once.
		int selectedPosition = memoryAdapter.getSelectedPosition();
		if( memoryAdapter.getSelectedPosition() >= 0 )
		{
			memoryAdapter.resetSelectedPosition();
			
			AppInfo appInf = memoryAdapter.getItems().get( selectedPosition );
			String pkgName = appInf.getPackageName(); 
			// If that package now reports zero usage, its provider row is zeroed, the row is
			// dropped, and the freed total is recomputed.
			if( MemoryCleaner.getInstance( getApplicationContext() ).getMemoryUsage( pkgName ) == 0 )
			{
				ContentValues values = new ContentValues();
				values.put( "memory", 0 );
				getContentResolver().update( Uri.parse( AppSettings.store.getContentUris()
																		.getString( "CONTENT_URI_KEY_APP_USAGE" ) ),
																		values,
																		"package=?",
																		new String[]
																		{
						pkgName
																			} );
				
				memoryAdapter.removeItem( selectedPosition );
				
				long freedMem = memoryAdapter.getSelectedSize();
				releaseText.setText( FileSizeFormatter.formatBytesOptionalUnit( freedMem, false ) );
			}
		}
		
		// Registration on every resume pairs with the unregistration in onPause, so the receivers
		// only run while the activity is in the foreground.
		LocalBroadcastManager.getInstance( this ).registerReceiver( totalUpdateReceiver,
				new IntentFilter( "com.gn.memory.totalupdate" ) );
		LocalBroadcastManager.getInstance( this ).registerReceiver( singleUpdateReceiver,
				new IntentFilter( "com.gn.memory.singleupdate" ) );
		
		MemInfoReporter.getInstance( getApplicationContext() ).start();
		MemoryCleaner.getInstance( getApplicationContext() ).startCleaning();
		
		// The list is always reloaded on resume, after the reporter and cleaner have been started.
		loadAppUsage();	
	}

	/**
	 * Replaces the adapter's whole item list and forces a full rebind.
	 */
	private void refreshList( ArrayList<AppInfo> usages )
	{
		memoryAdapter.setItems( usages );
		memoryAdapter.notifyDataSetChanged();
	}
	
	private void loadAppUsage()
	{
		// Reloading during an animation would reset the data set under it, so the call returns
		// without querying.
		if( memoryList.isAnimating() )
			return;
		
		String projection[] =
		{ "_id", "package", "memory", "retain" };
		
		// "memory != 0" leaves out apps that cleanApps has already zeroed. Rows with retain 0,
		// which start out ticked, sort first, and within each group the largest memory comes
		// first.
		Cursor usageCur = getContentResolver().query( Uri.parse( AppSettings.store.getContentUris()
																		.getString( "CONTENT_URI_KEY_APP_USAGE" ) ),
				projection,
				"memory != 0",
				null,
				"retain ASC,memory DESC" );
		
		final ArrayList<AppInfo> usages = new ArrayList<AppInfo>();
		long freedMemory = 0;
		
		PackageManager pckmgr = getPackageManager();
		ArrayList<Long> freedMemories = new ArrayList<Long>();
		
		// On an empty cursor isAfterLast is already true, so the loop does not run.
		usageCur.moveToFirst();
		while( !usageCur.isAfterLast() )
		{
			String packageName = usageCur.getString( usageCur.getColumnIndex( "package" ) );
       
			// Packages the PackageManager no longer knows throw NameNotFoundException and are
			// skipped, so they are neither listed nor counted.
			try
			{
				ApplicationInfo ai = pckmgr.getPackageInfo( packageName, 0 ).applicationInfo;
				AppInfo appInf = new AppInfo();
				appInf.setLabel( ai.loadLabel( pckmgr ).toString() );
				appInf.setPackageName( ai.packageName );
				appInf.setUid( ai.uid );
				appInf.setMemory( usageCur.getLong( usageCur.getColumnIndex( "memory" ) ) );
				appInf.setMemoryText( FileSizeFormatter.formatBytes( appInf.getMemory() ) );
				// Apps that are not retained start out checked for cleaning
				appInf.setChecked( usageCur.getInt( usageCur.getColumnIndex( "retain" ) ) == 0 );
				
				usages.add( appInf );
				// Only ticked rows add to the total; for example, an unretained 300 MB app plus a
				// retained 100 MB app gives 300 MB.
				if( appInf.isChecked() )
				{
					freedMemories.add( appInf.getMemory() );
					freedMemory += appInf.getMemory();
				}
			}
			catch( PackageManager.NameNotFoundException e )
			{
				e.printStackTrace();
			}
			
			usageCur.moveToNext();
		}
		usageCur.close();
		
		// An empty result hides the total and its unit and returns early, leaving the progress
		// wheel and the adapter's previous items untouched.
		if( usages.size() == 0 )
		{
			releaseText.setVisibility( View.INVISIBLE );
			unitText.setVisibility( View.INVISIBLE );
			
			return;
		}
		else
		{
			releaseText.setVisibility( View.VISIBLE );
			unitText.setVisibility( View.VISIBLE );
			releaseText.setText( FileSizeFormatter.formatBytesOptionalUnit( freedMemory, false ) );
			unitText.setText( FileSizeFormatter.getSizeUnit( freedMemory ) );
		}
		progressWheel.setVisibility( View.GONE );
		
		// The first load, when the adapter has no items yet, is posted to run on a later pass of
		// the main looper; later loads refresh immediately.
		if( memoryAdapter.getItems() == null )
		{
			new Handler().post( new Runnable()
				{
					@Override
					public void run()
					{
						refreshList( usages );
					}
				} );
		}
		else
		{
			refreshList( usages );
		}
	}
	
	/**
	 * Records the wall-clock time on the calling thread. A worker thread then kills each package's
	 * background processes and zeroes its provider row, so later queries leave it out.
	 * killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission.
	 */
	private void cleanApps( final ArrayList<String> packages )
	{
		AppSettings.store.getPreferences().putLong( "KEY_CLEAN_TIMESTAMP", System.currentTimeMillis() );

		new Thread( new Runnable()
			{

				@Override
				public void run()
				{
					ActivityManager actvmgr = (ActivityManager) getSystemService( ACTIVITY_SERVICE );

					for( String pckg : packages )
					{
						actvmgr.killBackgroundProcesses( pckg );
						ContentValues values = new ContentValues();
						values.put( "memory", 0 );
						getContentResolver().update(
								Uri.parse( AppSettings.store.getContentUris().getString( "CONTENT_URI_KEY_APP_USAGE" ) ),
								values,
								"package=?",
								new String[]
								{
										pckg
								} );
					}
				}

			} ).start();
	}
	
	/**
	 * A new MemoryItemAnimator replaces the zero-duration one: 600 ms for removal and change, 300
	 * ms for moves.
	 */
	private void configureItemAnimator()
	{
		memoryList.setItemAnimator( new MemoryItemAnimator() );
		memoryList.getItemAnimator().setRemoveDuration( 600 );
		memoryList.getItemAnimator().setChangeDuration( 600 );
		memoryList.getItemAnimator().setMoveDuration( 300 );
	}

	@Override
	public void onItemSelected( int position )
	{
		
	}

	@Override
	public void onItemRemoved( int position )
	{
		
		// Like onSelectionChanged, this recomputes the freed total from the adapter's current
		// selection and updates both the number and its unit.
		long freedMem = memoryAdapter.getSelectedSize();
		
		releaseText.setText( FileSizeFormatter.formatBytesOptionalUnit( freedMem, false ) );
		unitText.setText( FileSizeFormatter.getSizeUnit( freedMem ) );
	}

	@Override
	public void onSelectionChanged()
	{
		long freedMem = memoryAdapter.getSelectedSize();
		
		releaseText.setText( FileSizeFormatter.formatBytesOptionalUnit( freedMem, false ) );
		unitText.setText( FileSizeFormatter.getSizeUnit( freedMem ) );
	}
}
