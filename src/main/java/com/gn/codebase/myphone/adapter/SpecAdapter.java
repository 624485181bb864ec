/*
 * getItemViewType marks rows named header, and onCreateViewHolder inflates the matching layout.
 * onBindViewHolder then fills whichever views that layout contains. updateData replaces the whole
 * list and refreshes every row. The list must be non-null, because counting and binding read it
 * directly.
 */
package com.gn.codebase.myphone.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gn.codebase.myphone.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists spec rows: maps with "name" and "value". A row named "header" is a section header that
 * shows its value as the title; every other row shows its name and value.
 */
public class SpecAdapter extends RecyclerView.Adapter<SpecAdapter.ViewHolder> {

    /**
     * View type codes that getItemViewType returns and onCreateViewHolder switches on.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    private final LayoutInflater inflater;
    /**
     * Held by reference, so later changes to the caller's list show at the next bind.
     */
    private ArrayList<HashMap<String, String>> data;

    public SpecAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    /**
     * Shows the given rows in place of the current ones.
     */
    public void updateData(ArrayList<HashMap<String, String>> data) {
        this.data = data;
        // A full refresh, because the new list may differ at every position.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a row with name header and value Back camera becomes a section header
        // titled Back camera.
        return "header".equals(data.get(position).get("name")) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(viewType == TYPE_HEADER
                ? R.layout.list_item_spec_header : R.layout.list_item_spec, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> item = data.get(position);
        // A null name means a header layout, so only the value, which is the section title, is
        // set.
        if (holder.name != null) {
            holder.name.setText(item.get("name"));
        }
        holder.value.setText(item.get("value"));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView value;

        ViewHolder(View itemView) {
            super(itemView);
            // A header layout has no name view
            name = (TextView) itemView.findViewById(R.id.spec_name);
            value = (TextView) itemView.findViewById(R.id.spec_value);
        }
    }
}
