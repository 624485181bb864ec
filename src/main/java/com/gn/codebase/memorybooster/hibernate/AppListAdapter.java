/*
 * Binds the hibernate app list and supports a selection mode in which every row shows a checkbox.
 * Checked rows live in checkedPositions, keyed by adapter position and holding package names.
 * AppViewHolder sends taps, checkbox clicks and long presses back to the adapter through the
 * AdapterListener methods. setItems and removeMissingPackages keep the checked map consistent when
 * the rows or the installed packages change. removeSelectedItems deletes checked rows from both
 * the list and the hibernate list content provider. The list passed to the constructor is filled
 * in place by setItems, and getItems returns that same list.
 */
package com.gn.codebase.memorybooster.hibernate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.adapter.FileSelectionListener;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for app lists
 */
public class AppListAdapter extends BaseRecyclerAdapter implements AdapterListener {
    private ArrayList<AppItem> items;
    private LayoutInflater inflater;
    private Activity activity;
    private FileSelectionListener selectionListener;
    /**
     * A raw SparseArray: a position is checked exactly when it has a key, and its value is cast
     * back to the package name String when read.
     */
    private SparseArray checkedPositions;
    /**
     * When false, checkboxes are hidden and a row tap opens the app's system settings.
     */
    private boolean selectionMode;

    /**
     * Told when a row is long-pressed while selection mode is off.
     */
    private SelectionCallback selectionCallback;

