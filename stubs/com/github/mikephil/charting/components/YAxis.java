// Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve:
// a value axis (this stand-in draws none; bars start at 0).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
