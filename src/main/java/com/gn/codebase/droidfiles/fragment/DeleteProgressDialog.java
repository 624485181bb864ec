/*
 * Deletes a selection of file items on a background task while showing a progress dialog that
 * cannot be dismissed. The task first counts every entry so the bar has a maximum, then deletes
 * recursively and reports each removed path. The hosting activity must implement DeleteListener,
 * and it is told when deletion starts, after each item, and at the end: false on completion, true
 * on Cancel. Each item is handled as a plain File or as a DocumentFile, depending on whether
 * FileItem.document is null. The selection is passed only through the constructor, never through
 * the arguments Bundle.
 */
package com.gn.codebase.droidfiles.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.helper.UsageTracker;
import com.gn.codebase.droidfiles.data.FileItem;
import com.gn.file.codebase.view.numberprogressbar.NumberProgressBar;

import java.io.File;
import java.util.LinkedList;

public class DeleteProgressDialog extends DialogFragment 
{

	private TextView 			calculatingText;
	private NumberProgressBar 	progressBar;

	private LinkedList<Integer> pendingIds;
	/**
	 * Keys are ids and values are the items to delete. The map is held by reference only and is
	 * lost if the system re-creates the fragment.
	 */
	private SparseArray<FileItem> selectedItems;

	/**
	 * Set in onAttach and cleared in onDetach, so task callbacks that run after the fragment
	 * leaves its activity see null.
	 */
	DeleteListener listener;


    /**
     * The system uses this constructor when it re-creates the fragment; selectedItems then stays
     * null, and onCreateDialog closes the dialog.
     */
    public DeleteProgressDialog() {
    }

	@SuppressLint("ValidFragment")
	public DeleteProgressDialog(SparseArray<FileItem> selectedItems){
        this.selectedItems = selectedItems;
    }


	/**
	 * The Bundle stays empty, so only the constructor carries the selection.
	 */
	static DeleteProgressDialog newInstance( SparseArray<FileItem> selectedItems)
	{
		Bundle bundle		               = new Bundle();
		DeleteProgressDialog dialog = new DeleteProgressDialog( selectedItems );
		dialog.setArguments(bundle);

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		try 
		{
			listener = (DeleteListener) activity;
		} 
		catch( ClassCastException ex )
		{
			throw new ClassCastException(activity.toString()+" must implement NoticeDialogListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDroidFilesAlertDialogStyle);
		LayoutInflater inflater		= LayoutInflater.from(getActivity());
		View   view 			    = inflater.inflate(R.layout.layout_delete, null);

		progressBar 				= (NumberProgressBar) view.findViewById(R.id.delete_progress);
		calculatingText             = (TextView)          view.findViewById(R.id.calculating);

		Dialog dialog = builder.setTitle(R.string.dialog_deleting)
				.setView(view)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						// onPostExecute is not called for a cancelled AsyncTask, so the listener
						// hears about cancellation here. The recursive helpers check isCancelled,
						// so the background work stops at the next directory or item.
						deleteTask.cancel(true);
						DeleteProgressDialog.this.dismiss();
						DeleteProgressDialog.this.listener.onDeletionStateChanged(true);
					}
				}).create();

