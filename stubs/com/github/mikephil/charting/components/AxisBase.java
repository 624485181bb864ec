// Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve:
// an axis: grid lines, its line colour, label formatter and minimum.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

/**
 * The grid-line flag and the minimum are stored but never read.
 */
public abstract class AxisBase extends ComponentBase {
    boolean drawGridLines = true;
    int axisLineColor = Color.GRAY;
    AxisValueFormatter valueFormatter;
    float axisMinValue;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setValueFormatter(AxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public AxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }
}
