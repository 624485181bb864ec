package com.gn.codebase.recyclerview.animator;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator for rows removed by a clean.
 * The default add, remove, move and change animations; callers set the durations.
 */
public class MemoryItemAnimator extends DefaultItemAnimator {
}
