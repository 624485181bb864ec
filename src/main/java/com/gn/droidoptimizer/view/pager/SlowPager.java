/*
 * Replaces ViewPager's private scroller, through reflection, with one that triples every scroll
 * duration while slowScroll is true. setSlowScroll(false) restores normal speed for later scrolls.
 */
package com.gn.droidoptimizer.view.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page changes scroll slowly until the user scrolls it.
 */
public class SlowPager extends ViewPager {
    private boolean slowScroll = true;

    public SlowPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // If the field is missing or cannot be set, the exception is swallowed and the pager
            // keeps its normal timing.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new Scroller(context, new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    // For example, a 200 ms page change becomes 600 ms.
                    super.startScroll(startX, startY, dx, dy, slowScroll ? duration * 3 : duration);
                }
            });
        } catch (Exception e) {
            // keeps the default scroller
        }
    }

    public void setSlowScroll(boolean slowScroll) {
        this.slowScroll = slowScroll;
    }
}
