/*
 * Before each measure pass, sets the layout width of every child that has a gravity to the
 * layout's width times widthRatio. It then measures as DrawerLayout normally does. setWidthRatio
 * requests a new layout so that the change appears.
 */
package com.gn.codebase.droidfiles.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * A DrawerLayout whose drawers take a ratio of its width.
 */
public class WidthDrawerLayout extends DrawerLayout {

    /**
     * 1.0 makes each drawer span the full width.
     */
    private float widthRatio = 1.0f;

    public WidthDrawerLayout(Context context) {
        this(context, null);
    }

    public WidthDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidthDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setWidthRatio(float widthRatio) {
        this.widthRatio = widthRatio;
        requestLayout();
    }

    /**
     * Adds a listener rather than replacing one, so each call registers one more.
     */
    public void setListener(DrawerListener listener) {
        addDrawerListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // Only the drawers have a gravity; the content keeps its own width.
            if (params.gravity != Gravity.NO_GRAVITY) {
                // For example, a width of 1080 and a ratio of 0.8 give 864; the cast drops any
                // fraction.
                params.width = (int) (width * widthRatio);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
