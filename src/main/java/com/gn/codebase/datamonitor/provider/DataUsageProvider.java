/*
 * Maps content URIs onto two SQLite tables, runs queries, inserts, updates and deletes against
 * them, and notifies observers of changes. Every operation finds its table with getTable. For row
 * URIs it also rewrites the selection and arguments so the row id comes first. The shared static
 * uriMatcher starts empty, so every call throws IllegalArgumentException until a subclass adds
 * URIs with codes 1 to 4. The helper built in onCreate opens the database only on first use.
 */
package com.gn.codebase.datamonitor.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Base content provider for the data usage tables: app_data (one row per package: uid, bytes
 * received and sent, and the traffic counters' last reading) and base_data (one row per total,
 * "total" or "mobile", with the same byte columns). Subclasses register the URIs: odd codes a
 * table, the even code after it one row by id.
 */
public abstract class DataUsageProvider extends ContentProvider {
    private static final int APP_DATA = 1;
    private static final int APP_DATA_ID = 2;
    private static final int BASE_DATA = 3;
    private static final int BASE_DATA_ID = 4;

    /**
     * Static, so URIs added by one subclass are seen by every instance in the process.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    protected SQLiteOpenHelper dbHelper;

    /**
     * The table a URI names; throws for a URI no subclass registered.
     */
    private static String getTable(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case APP_DATA:
            case APP_DATA_ID:
                return "app_data";
            case BASE_DATA:
            case BASE_DATA_ID:
                return "base_data";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private static boolean isRowUri(Uri uri) {
        int match = uriMatcher.match(uri);
        return match == APP_DATA_ID || match == BASE_DATA_ID;
    }

    /**
     * For a row URI, the selection narrowed to that row's id, which leads the arguments.
     */
    private static String getSelection(Uri uri, String selection) {
        if (!isRowUri(uri)) return selection;
        // For .../app_data/5 with selection "uid=? OR uid=?", this yields "_id=? AND (uid=? OR
        // uid=?)". The brackets keep the OR from escaping the id test.
        return "_id=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        if (!isRowUri(uri)) return selectionArgs;
        int count = selectionArgs != null ? selectionArgs.length : 0;
        String[] args = new String[count + 1];
        // The id comes from the last path segment and is placed first to match the leading _id=?;
        // for example, args ["100"] become ["5", "100"].
        args[0] = uri.getLastPathSegment();
        if (count > 0) System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(getTable(uri), projection,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets the cursor refresh when a later change is notified on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTable(uri);
        long rowId = dbHelper.getWritableDatabase().insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure, for example a duplicate package or name
        // that breaks the UNIQUE constraint. AUTOINCREMENT ids start at 1.
        if (rowId > 0) {
            // The new id is appended to the given URI, and observers are told about that row URI.
            Uri rowUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = dbHelper.getWritableDatabase().update(getTable(uri), values, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        // Observers hear of an update only when at least one row changed.
        if (rows > 0) getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = dbHelper.getWritableDatabase().delete(getTable(uri), getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        if (rows > 0) getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 of data_usage.db; onCreate builds both tables the first time the database
            // is opened.
            super(context, "data_usage.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The last_ columns default to 0, so a new row starts with zero totals and zero last
            // readings.
            db.execSQL("CREATE TABLE app_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT UNIQUE NOT NULL, "
                    + "uid INTEGER, rx INTEGER DEFAULT 0, tx INTEGER DEFAULT 0, last_rx INTEGER DEFAULT 0, last_tx INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE base_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE NOT NULL, "
                    + "rx INTEGER DEFAULT 0, tx INTEGER DEFAULT 0, last_rx INTEGER DEFAULT 0, last_tx INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
