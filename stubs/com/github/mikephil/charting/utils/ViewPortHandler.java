// Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve:
// the chart's view-port handle, handed to value formatters (no members are called).
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
