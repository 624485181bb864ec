/*
 * Implemented by whoever owns the list; ItemSelector calls it for header ids, for header holders
 * and to bind a holder to a row's section.
 */
package com.gn.codebase.customview.stickyheader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Section headers for a list. Adjacent rows with the same header id share one header.
 */
public interface StickyHeaderProvider {

    /**
     * Section starts are found by comparing the ids of neighbouring positions.
     */
    long getHeaderId(int position);

    /**
     * Not used by SectionDecoration, which builds headers with createHeaderViewHolder.
     */
    View createHeaderView(ViewGroup parent);

    RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent);

    void bindHeaderView(RecyclerView.ViewHolder holder, int position);
}
