// Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve:
// the chart's legend (this stand-in draws none).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
