/*
 * Passes the orientation straight to DividerItemDecoration, which draws the theme's divider; it
 * must match the list's LinearLayoutManager orientation.
 */
package com.gn.codebase.customview.decoration;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * The theme's list divider between rows, for the given orientation (LinearLayoutManager.VERTICAL
 * or HORIZONTAL).
 */
public class ItemDividerDecoration extends DividerItemDecoration {

    public ItemDividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
