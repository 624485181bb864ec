package com.gn.codebase.droidfiles.util;

import android.os.FileObserver;

/**
 * Forwards FileObserver events on one path to a FileActionListener. onEvent runs on FileObserver's
 * own thread, not the main thread, so the listener callbacks do too.
 */
public class FileWatcher extends FileObserver
{

	private FileActionListener listener;
	public FileWatcher( String path )
	{
		// every event except ACCESS, ATTRIB and CLOSE_NOWRITE
		super(path, MODIFY | CLOSE_WRITE | OPEN | MOVED_FROM | MOVED_TO | CREATE | DELETE | DELETE_SELF | MOVE_SELF);
	}

	/**
	 * Clears the listener first, so events delivered while stopping are dropped.
	 */
	public void detach() {
		listener	 = null;
		stopWatching();
	}

	/**
	 * Sets the listener before watching starts, so no early event finds it null.
	 */
	public void attach( FileActionListener listener ) {
		this.listener	 = listener;
		startWatching();
	}

	@Override
	public void onEvent(int event, String path) 
	{
		// Read once, since detach may clear the field on the main thread while this runs.
		final FileActionListener listener = this.listener;
		// Drops events without a path and any that arrive while no listener is attached.
		if ( path == null || listener == null) 
		{
			return;
		}

		// Bits are tested independently. An event carrying several bits calls each matching
		// callback, in the order below.
		if ((event & CREATE) !=0       )	listener.onFileCreated(path);          //A new file or subdirectory was created under the monitored directory
		if ((event & OPEN) !=0         )	listener.onFileOpened(path); 		   //Defined as a file is opened (open)
		if ((event & MODIFY) !=0       )	listener.onFileModified(path);	 	   //Defined as a file is modified
		if ((event & DELETE) !=0       )	listener.onFileDeleted(path);		   //A file or directory was deleted under the monitored directory
		if ((event & DELETE_SELF) !=0  )	listener.onSelfDeleted(path);		   //The monitored file or directory was deleted

		if ((event & MOVED_FROM) != 0  )    listener.onFileMovedFrom(path);        //A file or subdirectory was moved from the monitored directory
		if ((event & MOVED_TO) != 0    )    listener.onFileMovedTo(path);          //A file or subdirectory was moved to the monitored directory
		if ((event & MOVE_SELF) !=0    )	listener.onSelfMoved(path);		       //The monitored file or directory was moved

		if ((event & CLOSE_WRITE) !=0  )	listener.onFileClosed(path);		   //A file opened for writing was closed

	}

}
