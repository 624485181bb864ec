/*
 * Supplies sticky section headers for a list of TrashItem rows, grouping rows by their type field.
 * Each row's header id is its type, so rows of equal type get equal header ids. bindHeaderView
 * sets the header text to the history, call log or messages title for types 0, 1 and 2. Header
 * holders are inflated from recycled_view_header in createHeaderViewHolder.
 */
package com.gn.codebase.trashcleaner.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gn.codebase.customview.stickyheader.StickyHeaderProvider;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.whitelist.TrashItem;

import java.util.List;

public class HeaderAdapter implements StickyHeaderProvider {
    private Context context;
    private List<TrashItem> items;

    public HeaderAdapter(Context context, List<TrashItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public long getHeaderId(int position) {
        // The type is widened to long; for example, every row of type 1 reports header id 1.
        return items.get(position).type;
    }

    @Override
    public View createHeaderView(ViewGroup parent) {
        return null;
    }

    @Override
    public void bindHeaderView(RecyclerView.ViewHolder holder, int position) {
        int stringId;

        switch (items.get(position).type) {
            case 0:
                stringId = R.string.history;
                break;
            case 1:
                stringId = R.string.history_call_log;
                break;
            case 2:
                stringId = R.string.history_messages;
                break;
            // An unknown type leaves the text as it was, which on a reused holder is the previous
            // section's title.
            default:
                return;
        }

        ((HeaderViewHolder) holder).headerText.setText(context.getString(stringId));
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        // Inflates with the parent for layout parameters but does not attach the view, leaving
        // that to the caller.
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.recycled_view_header, parent, false);
        return new HeaderViewHolder(rootView);
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.list_header);
        }
    }
}
