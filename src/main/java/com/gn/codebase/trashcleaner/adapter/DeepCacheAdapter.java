/*
 * Lists apps with their cache size, one row per AppCacheItem2 showing name, formatted size and
 * icon, and tracks which apps have been taken out. A row tap goes through the holder to
 * onItemClicked, which opens the app's system details page. removeItemByPackage drops an app by
 * package name, records the name in removedPackages and returns the app's size. A caller can
 * subtract that size from the getTotalSize figure.
 */
package com.gn.codebase.trashcleaner.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.view.SemiCircleTextView;
import com.gn.codebase.trashcleaner.whitelist.model.AppCacheItem2;

import java.util.ArrayList;

public class DeepCacheAdapter extends BaseRecyclerAdapter implements ItemEventListener {

    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<AppCacheItem2> items;
    /**
     * Package names taken out through removeItemByPackage, one entry per removal, in the order
     * removed.
     */
    private ArrayList<String> removedPackages;

    public DeepCacheAdapter(Activity activity, ArrayList<AppCacheItem2> items) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.items = items;
        removedPackages = new ArrayList<>();
        setHasStableIds(true);
    }

    /**
     * Sums size over the current items; for example, items of 1024 and 2048 bytes give 3072. Items
     * already removed no longer count.
     */
    public long getTotalSize() {
        long totalSize = 0;
        for (int i = 0; i < items.size(); i++) {
            totalSize += items.get(i).size;
        }
        return totalSize;
    }

    /**
     * Only the first item whose packageName matches is removed. If nothing matches, it returns 0,
     * the same value as removing an item of size 0.
     */
    public long removeItemByPackage(String removedPackageName) {
        for (int i = 0; i < items.size(); i++) {
            AppCacheItem2 item = items.get(i);

            if (item.packageName.equals(removedPackageName)) {
                items.remove(i);
                removedPackages.add(removedPackageName);
                // Notifies with the index the item had before removal, so only that one row
                // animates out.
                notifyItemRemoved(i);

                // Return removed item size
                return item.size;
            }
        }

        // Not found.
        return 0L;
    }

    @Override
    public void onItemSelected(int position) {

    }

    @Override
    public void onItemChecked(int position, boolean isChecked) {
    }

    public ArrayList<String> getRemovedPackages() {
        return removedPackages;
    }

    /**
     * Opens the app's details settings, using the row position as the request code.
     */
    @Override
    public void onItemClicked(int position) {
        Uri packageUri = Uri.parse("package:" + items.get(position).packageName);
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        activity.startActivityForResult(intent, position);
    }

    /**
     * Out-of-range positions, including NO_POSITION (-1), return null instead of throwing.
     */
    public AppCacheItem2 getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The stable id is the item's hashCode, so it has to stay the same while the item is
        // listed.
        return items.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppCacheItem2 item = items.get(position);
        DeepCacheViewHolder vh = (DeepCacheViewHolder) holder;
        vh.titleText.setText(item.name);
        // The size text is the byte count formatted by FileSizeFormatter.
        vh.sizeText.setText(FileSizeFormatter.formatBytes(item.size));
        IconLoader.getInstance(activity.getApplicationContext()).loadIcon(item.packageName, vh.iconView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = this.inflater.inflate(R.layout.layout_list_item_deep_cache, parent, false);
        return new DeepCacheViewHolder(rootView, this);
    }

    static class DeepCacheViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleText;
        SemiCircleTextView sizeText;
        RelativeLayout controller;
        private ItemEventListener listener;

        public DeepCacheViewHolder(View itemView, DeepCacheAdapter listener) {
            super(itemView);
            this.listener = listener;
            iconView = itemView.findViewById(R.id.list_item_trash_child_icon);
            titleText = itemView.findViewById(R.id.list_item_trash_child_title);
            sizeText = itemView.findViewById(R.id.list_item_trash_child_size);
            controller = itemView.findViewById(R.id.list_item_controller);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps during removal or pending layout are ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    DeepCacheViewHolder.this.listener.onItemClicked(getAdapterPosition());
                }
            });
        }
    }
}