    public AppListAdapter(Activity activity, ArrayList<AppItem> items, FileSelectionListener selectionListener) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.items = items;
        this.selectionListener = selectionListener;
        checkedPositions = new SparseArray();
        // Stable ids come from each item's hashCode (see getItemId).
        setHasStableIds(true);
    }

    /**
     * Does nothing outside selection mode or when nothing is checked. It unchecks packages the
     * PackageManager can no longer find, while the rows themselves stay in the list. Walking
     * backwards keeps the entries not yet visited at the same indices when one is removed.
     * Example: {3:"a", 7:"b"} with "b" uninstalled becomes {3:"a"}.
     */
    public void removeMissingPackages() {
        if (!selectionMode || checkedPositions.size() <= 0)
            return;

        for (int i = checkedPositions.size() - 1; i >= 0; i--) {
            int position = checkedPositions.keyAt(i);
            String pkg = (String) checkedPositions.valueAt(i);
            try {
                activity.getPackageManager().getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                checkedPositions.remove(position);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position) {
        // Opens the system app-details screen for the row's package through a "package:" URI.
        activity.startActivity(new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + items.get(position).packageName)));
    }

    @Override
    public void onItemCheckedChanged(int position, boolean isChecked) {
        if (isChecked)
            checkedPositions.put(position, items.get(position).packageName);
        else
            checkedPositions.delete(position);

        if (selectionListener != null)
            selectionListener.onSelectionChanged();

        notifyDataSetChanged();
    }

    public void setSelectionCallback(SelectionCallback callback) {
        selectionCallback = callback;
    }

    /**
     * Copies into the existing list to keep the reference shared with the header provider. Checked
     * packages move to their new positions; those no longer listed are unchecked.
     */
    public void setItems(ArrayList<AppItem> items) {
        // Precondition: the argument must not be this same list, because clear would empty it
        // before the copy. Matching is by package name across all pairs. Example: a checked map of
        // {0:"a"} with new rows ["b","a"] becomes {1:"a"}. A package that appears twice gets both
        // of its positions checked.
        this.items.clear();
        this.items.addAll(items);
        SparseArray checked = new SparseArray();
        for (int i = 0; i < this.items.size(); i++)
            for (int j = 0; j < checkedPositions.size(); j++)
                if (this.items.get(i).packageName.equals(checkedPositions.valueAt(j)))
                    checked.put(i, this.items.get(i).packageName);
        checkedPositions = checked;
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Turning selection mode on or off always drops every check.
        checkedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * SparseArray keys are sorted ascending, so walking backwards removes the highest positions
     * first and keeps lower positions valid. For checks at {2,5}, row 5 goes first; removing row 2
     * first would shift row 5 to 4. Each package is also deleted from the provider at the URI
     * stored in AppSettings. The selection listener is not called. Returns how many rows remain.
     */
    public int removeSelectedItems() {
        for (int i = checkedPositions.size() - 1; i >= 0; i--) {
            int position = checkedPositions.keyAt(i);
            items.remove(position);

            activity.getContentResolver().delete(
                    Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HIBERNATE_LIST")),
                    "package=?", new String[]{(String) checkedPositions.valueAt(i)});
            notifyItemRemoved(position);
        }
        checkedPositions.clear();
        return items.size();
    }


    @Override
    public void onItemLongClick(int position) {
        // Only starts selection when not already in it and a callback is set; the pressed row
        // itself is not checked.
        if (!selectionMode && selectionCallback != null)
            selectionCallback.onSelectionStart();


    }

    /**
     * Selecting all maps every current position to its package; otherwise every check is cleared.
     */
    public void setAllSelected(boolean selectAll) {
        if (selectAll) {
            for (int i = 0, size = items.size(); i < size; i++) {
                checkedPositions.put(i, items.get(i).packageName);
            }
        } else
            checkedPositions.clear();

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return checkedPositions.size();
    }

    public List<AppItem> getItems() {
        return items;
    }

    public boolean isAllSelected() {
        // Also true when the list and the selection are both empty.
        return checkedPositions.size() == items.size();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // AppItem does not override hashCode, so the id is the object's identity hash, widened to
        // long. setItems copies references, so an object kept across updates keeps its id.
        return items.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AppViewHolder) {
            AppViewHolder appHolder = (AppViewHolder) holder;
            appHolder.label.setText(items.get(position).label);

            // category 2 is shown in the hibernate color
            if (items.get(position).category == 2)
                appHolder.label.setTextColor(ContextCompat.getColor(activity, R.color.hibernate_color));
            else
                appHolder.label.setTextColor(ContextCompat.getColor(activity, R.color.primary_text));


            // The app icon is looked up by package name and loaded into the row's image view.
            IconLoader.getInstance(activity.getApplicationContext()).loadIcon(items.get(position).packageName, appHolder.icon);


            if (selectionMode) {
                appHolder.checkController.setVisibility(View.VISIBLE);
                // The checkbox is reset from the map on every bind, because a recycled holder
                // still shows its previous row's state.
                appHolder.checkBox.setChecked(checkedPositions.get(position) != null);
            } else
                appHolder.checkController.setVisibility(View.GONE);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new AppViewHolder(inflater.inflate(R.layout.layout_list_item_hibernate, parent, false), this);
    }


    /**
     * Forwards user input to the adapter. getAdapterPosition returns NO_POSITION while a row is
     * being removed or before layout, and clicks at that moment are ignored.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;
        CheckBox checkBox;
        View checkController;

        private AdapterListener listener;

        public AppViewHolder(View itemView, AppListAdapter listener) {
            super(itemView);
            this.listener = listener;

            icon = (ImageView) itemView.findViewById(R.id.list_item_icon_hibernate);
            label = (TextView) itemView.findViewById(R.id.list_item_primary_hibernate);
            checkBox = (CheckBox) itemView.findViewById(R.id.list_item_checkbox_hibernate);
            checkController = itemView.findViewById(R.id.list_item_checkbox_controller);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    AppViewHolder.this.listener.onItemCheckedChanged(getAdapterPosition(), ((CheckBox) v).isChecked());
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While checkboxes are visible, a row tap goes through performClick, which
                    // runs the checkbox listener above. Otherwise the tap opens the app's details.
                    if (checkController.getVisibility() == View.VISIBLE)
                        checkBox.performClick();
                    else if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        AppViewHolder.this.listener.onItemClick(getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return false;

                    AppViewHolder.this.listener.onItemLongClick(getAdapterPosition());
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }

    /**
     * Lets the owner react when a long press asks to start selection mode.
     */
    public interface SelectionCallback {
        void onSelectionStart();
    }
}
