package com.gn.codebase.trashcleaner.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * Opens a database shipped under assets/databases, copying it into the app's databases folder.
 */
public class DbHelper extends SQLiteAssetHelper {

	public DbHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * A copy older than the given version is replaced by the shipped one instead of upgraded.
	 */
	public void copyDatabase(int version) {
		setForcedUpgrade(version);
	}
}
