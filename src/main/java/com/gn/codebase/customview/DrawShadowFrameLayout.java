/*
 * Paints a short vertical gradient over its top edge after its children are drawn;
 * setShadowVisible switches it on and off.
 */
package com.gn.codebase.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that can draw a shadow along its top edge, under a toolbar above it.
 */
public class DrawShadowFrameLayout extends FrameLayout {

    /**
     * Translucent black at the top edge, fading to fully transparent at the bottom of the shadow.
     */
    private final GradientDrawable shadow = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x40000000, 0x00000000});
    private final int shadowHeight;
    private boolean shadowVisible;

    public DrawShadowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels converted to screen pixels, for example 8 px at density
        // 2.0.
        shadowHeight = Math.round(4 * getResources().getDisplayMetrics().density);
        // Without this, a FrameLayout with no background may skip draw entirely, and the shadow
        // would never appear.
        setWillNotDraw(false);
    }

    /**
     * Shows or hides the shadow. It changes at once; animate is not used.
     */
    public void setShadowVisible(boolean shadowVisible, boolean animate) {
        this.shadowVisible = shadowVisible;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (shadowVisible) {
            shadow.setBounds(0, 0, getWidth(), shadowHeight);
            shadow.draw(canvas);
        }
    }
}
