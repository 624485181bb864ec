/*
 * Lists name/value pairs, one row per map in specs, showing each map's "name" and "value" entries.
 * A missing or empty value is shown as "N/A". The adapter keeps the caller's list, and updateValue
 * rewrites one entry in place and redraws only that row.
 */
package com.gn.codebase.trashcleaner.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.trashcleaner.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdWareDetailAdapter extends BaseRecyclerAdapter {

    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> specs;

    public AdWareDetailAdapter(Context context, ArrayList<HashMap<String, String>> specs) {
        this.inflater = LayoutInflater.from(context);
        this.specs = specs;
        setHasStableIds(true);
    }

    /**
     * Needs at least four rows. It writes the given text into the "value" of row 3 and rebinds
     * only that row; with fewer rows it throws IndexOutOfBoundsException.
     */
    public void updateValue(String fileSizeAsString) {
        specs.get(3).put("value", fileSizeAsString);
        notifyItemChanged(3);
    }

    @Override
    public int getItemCount() {
        return specs.size();
    }

    @Override
    public long getItemId(int position) {
        // A HashMap's hashCode depends on its entries, so updateValue also changes the id of row
        // 3.
        return specs.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AdWareDetailViewHolder viewHolder = (AdWareDetailViewHolder) holder;
        viewHolder.nameText.setText(specs.get(position).get("name"));
        String value = specs.get(position).get("value");
        // TextUtils.isEmpty is true for both null and "", so a row with no value shows N/A.
        viewHolder.valueText.setText(TextUtils.isEmpty(value) ? "N/A" : value);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = this.inflater.inflate(R.layout.layout_list_item_adware_detail, parent, false);
        return new AdWareDetailViewHolder(rootView);
    }

    static class AdWareDetailViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView valueText;

        public AdWareDetailViewHolder(final View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.list_item_primary_spec);
            valueText = itemView.findViewById(R.id.list_item_secondary_spec);
        }
    }
}
