// Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve:
// the axis under the bars, with one label per bar.
package com.github.mikephil.charting.components;

/**
 * The position is stored but never read.
 */
public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
