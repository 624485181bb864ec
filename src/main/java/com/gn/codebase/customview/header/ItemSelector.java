/*
 * Gives SectionDecoration the section boundaries and ready-to-draw header views, asking a
 * StickyHeaderProvider for header ids, holders and binding. Headers are cached by id in a sparse
 * array until clear is called. Each request measures the header again to the list's current inner
 * width.
 */
package com.gn.codebase.customview.header;

import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.customview.stickyheader.StickyHeaderProvider;

/**
 * Finds where sections start and keeps one header view per header id, laid out to the list's
 * width. Without stable header ids a header is bound again each time it is asked for.
 */
public class ItemSelector {

    private final RecyclerView parent;
    private final StickyHeaderProvider provider;
    private final boolean headersHaveStableIds;
    /**
     * Keyed by header id, so sections that are not adjacent but have equal ids share one cached
     * holder.
     */
    private final LongSparseArray<RecyclerView.ViewHolder> headers = new LongSparseArray<>();

    public ItemSelector(RecyclerView parent, StickyHeaderProvider provider, boolean headersHaveStableIds) {
        this.parent = parent;
        this.provider = provider;
        this.headersHaveStableIds = headersHaveStableIds;
    }

    /**
     * True when the row at position is the first of its section.
     */
    public boolean isSectionStart(int position) {
        // For header ids [1, 1, 2] this is true only at positions 0 and 2.
        return position == 0 || provider.getHeaderId(position) != provider.getHeaderId(position - 1);
    }

    /**
     * The header of the section holding the row at position.
     */
    public View getHeaderView(int position) {
        long headerId = provider.getHeaderId(position);
        RecyclerView.ViewHolder holder = headers.get(headerId);
        boolean created = holder == null;
        if (created) {
            holder = provider.createHeaderViewHolder(parent);
            // Measuring needs layout params, so a header without them gets full width and wrapped
            // height.
            if (holder.itemView.getLayoutParams() == null) {
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            headers.put(headerId, holder);
        }
        if (created || !headersHaveStableIds) {
            provider.bindHeaderView(holder, position);
        }
        View header = holder.itemView;
        // Before the list is laid out its width is 0, so subtracting the padding could go
        // negative; the max clamps the result to 0.
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        header.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The header is laid out at the origin, and callers move the canvas to where it belongs.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    /**
     * Drops the kept headers, so they are built again from the current data.
     */
    public void clear() {
        headers.clear();
    }
}
