/*
 * Animates a number in a TextView from zero up to a target, either as a plain integer or as a
 * formatted byte size, by rewriting the text on each animation frame.
 */
package com.gn.codebase.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.gn.codebase.storage.FileSizeFormatter;

/**
 * A TextView that counts its number up from 0.
 */
public class UpdateTextView extends TextView {

    /**
     * In milliseconds; setTextAnimationUp always uses this fixed length.
     */
    private static final int COUNT_UP_DURATION = 1000;

    public UpdateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Counts up from 0 to value over one second.
     */
    public void setTextAnimationUp(int value) {
        ValueAnimator animator = ValueAnimator.ofInt(0, value);
        animator.setDuration(COUNT_UP_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame shows the current whole number, so a count to 500 passes through
                // values such as 250 on the way.
                setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        animator.start();
    }

    /**
     * Counts a byte size up from 0 to value over duration ms, shown without its unit. The float
     * animator is also handed to listener, which shows the unit.
     */
    public void animateValue(Float value, int duration, ValueAnimator.AnimatorUpdateListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, value);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The float frame value is truncated to whole bytes before formatting, for example
                // 1536.7 becomes 1536.
                setText(FileSizeFormatter.formatBytesOptionalUnit(
                        ((Float) animation.getAnimatedValue()).longValue(), false));
            }
        });
        // Added after the text listener, so on each frame the caller's listener runs after the
        // number has already been set.
        animator.addUpdateListener(listener);
        animator.start();
    }
}
