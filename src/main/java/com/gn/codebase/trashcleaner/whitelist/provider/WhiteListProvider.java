/*
 * Exposes the white_list table through a content provider. Delete, insert and query send each URI
 * through the shared uriMatcher, where code 1 means the whole table and code 2 means one row by
 * id. The database helper is made in onCreate, and each operation opens the writable database.
 * Changes notify observers of the URI, so cursors returned by query can react to them.
 */
package com.gn.codebase.trashcleaner.whitelist.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public abstract class WhiteListProvider extends ContentProvider {

    /**
     * Shared by all instances; it starts empty, match() returns NO_MATCH for any URI not added to
     * it, and such URIs throw.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    protected WhiteListDbHelper dbHelper;
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        db = dbHelper.getWritableDatabase();
        String where;
        // match code 1: whole table, 2: single row by id
        switch (uriMatcher.match(uri)) {
            case 1:
                where = selection;
                break;
            case 2:
                String seg = uri.getPathSegments().get(1);
                where = "_id=" + DatabaseUtils.sqlEscapeString(seg) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // A null where on a whole-table URI deletes every row, and observers are notified even
        // when nothing was deleted.
        int deleteCount = db.delete("white_list", where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase db;
        db = dbHelper.getWritableDatabase();
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long row = db.insert("white_list", null, contentValues);
        // insert returns -1 on failure; a new id such as 12 gives the URI with /12 appended.
        if (row > 0) {
            Uri newUri = ContentUris.withAppendedId(uri, row);
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new WhiteListDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db;
        Cursor cursor;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case 1:
                builder.setTables("white_list");
                break;
            case 2:
                // The row id from path segment 1 leads the selection arguments.
                builder.setTables("white_list");
                builder.appendWhere("_id=?");
                String[] id = {uri.getPathSegments().get(1)};
                // For example, .../white_list/5 with arguments {"abc"} gives {"5", "abc"},
                // matching the appended _id=? that comes before the caller's selection.
                selectionArgs = selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        db = dbHelper.getWritableDatabase();
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the cursor on this URI lets it learn of the changes that delete and insert
        // announce.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
