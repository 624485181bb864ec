// Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve:
// the bars of one data set, coloured by index.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * The label is ignored, bars default to grey rather than the library's light blue, and the value
 * text size is kept as given, not converted from dp to pixels.
 */
public class BarDataSet implements IBarDataSet {
    private final List<BarEntry> entries;
    private int[] colors = {Color.GRAY};
    private Typeface valueTypeface;
    private float valueTextSize = 10;
    private int valueTextColor = Color.BLACK;
    private ValueFormatter valueFormatter;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setValueTypeface(Typeface typeface) {
        valueTypeface = typeface;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    @Override
    public List<BarEntry> getEntries() {
        return entries;
    }

    @Override
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    @Override
    public Typeface getValueTypeface() {
        return valueTypeface;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
