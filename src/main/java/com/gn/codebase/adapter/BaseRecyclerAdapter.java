/*
 * Abstract recycler adapter base that adds only a listener interface for row selection and
 * removal, both reported by position.
 */
package com.gn.codebase.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Base of the app's list adapters. Subclasses create and bind their own view holders.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Told when a row is picked, and when a row is taken off the list.
     */
    public interface SelectionListener {
        void onItemSelected(int position);

        void onItemRemoved(int position);
    }
}