		// Together with the key listener below, this leaves Cancel as the only way to close the
		// dialog while deletion runs.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new Dialog.OnKeyListener() 
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Consuming Back stops the dialog from closing while the task keeps running.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				return false;
			}
		});

		// An AsyncTask runs only once, so a second execute() on the same instance throws
		// IllegalStateException. onCreateDialog must therefore not run twice here. An instance
		// the system re-created has no selection, and the task stayed with the old one, so it
		// closes.
		if ( selectedItems == null )
			dismiss();
		else
			deleteTask.execute();

		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}


	/**
	 * Created along with the fragment instance, so each dialog owns exactly one task, which can
	 * run once.
	 */
	private AsyncTask<Void, ProgressUpdate, Void> deleteTask = new AsyncTask<Void, ProgressUpdate, Void>()
	{
		int deletedCount;

		// Counts the item itself if it exists, plus every descendant. A folder holding two files
		// gives 3. A directory whose listing returns null counts only itself, and once the task is
		// cancelled the count is 0.
		private int countItems(FileItem f) 
		{
			if ( isCancelled() )
				return 0;

			int count = f.exists() ? 1 : 0 ;
			
			if ( f.isDirectory() )             
			{
				if (f.document == null)        // file item is a non-document file
				{
					File[] files = new File(f.path).listFiles();
					if ( files == null)
						return count;
					
					for (File file : files) 
						count += countItems( FileItem.fromFile( file ) );
				}
				else                           // file item is a document
				{	
						DocumentFile[] files = f.document.listFiles();
						if ( files == null)
							return count;
							
						for (DocumentFile file : files)         
							count += countItems( FileItem.fromDocument( f.path + "/" + file.getName() , file));  							
				}
			}
			return count;
		}

		private void deleteFile(File file) 
		{
			String path = file.getPath();
			// The size is read before deleting, since File.length() returns 0 once the file is
			// gone.
			long size   = file.length() ;
			String absolutePath = file.getAbsolutePath();
			if ( file.delete() )
			{
				UsageTracker.INSTANCE.updateSizes( path , size , false );
				deletedCount++;	
				// maxProgress 0 marks this as a step update rather than the total announcement.
				publishProgress( new ProgressUpdate( 0,  deletedCount , absolutePath ));
			}
		}

		private void deleteDocument(String path , DocumentFile file )
		{
			long size  = file.length() ;
			if ( file.delete() ){
				UsageTracker.INSTANCE.updateSizes( path , size , false );
				deletedCount++;	
				publishProgress( new ProgressUpdate( 0,  deletedCount , path ));
			}
		}


		// Children go first because File.delete() fails on a non-empty directory, and the
		// directory itself is removed last.
		private void deleteDirectory( File f) 
		{
			if ( isCancelled() ) 
				return;

			if ( ! f.isDirectory() )
				return;

			File[] files = f.listFiles();
			if ( files != null )
			{
				for ( final File file : files )          
				{
					if ( file.isDirectory() )
						deleteDirectory(file);
					else  
						deleteFile(file);
				}
			}

			// The path is captured before the delete so that the progress update can still report
			// it.
			final String path = f.getAbsolutePath();
			f.delete();
			deletedCount++;	
			publishProgress( new ProgressUpdate( 0,  deletedCount , path));
		}

		private void deleteDocumentTree(String path , DocumentFile f) 
		{
			if ( isCancelled() ) 
				return;

			if ( ! f.isDirectory() )
				return;

			DocumentFile[] files = f.listFiles();
			if ( files != null ) {
				for ( final DocumentFile file : files )          
				{
					final String newPath = path + "/" + file.getName();
					if ( file.isDirectory() ){
						deleteDocumentTree( newPath , file);
					} else  {
						deleteDocument( newPath , file);
					}
				}
			}

			f.delete();
			deletedCount++;
			publishProgress( new ProgressUpdate( 0,  deletedCount , path));
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			// Two passes: count every entry of every selected item, publish the total once, then
			// delete.
			final int size = selectedItems.size();
			int totalCount = 0;

			int[] 			  ids        = new int[size];
			FileItem[]        items      = new FileItem[size];


			for (int i = 0; i < ids.length; i++) 
			{
				ids[i]	   = selectedItems.keyAt( i);
				items[i]   = selectedItems.valueAt( i );

				totalCount+= countItems(items[i]);
			}

			// The total travels in maxProgress with progress 0 and no path; onProgressUpdate reads
			// progress 0 as the signal to set up the bar.
			publishProgress(new ProgressUpdate(totalCount, 0, null));

			for (FileItem f : items )
			{
				if ( isCancelled() )
					break;

				// Items already gone, for example removed inside a folder deleted earlier, are
				// skipped.
				if ( ! f.exists() ) 
					continue;

				if ( f.isDirectory() )
				{
					if ( f.document == null )
						deleteDirectory (  new File(f.path) );
					else 
						deleteDocumentTree( f.path  , f.document );
				}
				else
				{	
					if ( f.document == null )
						deleteFile(new File(f.path) );
					else 
						deleteDocument( f.path , f.document);
				}

			}

			return null;
		}

		// Runs only if the task was not cancelled. dismissAllowingStateLoss avoids an exception if
		// the activity has already saved its state. A fragment detached while the task ran (its
		// activity went away) has no dialog to close and no one to tell.
		@Override
		protected void onPostExecute(Void result) 
		{
			if ( listener == null )
				return;
			DeleteProgressDialog.this.dismissAllowingStateLoss();
			DeleteProgressDialog.this.listener.onDeletionStateChanged(false);
		}

		@Override
		protected void onProgressUpdate(ProgressUpdate... update) 
		{	
			final ProgressUpdate current = update[0];
			// Step updates never carry 0 because deletedCount is incremented before each publish.
			// With a total of 3 the bar gets setMax(3), then 1, 2 and 3.
			if ( current.progress == 0)
			{
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(current.maxProgress);
				calculatingText.setVisibility(View.GONE);
				return;
			}
		
			progressBar.setProgress(current.progress);
			// The bar still advances after detach, but the deleted path is reported only while a
			// listener is attached.
			if ( listener != null )
				listener.onItemDeleted( current.path );
		}

		@Override
		protected void onPreExecute() 
		{
			// Runs on the main thread before doInBackground. The listener is not null-checked
			// because execute() is only called from onCreateDialog, after onAttach.
			deletedCount       = 0;
			pendingIds         = new LinkedList<Integer>();
			listener.onDeletionStarted();
		}
	};

	/**
	 * Implemented by the hosting activity; every callback arrives on the main thread from the task
	 * or the Cancel button.
	 */
	public interface DeleteListener 
	{    
		public abstract void onDeletionStarted();
		public abstract void onDeletionStateChanged( boolean cancelled );
		public abstract void onItemDeleted( String path );
	}



	/**
	 * Used in two forms: the total announcement (maxProgress set, progress 0) and per-item steps
	 * (progress at 1 or more, with a path).
	 */
	private class ProgressUpdate 
	{
		public int maxProgress;						
		public int progress;						
		public String path;

		public ProgressUpdate(int maxProgress, int progress , String path ) {
			this.maxProgress 	= maxProgress;
			this.progress    	= progress   ;
			this.path	        = path       ;

		}
	}

	
}
