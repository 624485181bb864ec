/*
 * RecyclerView adapter whose rows show an icon, a short name and used or used/total size for each
 * StorageItem. The adapter is also the click listener of its own view holders: each holder passes
 * its adapter position to onItemClick, which starts FileActivity with the item's path and short
 * name. For an SD card path, when the helper supports SD writes and refreshSdUri returns false,
 * the permission dialog is shown instead. updateItemSize lets callers fill in a size after the
 * list is on screen.
 */
package com.gn.codebase.droidfiles.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.activity.FileActivity;
import com.gn.codebase.droidfiles.data.StorageItem;
import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.adapter.ItemClickListener;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.storage.StorageHelper;

import java.util.ArrayList;

/**
 * Lists storage locations and opens the chosen one in FileActivity.
 */
public class StorageAdapter extends BaseRecyclerAdapter implements ItemClickListener {
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<StorageItem> items;

    public StorageAdapter(Activity activity, ArrayList<StorageItem> items) {
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
        this.items = items;

        // A null list becomes an empty one, so getItemCount and updateItemSize never meet null.
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        // Stable ids come from getItemId, which uses each item's hashCode.
        setHasStableIds(true);
    }

    /**
     * Returns the live list, not a copy; the rows change only after a notify call.
     */
    public ArrayList<StorageItem> getItems() {
        return items;
    }

    /**
     * Only the first item whose path matches is updated; with no match nothing changes. The whole
     * list is redrawn rather than the single row.
     */
    public void updateItemSize(String path, long sz) {
        for (StorageItem item : items) {
            if (item.path.equals(path)) {
                item.size = sz;
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // SD card locations may first need the user's permission
        if (StorageHelper.getInstance(activity.getApplicationContext()).isSdCardPath(items.get(position).path) &&
                StorageHelper.getInstance(activity.getApplicationContext()).supportsSdCardWrite()) {
            // When refreshSdUri returns false, the permission dialog is shown and FileActivity is
            // not started.
            if (!StorageHelper.getInstance(activity.getApplicationContext()).refreshSdUri()) {
                StorageHelper.getInstance(activity.getApplicationContext()).showPermissionDialog((AppCompatActivity) activity);
            } else {
                // The extras pass the path and display name to FileActivity under KEY_PATH and
                // KEY_SHORT_NAME.
                Intent mIntent = new Intent(activity, FileActivity.class);
                mIntent.putExtra("KEY_PATH", items.get(position).path);
                mIntent.putExtra("KEY_SHORT_NAME", items.get(position).shortName);
                activity.startActivity(mIntent);
            }
        } else {
            // Non-SD paths, or SD paths when the helper does not support SD writes, open directly.
            Intent mIntent = new Intent(activity, FileActivity.class);
            mIntent.putExtra("KEY_PATH", items.get(position).path);
            mIntent.putExtra("KEY_SHORT_NAME", items.get(position).shortName);
            activity.startActivity(mIntent);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode; with stable ids on, RecyclerView uses it to match rows
        // across notifyDataSetChanged.
        return items.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type, so onCreateViewHolder ignores viewType.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof StorageViewHolder) {
            ((StorageViewHolder) holder).icon.setImageResource(items.get(position).iconRes);
            ((StorageViewHolder) holder).primaryText.setText(items.get(position).shortName);

            // A size of 0 hides the secondary line. Otherwise the line shows formatBytes(size),
            // and " / " plus formatBytes(totalSize) is added only when totalSize is positive.
            if (items.get(position).size == 0) {
                ((StorageViewHolder) holder).secondaryText.setVisibility(View.GONE);
                ((StorageViewHolder) holder).secondaryText.setText("");
            } else {
                ((StorageViewHolder) holder).secondaryText.setVisibility(View.VISIBLE);
                ((StorageViewHolder) holder).secondaryText.setText(FileSizeFormatter.formatBytes(items.get(position).size)
                        + (items.get(position).totalSize > 0 ? " / " + FileSizeFormatter.formatBytes(items.get(position).totalSize) : ""));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder receives this adapter as its ItemClickListener.
        return new StorageViewHolder(inflater.inflate(R.layout.layout_list_item_storage, parent, false), this);
    }

    static class StorageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView primaryText;
        TextView secondaryText;
        private ItemClickListener listener;

        public StorageViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            icon = (ImageView) itemView.findViewById(R.id.list_item_icon_storage);
            primaryText = (TextView) itemView.findViewById(R.id.list_item_primary_storage);
            secondaryText = (TextView) itemView.findViewById(R.id.list_item_secondary_storage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it matches the adapter's current data rather
            // than the row's position at bind time.
            if (listener != null) {
                listener.onItemClick(getAdapterPosition());
            }
        }
    }

}
