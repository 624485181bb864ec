/*
 * Holds static menu tables built from ViewConfig entries, each with a numeric action id, a
 * drawable id and a string id. The same action objects are shared by the folder, file and
 * multi-select arrays. Entries with id -1 and zero resource ids sit between groups of actions in
 * each array.
 */
package com.gn.codebase.droidfiles.util;

import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.data.ViewConfig;

public class MenuActions
{

	/**
	 * Public and never assigned here, so it stays 0 unless other code sets it.
	 */
	public static int defaultMenuId;

	/**
	 * Static fields are initialized in source order, so these ids must stay above the ViewConfig
	 * constants; moved below them, the constants would read 0.
	 */
	private static int	copyIconId			           =   R.drawable.ic_action_copy;
	private static int	moveIconId			           =   R.drawable.ic_action_move;
	private static int	folderIconId		           =   R.drawable.ic_action_folder;
	private static int	sendIconId			           =   R.drawable.ic_action_send;
	private static int	selectAllIconId		           =   R.drawable.ic_action_select_all;
	private static int	selectMoreIconId	           =   R.drawable.ic_action_select_more;
	private static int	deleteIconId		           =   R.drawable.ic_action_delete;
	private static int	bookmarkIconId		           =   R.drawable.ic_action_bookmark;
	private static int	aboutIconId			           =   R.drawable.ic_action_about;
	private static int	homeIconId			           =   R.drawable.ic_action_home;
	private static int	renameIconId			       =   R.drawable.ic_action_rename;

	/**
	 * String resource ids used as titles, paired with the icons above in each ViewConfig.
	 */
	private static int	copyTitleId			           =   R.string.action_copy;
	private static int	moveTitleId			           =   R.string.action_move;
	private static int	newFolderTitleId	           =   R.string.action_new_folder;
	private static int	sendTitleId			           =   R.string.action_send;
	private static int	selectAllTitleId	           =   R.string.action_select_all;
	private static int	selectMoreTitleId	           =   R.string.action_select_more;
	private static int	deleteTitleId		           =   R.string.action_delete;
	private static int	addBookmarkTitleId	           =   R.string.action_add_bookmark;
	private static int	aboutTitleId		           =   R.string.action_about;
	private static int	homeTitleId			           =   R.string.action_home;
	private static int 	renameTitleId 		           =   R.string.action_rename;

	// File actions
	private static final ViewConfig	SEND_ACTION  	   = new ViewConfig(4,  sendIconId,       sendTitleId);
	/**
	 * Action ids 1 to 11 are distinct across all constants; -1 is used only by the entries between
	 * groups.
	 */
	private static final ViewConfig	RENAME_ACTION      = new ViewConfig(11, renameIconId,     renameTitleId);
	private static final ViewConfig	ABOUT_ACTION 	   = new ViewConfig(9,  aboutIconId, 	  aboutTitleId);
	private static final ViewConfig	BOOKMARK_ACTION    = new ViewConfig(8,  bookmarkIconId,	  addBookmarkTitleId);
	private static final ViewConfig	NEW_FOLDER_ACTION  = new ViewConfig(3,  folderIconId, 	  newFolderTitleId);
	private static final ViewConfig	HOME_ACTION 	   = new ViewConfig(10, homeIconId, 	  homeTitleId);
	private static final ViewConfig	COPY_ACTION 	   = new ViewConfig(1,  copyIconId, 	  copyTitleId);
	private static final ViewConfig	MOVE_ACTION 	   = new ViewConfig(2,  moveIconId, 	  moveTitleId);
	private static final ViewConfig	DELETE_ACTION 	   = new ViewConfig(7,  deleteIconId, 	  deleteTitleId);

	// Multi select actions
	private static final ViewConfig	SELECT_ALL_ACTION  = new ViewConfig(6,  selectAllIconId,  selectAllTitleId);
	/**
	 * Ends both the folder and the file arrays, while the multi-select array ends with
	 * SELECT_ALL_ACTION instead.
	 */
	private static final ViewConfig	SELECT_MORE_ACTION = new ViewConfig(5,  selectMoreIconId, selectMoreTitleId);


	/**
	 *      Folder actions
	 */

	public static final ViewConfig[] folderMenuActions 	   = { BOOKMARK_ACTION, NEW_FOLDER_ACTION, new ViewConfig(-1,0,0), HOME_ACTION, SELECT_MORE_ACTION };



	/**
	 *      File Actions
	 */

	public static final ViewConfig[] fileMenuActions	   = { SEND_ACTION, BOOKMARK_ACTION, new ViewConfig(-1,0,0) , RENAME_ACTION ,ABOUT_ACTION, new ViewConfig(-1,0,0) ,
																   MOVE_ACTION, COPY_ACTION, DELETE_ACTION, new ViewConfig(-1,0,0) , SELECT_MORE_ACTION};
	/**
	 *      Multi Select  Actions
	 */

	public static final ViewConfig[] multiSelectMenuActions = { SEND_ACTION, MOVE_ACTION, COPY_ACTION, new ViewConfig(-1,0,0) , DELETE_ACTION, new ViewConfig(-1,0,0) , SELECT_ALL_ACTION};


}
