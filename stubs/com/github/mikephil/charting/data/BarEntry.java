// Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve:
// one bar: its x position and height.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
