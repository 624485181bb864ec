package com.gn.codebase.widget.animator;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the adware list.
 * The default add, remove, move and change animations; callers set the durations.
 */
public class ListItemAnimator extends DefaultItemAnimator {
}
