/*
 * Receives the colour a user taps in ColorPickerDialog, which then closes.
 */
package com.gn.droidoptimizer.view.colorpicker;

public interface ColorPickerListener {
    void onThemeSelected(int color);
}
