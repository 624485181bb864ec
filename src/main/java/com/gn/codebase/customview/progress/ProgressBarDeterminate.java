/*
 * Uses the platform's horizontal style, so progress shows as a filling bar; the maximum stays at
 * ProgressBar's default of 100.
 */
package com.gn.codebase.customview.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar from 0 to 100.
 */
public class ProgressBarDeterminate extends ProgressBar {

    public ProgressBarDeterminate(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
