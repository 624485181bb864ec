/*
 * Creates and versions the SQLite file trash_cleaner.db, whose single table white_list holds an
 * autoincrement id plus name, package and integer trash_group columns.
 */
package com.gn.codebase.trashcleaner.whitelist.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WhiteListDbHelper extends SQLiteOpenHelper {
    public WhiteListDbHelper(Context context) {
        super(context, "trash_cleaner.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table white_list(_id integer primary key autoincrement,name text,package text,trash_group integer)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all its rows and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS white_list");
        onCreate(db);
    }
}
