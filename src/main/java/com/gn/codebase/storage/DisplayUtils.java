/*
 * Static helpers for screen metrics, theme colors, screen power state and button backgrounds. Size
 * and power lookups branch on API level. Background builders nest a pressed and default state list
 * of rounded, inset rectangles, wrapped in a RippleDrawable on Lollipop and later, where that
 * class exists, and returned bare before it.
 */
package com.gn.codebase.storage;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.gn.codebase.R;

import java.lang.reflect.Method;
import java.util.Arrays;

public class DisplayUtils {

    public static Point getDisplaySize(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Before API 17 getRealSize does not exist, so the raw size getters are called by
        // reflection. If that fails, the app-usable width and height are returned, which can be
        // smaller than the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            try {
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                int realWidth = (Integer) getRawWidth.invoke(display);
                int realHeight = (Integer) getRawHeight.invoke(display);
                return new Point(realWidth, realHeight);
            } catch (Exception ex) {
                Point size = new Point();
                size.set(display.getWidth(), display.getHeight());
                return size;
            }
        else {
            // getRealSize gives the full display size, system decoration included.
            Point size = new Point();
            display.getRealSize(size);
            return size;
        }
    }

    private static Drawable createRippleMask(int bgColor) {
        float[] outerRadii = new float[8];
        // All eight radii, two per corner, are 3 px. With no inset the shape is a filled rounded
        // rectangle that bounds the ripple.
        Arrays.fill(outerRadii, 3);
        RoundRectShape shape = new RoundRectShape(outerRadii, null, outerRadii);
        ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
        shapeDrawable.getPaint().setColor(bgColor);
        return shapeDrawable;
    }

    public static int getScreenWidth(final Context context) {
        return getDisplaySize(context).x;
    }

    private static Drawable createStateDrawable(Context context, int bgColor, int fgColor) {
        StateListDrawable drawable = new StateListDrawable();
        // The pressed entry must come first: a state list picks the first match, and the empty
        // state set matches every state.
        drawable.addState(new int[]{android.R.attr.state_pressed},
                createRoundedDrawable(context, fgColor));
        drawable.addState(new int[]{}, createRoundedDrawable(context, bgColor));
        return drawable;
    }

    public static int getScreenHeight(final Context context) {
        return getDisplaySize(context).y;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the system dimension by name; getIdentifier returns 0 when it is absent, so the
        // height stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getPrimaryColor(Context context) {
        TypedValue typedValue = new TypedValue();
        int[] attr = new int[]{R.attr.colorPrimary};
        // Reads colorPrimary from the context; getColor falls back to 0 when the attribute is not
        // set, and the array is recycled after the read.
        TypedArray a = context.obtainStyledAttributes(typedValue.data, attr);
        int primaryColor = a.getColor(0, 0);
        a.recycle();
        return primaryColor;
    }

    public static int getPrimaryDarkColor(Context context) {
        TypedValue typedValue = new TypedValue();
        int[] attr = new int[]{R.attr.colorPrimaryDark};
        // Same lookup as getPrimaryColor, for colorPrimaryDark.
        TypedArray a = context.obtainStyledAttributes(typedValue.data, attr);
        int primaryDarkColor = a.getColor(0, 0);
        a.recycle();
        return primaryDarkColor;
    }

    public static Drawable getRippleBackground(Context context) {
        // Before Lollipop, pressed shows the primary dark color over a default of the primary
        // color; later versions load the ripple drawable resource.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed},
                    createRoundedDrawable(context, getPrimaryDarkColor(context)));
            drawable.addState(new int[]{}, createRoundedDrawable(context, getPrimaryColor(context)));
            return drawable;
        } else {
            return ContextCompat.getDrawable(context, R.drawable.button_ripple_bg);
        }
    }

    private static final int[] actionBarSizeAttrs = new int[]{R.attr.actionBarSize};

    private static Drawable createRoundedDrawable(Context context, int bgColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Corner radius and inset come from the appcompat material button dimensions, with the
        // inset applied to all four sides.
        drawable.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.abc_control_corner_material));
        drawable.setColor(bgColor);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.abc_button_inset_horizontal_material);
        return new InsetDrawable(drawable, padding);
    }

    public static Drawable createRippleDrawable(Context context, int bgColor, int fgColor) {
        // Below Lollipop the state list alone gives the pressed color. From Lollipop on the same
        // list is the ripple's content, and fgColor also colors the ripple.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return createStateDrawable(context, bgColor, fgColor);
        } else {
            return new RippleDrawable(ColorStateList.valueOf(fgColor),
                    createStateDrawable(context, bgColor, fgColor), createRippleMask(bgColor));
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn;
        // isInteractive is used in place of isScreenOn from Lollipop on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            screenOn = powerManager.isScreenOn();
        } else {
            screenOn = powerManager.isInteractive();
        }
        return screenOn;
    }

}
