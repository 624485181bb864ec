/*
 * Reads colorPrimary from the context's theme and derives a ripple tint and a background gradient
 * from colours by blending with white or black.
 */
package com.gn.clean.codebase.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.ColorUtils;

import com.gn.clean.codebase.R;

/**
 * Colours taken from the theme of the given context, and the dashboard background built from one.
 */
public class ThemeUtils {

    /**
     * The theme's colorPrimary, or 0 when the theme has none.
     */
    public static int getThemeColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // 0 as ARGB is fully transparent, so a theme without the attribute gives a colour that
        // draws nothing.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The theme colour lightened by a third towards white, so the ripples still show over a
     * background in the theme colour.
     */
    public static int getRippleColor(Context context) {
        // Example: a ratio of 0.33 takes 67% of each channel, alpha included, from the theme
        // colour and 33% from white.
        return ColorUtils.blendARGB(getThemeColor(context), Color.WHITE, 0.33f);
    }

    /**
     * A top-to-bottom gradient from the colour to a fifth darker.
     */
    public static Drawable createBackground(Context context, int color) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color, ColorUtils.blendARGB(color, Color.BLACK, 0.2f)});
    }
}
