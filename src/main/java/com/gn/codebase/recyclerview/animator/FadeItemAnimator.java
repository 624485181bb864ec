package com.gn.codebase.recyclerview.animator;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the trash list while it scans.
 * The default add, remove, move and change animations; callers set the durations.
 */
public class FadeItemAnimator extends DefaultItemAnimator {
}
