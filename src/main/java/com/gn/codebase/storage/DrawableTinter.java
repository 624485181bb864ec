/*
 * Returns a drawable resource tinted with a colour resource.
 */
package com.gn.codebase.storage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

public class DrawableTinter {

    /**
     * The drawable tinted with the colour resource. The drawable is mutated first, so other users
     * of the same resource keep their colour.
     */
    public static Drawable tint(Context context, int drawableRes, int colorRes) {
        // DrawableCompat.wrap lets setTint work on releases before API 21. Callers must use the
        // returned wrapped drawable, not the resource's own.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }
}
