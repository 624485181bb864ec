/*
 * Supplies sticky section headers for the storage list, putting each row in one of two groups by
 * whether its item's totalSize is positive. The header id and the header title both use that test,
 * and header views are built through createHeaderViewHolder and HeaderViewHolder.
 */
package com.gn.codebase.droidfiles.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gn.codebase.customview.stickyheader.StickyHeaderProvider;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.data.StorageItem;

import java.util.List;

public class HeaderAdapter implements StickyHeaderProvider {
    private Activity activity;
    /**
     * The list is kept as passed, not copied, so headers follow later changes the caller makes to
     * it.
     */
    private List<StorageItem> items;

    public HeaderAdapter(Activity activity, List<StorageItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public long getHeaderId(int position) {
        // Items with totalSize > 0 share header id 0 and all others id 1. Rows of one group must
        // be adjacent to share a header. bindHeaderView uses the same test, so id and title stay in
        // step.
        return items.get(position).totalSize > 0 ? 0 : 1;
    }

    @Override
    public View createHeaderView(ViewGroup parent) {
        // Returns no view; header views come from createHeaderViewHolder.
        return null;
    }

    /**
     * A positive totalSize gets the home title; zero or negative gets the category title.
     */
    @Override
    public void bindHeaderView(RecyclerView.ViewHolder viewHolder, int position) {
        ((HeaderViewHolder) viewHolder).titleText.setText(
                items.get(position).totalSize > 0 ? activity.getString(R.string.header_home) :
                        activity.getString(R.string.header_category));
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        return new HeaderViewHolder(LayoutInflater.from(activity)
                .inflate(R.layout.recycledview_header, parent, false));
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.list_header);
        }
    }
}
