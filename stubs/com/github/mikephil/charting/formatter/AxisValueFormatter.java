// Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve:
// turns an x position into the label drawn under its bar.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface AxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}
