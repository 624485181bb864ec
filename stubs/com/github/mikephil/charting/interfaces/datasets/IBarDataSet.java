// Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve:
// a set of bars with their colours and value text style.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public interface IBarDataSet {
    List<BarEntry> getEntries();

    int getColor(int index);

    Typeface getValueTypeface();

    float getValueTextSize();

    int getValueTextColor();

    ValueFormatter getValueFormatter();
}
