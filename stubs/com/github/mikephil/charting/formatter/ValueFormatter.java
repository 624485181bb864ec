// Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve:
// turns a bar's value into the text drawn above it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface ValueFormatter {
    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
