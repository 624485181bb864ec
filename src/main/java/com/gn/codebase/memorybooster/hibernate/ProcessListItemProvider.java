/*
 * Supplies sticky headers for the monitored process list and uses each row's category as its
 * header id. bindHeaderView maps category -1 to running user apps, 0 to user apps that are not
 * running and 1 to system apps that are not running. Header views are created by
 * createHeaderViewHolder from a shared header layout.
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

public class ProcessListItemProvider implements StickyHeaderProvider {

    private Activity activity;
    private List<ProcessItem> items;

    public ProcessListItemProvider(Activity activity, List<ProcessItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public long getHeaderId(int i) {
        // Rows share a header id exactly when their categories are equal.
        return items.get(i).category;
    }

    @Override
    public View createHeaderView(ViewGroup viewGroup) {
        // Headers come from createHeaderViewHolder instead, so this returns null.
        return null;
    }

    @Override
    public void bindHeaderView(RecyclerView.ViewHolder viewHolder, int i) {
        // A category other than -1, 0 or 1 leaves the title untouched, so a recycled header keeps
        // whatever text it showed before.
        if (items.get(i).category == -1) {
            ((HeaderViewHolder) viewHolder).title.setText(R.string.hibernate_monitor_header_user_running);
        } else if (items.get(i).category == 0) {
            ((HeaderViewHolder) viewHolder).title.setText(R.string.hibernate_monitor_header_user_not_running);
        } else if (items.get(i).category == 1) {
            ((HeaderViewHolder) viewHolder).title.setText(R.string.hibernate_monitor_header_system_not_running);
        }
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup viewGroup) {
        // Inflated with the parent for layout params but not attached, as RecyclerView requires
        // for holders.
        return new HeaderViewHolder(LayoutInflater.from(activity).inflate(R.layout.recycled_view_header, viewGroup, false));
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public HeaderViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.list_header);
        }
    }
}
