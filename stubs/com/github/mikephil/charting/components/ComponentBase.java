// Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve:
// what axes and the legend share: shown or not, and their text style.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * setTextSize stores the size as given; the library clamps it to 6–24 and converts it from dp to
 * pixels.
 */
public abstract class ComponentBase {
    boolean enabled = true;
    Typeface typeface;
    int textColor = Color.BLACK;
    float textSize = 10;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
