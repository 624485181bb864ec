/*
 * Maps content URIs onto four SQLite tables in app_info.db. The matched code picks the table, with
 * (code - 1) / 2 indexing TABLES. An even code adds an _id condition to the caller's selection and
 * puts the id first among the arguments. Reads register the cursor for change notification and
 * writes call notifyChange, so observers of the URI refresh. applyBatch wraps the base class's
 * one-by-one operations in a transaction on the same database.
 */
package com.gn.clean.codebase.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A content provider over the app_info, app_usage, white_list and hibernate_list tables.
 * Subclasses register URIs on the shared static uriMatcher: odd codes 1, 3, 5, 7 match a whole
 * table in that order, and the even code after each one matches a single row by numeric id.
 */
public abstract class AppInfoProvider extends ContentProvider {

    /**
     * Static, so all instances share one matcher; getTable accepts only codes 1 to 8 from it.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Order matters: index i belongs to codes 2i+1 and 2i+2, and onUpgrade drops exactly these
     * tables.
     */
    private static final String[] TABLES = {"app_info", "app_usage", "white_list", "hibernate_list"};

    protected AppInfoDbHelper dbHelper;

    /**
     * Returns the table for a matched code; unknown URIs throw.
     */
    private String getTable(Uri uri) {
        int code = uriMatcher.match(uri);
        // NO_MATCH is -1, so an unregistered URI fails here instead of indexing out of range.
        if (code < 1 || code > TABLES.length * 2) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Example: code 5 gives (5 - 1) / 2 = 2, white_list; code 6 gives 5 / 2 = 2, the same
        // table.
        return TABLES[(code - 1) / 2];
    }

    /**
     * For a row URI the id from its last segment is ANDed with the caller's selection; the id
     * leads the arguments.
     */
    private String getSelection(Uri uri, String selection) {
        // -1 % 2 is -1 in Java, so an unknown URI counts as a row URI here; query, update and
        // delete evaluate getTable first, which throws before this matters.
        if (uriMatcher.match(uri) % 2 == 1) {
            return selection;
        }
        // Example: selection "package=?" becomes "_id=? AND (package=?)"; the parentheses keep an
        // OR in the caller's selection from escaping the id condition.
        return "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
    }

    private String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        if (uriMatcher.match(uri) % 2 == 1) {
            return selectionArgs;
        }
        int count = selectionArgs != null ? selectionArgs.length : 0;
        String[] args = new String[count + 1];
        // parseId reads the last path segment as a long, so for .../app_info/7 the arguments
        // become "7" followed by the caller's, matching _id=? coming first.
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new AppInfoDbHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table = getTable(uri);
        Cursor cursor = dbHelper.getReadableDatabase().query(table, projection,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Registers the cursor on the uri, so notifyChange from a write tells its loaders to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Only table URIs accept inserts; a row URI or an unknown code is refused before the
        // database is touched.
        if (uriMatcher.match(uri) % 2 != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long row = dbHelper.getWritableDatabase().insert(getTable(uri), null, contentValues);
        // SQLite insert returns -1 on failure, and autoincrement ids start at 1, so any positive
        // value is a new row.
        if (row > 0) {
            Uri newUri = ContentUris.withAppendedId(uri, row);
            // Notifies on the new row's URI; cursors registered through setNotificationUri also
            // watch descendants, so one on the table URI reloads too.
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().update(getTable(uri), contentValues,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        // Notifies only when rows changed, whereas delete notifies even when nothing was removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().delete(getTable(uri),
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Runs the whole batch in one transaction; a failing operation rolls all of them back.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The base implementation calls this provider's insert, update and delete in turn, and
            // they all use the same writable database, so they join this transaction; a thrown
            // exception skips setTransactionSuccessful and endTransaction then rolls back.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Opens app_info.db at schema version 1.
     */
    protected static class AppInfoDbHelper extends SQLiteOpenHelper {
        public AppInfoDbHelper(Context context) {
            super(context, "app_info.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // app_type: 0 user app, 1 system app.
            db.execSQL("create table app_info(_id integer primary key autoincrement,package text,app_name text,app_type integer default 0)");
            db.execSQL("create table app_usage(_id integer primary key autoincrement,package text,memory integer default 0,pid integer default 0,retain integer default 0,cpu_usage real default 0)");
            db.execSQL("create table white_list(_id integer primary key autoincrement,package text)");
            db.execSQL("create table hibernate_list(_id integer primary key autoincrement,package text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades keep no data: every table is dropped and onCreate builds them again empty.
            for (String table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }
}
