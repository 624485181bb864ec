/*
 * Lists shortcut rows from a Cursor that has name and path columns, each shown with a folder icon.
 * ShortcutViewHolder sends row clicks to onItemClick, which first posts DrawerCloseEvent. If the
 * path still exists on disk, it opens FileActivity for that path. If it does not, it deletes the
 * matching shortcut rows through the content resolver and shows a toast. Binding goes through the
 * base class's bindViewHolder hook into bindShortcut.
 */
package com.gn.codebase.droidfiles.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gn.codebase.adapter.BaseCursorAdapter;
import com.gn.codebase.adapter.ItemClickListener;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.activity.FileActivity;
import com.gn.codebase.droidfiles.operation.DrawerCloseEvent;

import java.io.File;

public class ShortcutAdapter extends BaseCursorAdapter implements ItemClickListener{
    private Activity activity;
    private LayoutInflater inflater;

    public ShortcutAdapter(Activity activity, Cursor cursor, int flags) {
        super(activity, cursor, flags);
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ShortcutViewHolder createShortcutViewHolder(ViewGroup parent, int viewType)
    {
        return new ShortcutViewHolder(this.inflater.inflate(R.layout.layout_list_item_shortcut, parent, false), this);
    }

    @Override public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        bindShortcut((ShortcutViewHolder)viewHolder, cursor);
    }

    public void bindShortcut(ShortcutViewHolder viewHolder, Cursor cursor)
    {
        // Every shortcut gets the folder icon. Name and path are read by column name, so the
        // cursor must provide both columns.
        viewHolder.icon.setImageResource(R.drawable.ic_file_folder);
        viewHolder.nameLabel.setText(cursor.getString(cursor.getColumnIndex("name")));
        viewHolder.pathLabel.setText(cursor.getString(cursor.getColumnIndex("path")));
    }

    @Override
    protected void onContentChanged() {}

    @Override
    public void onItemClick(int position) {
        // The drawer is closed before the path check, so it closes in both outcomes.
        AppSettings.store.getBus().post(new DrawerCloseEvent());
        Cursor row = (Cursor) this.getItem(position);
        String path = row.getString(row.getColumnIndex("path"));

        if (!new File(path).exists()){
            // The shortcut target is gone: remove the stale entry and tell the user
            String uri = AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_SHORTCUT");
            // The shortcut URI is looked up by key in AppSettings. Every row whose path equals
            // this path is deleted, not only the clicked row, and this method does not refresh the
            // list.
            activity.getContentResolver().delete(Uri.parse(uri), "path=?", new String[]{path});
            // The not-exist message format is filled with the folder label, so the toast names the
            // missing item as a folder.
            Toast.makeText(activity, String.format(context.getString(R.string.file_not_exist), context.getString(R.string.file_detail_folder))
                    , Toast.LENGTH_SHORT).show();
        }
        else {
            String shortName = row.getString(row.getColumnIndex("name"));
            Intent intent = new Intent(activity, FileActivity.class);
            // FileActivity gets the path and the display name under KEY_PATH and KEY_SHORT_NAME.
            intent.putExtra("KEY_PATH", path);
            intent.putExtra("KEY_SHORT_NAME", shortName);
            activity.startActivity(intent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createShortcutViewHolder(parent, viewType);
    }

    static class ShortcutViewHolder extends RecyclerView.ViewHolder{
        ImageView icon;
        TextView nameLabel;
        TextView pathLabel;
        private ItemClickListener listener;

        public ShortcutViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.list_item_icon_shortcut);
            nameLabel = (TextView) itemView.findViewById(R.id.list_item_primary_shortcut);
            pathLabel = (TextView) itemView.findViewById(R.id.list_item_secondary_shortcut);
            this.listener = listener;
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called without a null check, so a holder must be built with
                    // a non-null listener; this adapter always passes itself.
                    ShortcutViewHolder.this.listener.onItemClick(getAdapterPosition());
                }
            });
        }
    }
}
