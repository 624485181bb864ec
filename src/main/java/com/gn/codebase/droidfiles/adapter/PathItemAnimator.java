package com.gn.codebase.droidfiles.adapter;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates the entries of the path bar; FilePathRecyclerView sets its durations.
 */
public class PathItemAnimator extends DefaultItemAnimator {
}
