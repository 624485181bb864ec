/*
 * Adds no behaviour of its own; it only gives layouts a named class for the platform's default
 * ProgressBar.
 */
package com.gn.codebase.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning wheel shown while a list loads: the platform's indeterminate progress spinner.
 */
public class ProgressWheel extends ProgressBar {

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
