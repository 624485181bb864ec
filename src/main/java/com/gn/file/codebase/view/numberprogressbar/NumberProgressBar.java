/*
 * Passing progressBarStyleHorizontal as the default style makes every instance draw as a
 * horizontal bar rather than a spinner.
 */
package com.gn.file.codebase.view.numberprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar of a file operation, counted up to its max with setProgress.
 */
public class NumberProgressBar extends ProgressBar {

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
