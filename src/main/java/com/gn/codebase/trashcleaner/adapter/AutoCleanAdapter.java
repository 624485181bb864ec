/*
 * Shows the auto-clean choices as checkable rows and tracks which ones are selected. checkedStates
 * maps a row position to the label id at the same index of AutomaticFragment.labelIds. Rows 0 and
 * 1 start checked. A checkbox click adds or removes its row, and applyItemResult unchecks a row
 * after writing its summary. getCheckedStates returns the live map rather than a snapshot.
 */
package com.gn.codebase.trashcleaner.adapter;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.storage.DrawableTinter;
import com.gn.codebase.storage.PermissionUtils;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.fragment.AutomaticFragment;
import com.gn.codebase.trashcleaner.whitelist.TrashItem;

import java.util.List;

public class AutoCleanAdapter extends BaseRecyclerAdapter implements ItemEventListener {
    private Context context;
    private LayoutInflater inflater;
    private List<TrashItem> items;
    /**
     * The key is the row position and the value is a label id; a row is checked when its key is
     * present.
     */
    private SparseArray<Integer> checkedStates;

    public AutoCleanAdapter(Context context, List<TrashItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        setHasStableIds(true);
        checkedStates = new SparseArray<>();

        // Add default auto clean items.
        checkedStates.put(0, AutomaticFragment.labelIds[0]);
        checkedStates.put(1, AutomaticFragment.labelIds[1]);
    }

    public SparseArray<Integer> getCheckedStates() {
        return checkedStates;
    }

    @Override
    public void onItemSelected(int position) {
    }

    /**
     * Stores the result text for the row and unchecks it without notifying the list. The new
     * summary and the cleared checkbox appear only when the row is next bound.
     */
    public void applyItemResult(int position, String summary) {
        items.get(position).summary = summary;
        checkedStates.remove(position);
    }

    @Override
    public void onItemChecked(int position, boolean isChecked) {
        // labelIds needs an entry for every position that can be checked, or this throws
        // ArrayIndexOutOfBoundsException.
        int itemId = AutomaticFragment.labelIds[position];
        if (isChecked) {
            checkedStates.put(position, itemId);
        } else {
            checkedStates.remove(position);
        }
    }

    @Override
    public void onItemClicked(int position) {
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Icon tint depends on type: 0 uses the history color, 1 the call color, and any other
        // value the message color.
        int color = R.color.auto_clean_history;
        int type = items.get(position).type;

        if (type == 0) {
            color = R.color.auto_clean_history;
        } else if (items.get(position).type == 1) {
            color = R.color.auto_clean_call;
        } else {
            color = R.color.auto_clean_message;
        }

        AutoCleanViewHolder vh = ((AutoCleanViewHolder) holder);
        Drawable icon = DrawableTinter.tint(context, items.get(position).iconId, color);
        vh.iconView.setImageDrawable(icon);
        vh.titleText.setText(items.get(position).labelId);
        // summary holds whatever text applyItemResult last set for this row.
        vh.countText.setText(items.get(position).summary);

        int index = checkedStates.indexOfKey(position);
        // indexOfKey returns a negative number for an absent key, so the box is checked only when
        // the position is in checkedStates.
        vh.checkBox.setChecked(index >= 0);

        // Without call log access only the first two entries stay usable.
        if (PermissionUtils.hasPermission(context, Manifest.permission.READ_CALL_LOG)) {
            vh.itemView.setEnabled(true);
            vh.checkBox.setVisibility(View.VISIBLE);
        } else {
            // For example, without the permission row 2 is disabled and its checkbox is removed
            // from the layout (GONE), while rows 0 and 1 behave normally.
            vh.itemView.setEnabled(position < 2);
            vh.checkBox.setVisibility(position >= 2 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = inflater.inflate(R.layout.layout_list_item_auto, parent, false);
        return new AutoCleanViewHolder(rootView, this);
    }

    static class AutoCleanViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleText;
        TextView countText;
        CheckBox checkBox;
        private ItemEventListener listener;

        public AutoCleanViewHolder(final View itemView, AutoCleanAdapter listener) {
            super(itemView);
            this.listener = listener;
            iconView = itemView.findViewById(R.id.list_item_trash_privacy_icon);
            titleText = itemView.findViewById(R.id.list_item_trash_privacy_title);
            countText = itemView.findViewById(R.id.list_item_trash_privacy_count);
            checkBox = itemView.findViewById(R.id.list_item_trash_privacy_checkbox);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION is seen while the holder is being removed or layout is
                    // pending. Such clicks are ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The checkbox has already toggled when onClick runs, so isChecked is the new
                    // state.
                    AutoCleanViewHolder.this.listener.onItemChecked(getAdapterPosition(), ((CheckBox) view).isChecked());
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap anywhere on the row goes through the checkbox click, so it toggles the
                    // box and reaches the listener above. A disabled row gets no click at all.
                    checkBox.performClick();
                }
            });
        }
    }
}
