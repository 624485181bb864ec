/*
 * Recycler adapter that reads rows straight from a cursor. swapCursor moves the optional content
 * observer from the old cursor to the new one, looks up the _id column for stable ids and
 * refreshes the whole list; changeCursor does the same and also closes the old cursor. Item count
 * and ids come from the current cursor, and binding moves that shared cursor to the row before
 * handing it to the subclass.
 */
package com.gn.codebase.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.CursorAdapter;

/**
 * RecyclerView adapter over a Cursor. Item ids come from the "_id" column. With
 * CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER in flags, onContentChanged runs when the cursor's
 * content changes.
 */
public abstract class BaseCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    protected Cursor cursor;
    /**
     * -1 when there is no cursor or it has no _id column; getItemId then reports NO_ID.
     */
    private int rowIdColumn = -1;
    private ContentObserver changeObserver;

    public BaseCursorAdapter(Context context, Cursor cursor, int flags) {
        this.context = context;
        if ((flags & CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) != 0) {
            // new Handler() binds to the looper of the constructing thread, so onContentChanged
            // runs there, and that thread must have a looper.
            changeObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };
        }
        // Stable ids rest on the _id column; without it every item gets NO_ID.
        setHasStableIds(true);
        // The observer, if any, already exists here, so the first cursor is registered with it.
        swapCursor(cursor);
    }

    /**
     * Binds one row; the cursor is already moved to it.
     */
    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

    protected abstract void onContentChanged();

    /**
     * Puts in a new cursor and returns the old one, not closed (null when it is the same).
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            // Returning null for the same cursor keeps changeCursor from closing the cursor still
            // in use.
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null && changeObserver != null) {
            oldCursor.unregisterContentObserver(changeObserver);
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (changeObserver != null) {
                newCursor.registerContentObserver(changeObserver);
            }
            rowIdColumn = newCursor.getColumnIndex("_id");
        } else {
            rowIdColumn = -1;
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Puts in a new cursor and closes the old one.
     */
    public void changeCursor(Cursor newCursor) {
        Cursor oldCursor = swapCursor(newCursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    /**
     * The cursor, moved to the given position.
     */
    public Cursor getItem(int position) {
        if (cursor != null) {
            cursor.moveToPosition(position);
        }
        return cursor;
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && rowIdColumn >= 0 && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cursor is taken as non-null here, since without one getItemCount gives 0 and no row
        // is bound.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindViewHolder(holder, cursor);
    }
}
