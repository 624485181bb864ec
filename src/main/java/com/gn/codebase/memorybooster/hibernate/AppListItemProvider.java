/*
 * Supplies sticky headers for the hibernate app list and uses each row's category as its header
 * id. It reads the same list object that AppListAdapter fills in place, so headers follow the
 * adapter's rows. bindHeaderView turns the category into one of three header titles.
 */
package com.gn.codebase.memorybooster.hibernate;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gn.codebase.customview.stickyheader.StickyHeaderProvider;
import com.gn.codebase.memorybooster.R;

import java.util.List;

public class AppListItemProvider implements StickyHeaderProvider {

    private Activity activity;
    private List<AppItem> items;

    public AppListItemProvider(Activity activity, List<AppItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public long getHeaderId(int i) {
        // Rows share a header id exactly when their categories are equal.
        return items.get(i).category;
    }

    @Override
    public View createHeaderView(ViewGroup parent) {
        // Header views are built through createHeaderViewHolder instead, so this returns null.
        return null;
    }

    @Override
    public void bindHeaderView(RecyclerView.ViewHolder viewHolder, int i) {
        // Category 0 means pending, 1 means not hibernated, and 2 or any other value falls to the
        // hibernated title, the same category the adapter colors.
        switch (items.get(i).category) {
            case 0:
                ((HeaderViewHolder) viewHolder).title.setText(R.string.hibernate_header_pending_hibernate);
                break;
            case 1:
                ((HeaderViewHolder) viewHolder).title.setText(R.string.hibernate_header_no_hibernate);
                break;
            default:
                ((HeaderViewHolder) viewHolder).title.setText(R.string.hibernate_header_hibernated);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        // The header is inflated against the parent for its layout params, but not attached to it.
        return new HeaderViewHolder(LayoutInflater.from(activity).inflate(R.layout.recycled_view_header, parent, false));
    }


    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public HeaderViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.list_header);
        }
    }
}
