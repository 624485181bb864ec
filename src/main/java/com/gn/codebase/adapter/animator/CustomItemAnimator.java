package com.gn.codebase.adapter.animator;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the CPU usage list.
 * The default add, remove, move and change animations; callers set the durations.
 */
public class CustomItemAnimator extends DefaultItemAnimator {
}
