/*
 * Binds the list of monitored processes, where every row always shows a checkbox and a tap
 * anywhere on the row toggles it. Checked rows are kept in checkedPositions, keyed by position and
 * holding package names, and kept consistent by setItems and removeMissingPackages.
 * hibernateSelectedItems inserts each checked package into the hibernate list content provider and
 * removes its row. Each row's second line shows the idle duration and a colored GCM marker.
 * Tapping a line that contains GCM opens an explanation dialog.
 */
package com.gn.codebase.memorybooster.hibernate;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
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
import com.gn.codebase.storage.TimeFormatUtils;

import java.util.ArrayList;

/**
 * Adapter for monitored processes
 */
public class ProcessListAdapter extends BaseRecyclerAdapter implements AdapterListener {
    private ArrayList<ProcessItem> items;
    private LayoutInflater inflater;
    private Activity activity;
    private FileSelectionListener selectionListener;
    /**
     * A position is checked exactly when it has a key; each value is that row's package name.
     */
    private SparseArray checkedPositions;

    public ProcessListAdapter(Activity activity, ArrayList<ProcessItem> items, FileSelectionListener selectionListener) {
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
        this.items = items;
        this.selectionListener = selectionListener;
        checkedPositions = new SparseArray();
        setHasStableIds(true);
    }

    /**
     * With no selection mode here, this runs whenever something is checked. It unchecks packages
     * that are no longer installed and keeps their rows, walking backwards so that removals do not
     * shift the entries still to be visited.
     */
    public void removeMissingPackages() {
        if (checkedPositions.size() <= 0)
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

    /**
     * Checked packages move to their new positions; those no longer listed are unchecked.
     */
    public void setItems(ArrayList<ProcessItem> items) {
        // The argument must not be this same list, or clear would empty it first. Example: a
        // checked map of {0:"x"} with new rows ["y","x"] becomes {1:"x"}.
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

    /**
     * Walks from the highest checked position down so that earlier removals do not shift the rows
     * still to be removed. For checks at {1,4}, row 4 is inserted and removed before row 1. Each
     * package becomes a "package" row in the provider at the URI stored in AppSettings. The
     * selection listener is not called.
     */
    public void hibernateSelectedItems() {
        for (int i = checkedPositions.size() - 1; i >= 0; i--) {
            int position = checkedPositions.keyAt(i);

            ContentValues cv = new ContentValues();
            cv.put("package", (String) checkedPositions.valueAt(i));

            activity.getContentResolver().insert(
                    Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HIBERNATE_LIST")), cv);
            items.remove(position);
            notifyItemRemoved(position);
        }
        checkedPositions.clear();
    }


    @Override
    public void onItemLongClick(int position) {

    }

    public int getSelectedCount() {
        return checkedPositions.size();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // ProcessItem inherits Object's identity hash, so an item object keeps its id across
        // setItems.
        return items == null ? 0 : items.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProcessViewHolder) {
            ProcessItem item = items.get(position);
            ProcessViewHolder processHolder = (ProcessViewHolder) holder;
            processHolder.primaryText.setText(item.label);

            String timeInfo;
            // A positive idle time shows the duration, with " | GCM" appended when usesGcm is set.
            if (item.idleSeconds > 0) {
                processHolder.secondaryText.setVisibility(View.VISIBLE);

                timeInfo = TimeFormatUtils.formatDuration(activity, item.idleSeconds) + (item.usesGcm ? " | GCM" : "");
                // indexOf gives -1 when no marker was appended. For a text like "5 min | GCM", GCM
                // starts at 8 and characters 8 to 11 are colored.
                int gcmIndex = timeInfo.indexOf("GCM");

                if (gcmIndex > 0) {
                    SpannableString spannableString = new SpannableString(timeInfo);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.hibernate_gcm)), gcmIndex, gcmIndex + "GCM".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    processHolder.secondaryText.setText(spannableString);
                } else
                    processHolder.secondaryText.setText(timeInfo);
            } else {
                // Without idle time, a GCM user shows only a colored "GCM" and the line is hidden
                // for other rows. Visibility is set in every branch because holders are recycled.
                if (item.usesGcm) {
                    processHolder.secondaryText.setVisibility(View.VISIBLE);
                    SpannableString spannableString = new SpannableString("GCM");
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.hibernate_gcm)), 0, "GCM".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    processHolder.secondaryText.setText(spannableString);
                } else
                    processHolder.secondaryText.setVisibility(View.GONE);
            }

            // The checkbox is set from the map on every bind, so a recycled holder does not keep
            // its old state.
            processHolder.checkBox.setChecked(checkedPositions.get(position) != null);
            IconLoader.getInstance(activity.getApplicationContext()).loadIcon(item.packageName, processHolder.icon);


        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new ProcessViewHolder(inflater.inflate(R.layout.layout_list_item_hibernate_monitor, parent, false), this);
    }


    /**
     * An inner, non-static class, so the dialog below can use the adapter's activity.
     */
    private class ProcessViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView primaryText;
        TextView secondaryText;
        CheckBox checkBox;
        private AdapterListener listener;

        public ProcessViewHolder(View itemView, ProcessListAdapter listener) {
            super(itemView);

            this.listener = listener;
            icon = (ImageView) itemView.findViewById(R.id.list_item_icon_app);
            primaryText = (TextView) itemView.findViewById(R.id.list_item_primary_app);
            secondaryText = (TextView) itemView.findViewById(R.id.list_item_secondary_app);

            secondaryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView info = (TextView) v;
                    // The dialog opens only for lines that contain GCM. Its theme comes from the
                    // KEY_DIALOG_THEME preference, and AppCompatAlertDialogMemoryBoosterStyle is
                    // used when that is unset.
                    if (info.getText().toString().contains("GCM"))
                        new AlertDialog.Builder(activity,
                                AppSettings.store.getPreferences().getInt("KEY_DIALOG_THEME",
                                        R.style.AppCompatAlertDialogMemoryBoosterStyle))
                                .setTitle(R.string.hibernate_monitor_gcm_explain_title)
                                .setMessage(R.string.hibernate_monitor_gcm_explain_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                }
            });

            checkBox = (CheckBox) itemView.findViewById(R.id.list_item_check);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks that arrive while the row has no adapter position, such as during
                    // removal, are dropped.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;

                    ProcessViewHolder.this.listener.onItemCheckedChanged(getAdapterPosition(), ((CheckBox) v).isChecked());
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row is routed through the checkbox listener.
                    checkBox.performClick();
                }
            });
        }
    }
}
