/*
 * Serves the shortcut and history SQLite tables through a ContentProvider. Each operation maps the
 * URI through uriMatcher to a table name and throws IllegalArgumentException when the URI does not
 * match. dbHelper, created in onCreate, supplies the database that every call opens. Writes notify
 * the ContentResolver, so cursors returned by query, which register the queried URI, can reload.
 * Bulk insert accepts only the shortcut table, while delete also accepts single-row URIs for both
 * tables.
 */
package com.gn.codebase.droidfiles.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Base content provider for the shortcut and history tables.
 */
public abstract class ShortcutProvider extends ContentProvider {

    /**
     * These are the codes uriMatcher returns. Codes 1 and 3 address whole tables, and codes 2 and
     * 4 address a single row whose id is the second path segment.
     */
    private static final int SHORTCUT = 1;
    private static final int SHORTCUT_ID = 2;
    private static final int HISTORY = 3;
    private static final int HISTORY_ID = 4;

    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    protected ShortcutDatabaseHelper dbHelper;

    /**
     * All rows go in one transaction. insertOrThrow throws on a failed row, so endTransaction runs
     * without setTransactionSuccessful and the whole batch is rolled back; the exception then
     * propagates instead of a count. On success this returns values.length and sends one
     * notification for the whole batch.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        String table;
        int rowsAffected = 0;
        switch (uriMatcher.match(uri)) {
            case SHORTCUT:
                table = "shortcut";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        try {
            sqlDB.beginTransaction();
            for (ContentValues value : values) {
                long rowId = sqlDB.insertOrThrow(table, null, value);
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }
            sqlDB.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            rowsAffected = values.length;
        }
        finally {
            sqlDB.endTransaction();
        }
        return rowsAffected;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        String baseWhere = null;
        String[] whereArgs = selectionArgs;
        String table = null;
        switch (uriMatcher.match(uri)) {
            case SHORTCUT:
                table = "shortcut";
                break;
            case SHORTCUT_ID:
                String id = uri.getPathSegments().get(1);
                // The row id becomes the first bound argument, and any caller selection is wrapped
                // in parentheses and ANDed. For example, id 5 with selection "name=?" and args
                // {"x"} gives "_id=? AND (name=?)" with {"5","x"}.
                baseWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                whereArgs = prependArg(id, selectionArgs);
                table = "shortcut";
                break;
            case HISTORY:
                table = "history";
                break;
            case HISTORY_ID:
                String id2 = uri.getPathSegments().get(1);
                baseWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                whereArgs = prependArg(id2, selectionArgs);
                table = "history";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Table-wide URIs pass the caller's selection through unchanged, and a null selection
        // deletes every row of the table. The notification is sent even when no row matched.
        rowsDeleted = sqlDB.delete(table, baseWhere != null ? baseWhere : selection, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Returns a new array with arg first; null or empty args give a one-element array.
     */
    private static String[] prependArg(String arg, String[] args) {
        if (args == null || args.length == 0) {
            return new String[]{arg};
        }
        String[] result = new String[args.length + 1];
        result[0] = arg;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        String table = null;
        switch (uriMatcher.match(uri)) {
            case SHORTCUT:
                table = "shortcut";
                break;
            case HISTORY:
                table = "history";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // insert returns -1 on failure rather than throwing, so any non-positive id ends in
        // SQLException. On success the notification uses the table URI with the new id appended,
        // not the table URI itself.
        long rowId = sqlDB.insert(table, null, values);
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new ShortcutDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Define the active table.
        String table = null;
        switch (uriMatcher.match(uri)) {
            case SHORTCUT:
                table = "shortcut";
                break;
            case HISTORY:
                table = "history";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        queryBuilder.setTables(table);

        // Reads also open the writable database. The builder then queries the chosen table with no
        // grouping or having clause.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Watch the URI for changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
