/*
 * Creates the SQLite file that holds bookmarks (name, path) and opened-file history (name, path,
 * extension, time), each with an autoincrement _id.
 */
package com.gn.codebase.droidfiles.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the bookmark (shortcut) and history tables that ShortcutProvider serves.
 */
public class ShortcutDatabaseHelper extends SQLiteOpenHelper {

    public ShortcutDatabaseHelper(Context context) {
        // Schema version 1; onUpgrade runs only when this number is raised.
        super(context, "droid_files.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE shortcut (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT)");
        // time holds the millisecond timestamps that the history writers store.
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT, extension TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
