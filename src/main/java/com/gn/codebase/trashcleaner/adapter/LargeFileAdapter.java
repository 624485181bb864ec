/*
 * Lists large files with thumbnail, name, path and size, and lets the user check rows for removal.
 * checkedItems maps a row position to a file path. It is updated by checkbox clicks, by row taps
 * (which forward to the checkbox) and by selectAll, and each change made through onItemChecked
 * also notifies the FileSelectionListener. removeCheckedItems deletes the checked rows from the
 * list and keeps their paths in removedPaths. A long press shows the file's path in a toast.
 */
package com.gn.codebase.trashcleaner.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.adapter.FileSelectionListener;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.view.SemiCircleTextView;
import com.gn.codebase.trashcleaner.whitelist.model.BigFileItem;
import com.gn.file.codebase.preview.ThumbnailLoader;

import java.util.ArrayList;

public class LargeFileAdapter extends BaseRecyclerAdapter implements ItemEventListener {

    private Context context;
    /**
     * May be null; only onItemChecked calls it.
     */
    private FileSelectionListener selectionListener;
    private LayoutInflater inflater;
    private ArrayList<BigFileItem> items;
    /**
     * The key is the row position and the value is the file path; a row is checked when its key is
     * present. Because keys are positions, they are valid only until rows are removed.
     */
    private SparseArray checkedItems;
    private ArrayList<String> removedPaths;

    public LargeFileAdapter(Context context, ArrayList<BigFileItem> items, FileSelectionListener selectionListener) {
        this.context = context;
        this.selectionListener = selectionListener;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        checkedItems = new SparseArray();
        removedPaths = new ArrayList<>();
        setHasStableIds(true);
    }

    public int getCheckedCount() {
        return checkedItems.size();
    }

    /**
     * Reached through a long press; shows the full path in a short toast.
     */
    @Override
    public void onItemSelected(int position) {
        Toast.makeText(context, items.get(position).path, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemChecked(int position, boolean isChecked) {
        if (isChecked) {
            // Checking an already checked position overwrites the same key, so the count does not
            // grow.
            checkedItems.put(position, items.get(position).path);
        } else {
            checkedItems.delete(position);
        }

        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }

        // Rebinds every row so each checkbox matches checkedItems.
        notifyDataSetChanged();
    }

    public void removeCheckedItems(SparseArray<String> checkedItems) {
        // SparseArray keeps its keys sorted in ascending order, so walking from the last index
        // removes the highest position first and lower positions stay valid. For example, with
        // rows 1 and 4 checked, row 4 goes first, then row 1. Removing row 1 first would shift the
        // file at 4 down to 3.
        for (int i = checkedItems.size() - 1; i >= 0; i--) {
            int position = checkedItems.keyAt(i);
            removedPaths.add(checkedItems.valueAt(i));
            items.remove(position);
            notifyItemRemoved(position);
        }

        // Clears the field rather than the parameter that shadows it, because the positions it
        // holds are out of date after the removals.
        this.checkedItems.clear();
    }

    /**
     * true checks every row, storing each position with its path; false clears all checks. Either
     * way every row is rebound, and neither branch calls the selection listener.
     */
    public void selectAll(boolean newState) {
        if (newState) {
            for (int i = 0; i < items.size(); i++) {
                checkedItems.put(i, items.get(i).path);
            }

            notifyDataSetChanged();
        } else {
            checkedItems.clear();
            notifyDataSetChanged();
        }
    }

    public SparseArray getCheckedItems() {
        return checkedItems;
    }

    @Override
    public void onItemClicked(int position) {

    }

    public ArrayList<String> getRemovedPaths() {
        return removedPaths;
    }

    public boolean isAllSelected() {
        // Compares counts only, so an empty list with nothing checked returns true.
        return checkedItems.size() == items.size();
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BigFileItem item = items.get(position);

        // The thumbnail is loaded from the file path into the icon view through the shared
        // ThumbnailLoader.
        ThumbnailLoader.getInstance(context.getApplicationContext()).display(item.path, ((LargeFileViewHolder) holder).iconView);

        LargeFileViewHolder vh = (LargeFileViewHolder) holder;
        // The title is the part of the path after the last separator; for example, /sdcard/a/b.mp4
        // shows b.mp4.
        vh.titleText.setText(org.apache.commons.io.FilenameUtils.getName(item.path));
        vh.pathText.setText(item.path);
        vh.sizeText.setText(FileSizeFormatter.formatBytes(item.size));
        // get returns null for an absent key, so only positions in checkedItems show as checked.
        vh.checkBox.setChecked(checkedItems.get(position) != null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = inflater.inflate(R.layout.layout_list_item_large_file, parent, false);
        return new LargeFileViewHolder(rootView, this);
    }

    static class LargeFileViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleText;
        TextView pathText;
        SemiCircleTextView sizeText;
        RelativeLayout controller;
        CheckBox checkBox;
        private ItemEventListener listener;

        public LargeFileViewHolder(final View itemView, LargeFileAdapter listener) {
            super(itemView);
            this.listener = listener;
            iconView = itemView.findViewById(R.id.list_item_trash_child_icon);
            titleText = itemView.findViewById(R.id.list_item_trash_child_title);
            pathText = itemView.findViewById(R.id.list_item_trash_child_path);
            sizeText = itemView.findViewById(R.id.list_item_trash_child_size);
            controller = itemView.findViewById(R.id.list_item_controller);
            checkBox = itemView.findViewById(R.id.list_item_trash_child_checkbox);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Row taps go through the checkbox, so they toggle it and reach onItemChecked
                    // just like a direct click.
                    checkBox.performClick();
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returns true even when the position is gone, which consumes the long press
                    // so no normal click follows it.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                    LargeFileViewHolder.this.listener.onItemSelected(getAdapterPosition());
                    return true;
                }
            });
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks during removal or pending layout are ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // isChecked is the state after the toggle this click has just made.
                    LargeFileViewHolder.this.listener.onItemChecked(getAdapterPosition(), ((CheckBox) view).isChecked());
                }
            });
        }
    }
}
