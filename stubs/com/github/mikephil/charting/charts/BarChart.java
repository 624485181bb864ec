// Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve:
// a plain view that draws the bars it is given, one slot per entry, each with its value above and
// its x-axis label below. Zoom, touch, grid and shadow settings are accepted and ignored.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * animateY only redraws at once, where the library grows the bars over the given duration, and
 * setMaxVisibleValueCount is ignored, whereas the library hides value text once more entries are
 * visible than the count. Value text and x labels are drawn only when a formatter has been set;
 * the library falls back to a default formatter. The legend, description and y axes are never
 * drawn.
 */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setFitBars(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().scaledDensity;
        for (IBarDataSet set : data.getDataSets()) {
            int count = set.getEntries().size();
            float max = 0;
            for (BarEntry entry : set.getEntries()) {
                max = Math.max(max, entry.getY());
            }
            float labelHeight = xAxis.getTextSize() * density * 1.5f;
            float valueHeight = set.getValueTextSize() * density * 1.5f;
            float bottom = getHeight() - labelHeight;
            float slot = count == 0 ? 0 : (float) getWidth() / count;
            for (int i = 0; i < count; i++) {
                BarEntry entry = set.getEntries().get(i);
                float left = slot * i + slot / 5;
                float right = slot * (i + 1) - slot / 5;
                float top = max == 0 ? bottom : bottom - (bottom - valueHeight) * entry.getY() / max;
                paint.setColor(set.getColor(i));
                canvas.drawRect(left, top, right, bottom, paint);

                paint.setTextAlign(Paint.Align.CENTER);
                if (set.getValueFormatter() != null) {
                    paint.setColor(set.getValueTextColor());
                    paint.setTypeface(set.getValueTypeface());
                    paint.setTextSize(set.getValueTextSize() * density);
                    canvas.drawText(set.getValueFormatter().getFormattedValue(entry.getY(), entry, 0, null),
                            (left + right) / 2, top - valueHeight / 4, paint);
                }
                if (xAxis.isEnabled() && xAxis.getValueFormatter() != null) {
                    paint.setColor(xAxis.getTextColor());
                    paint.setTypeface(xAxis.getTypeface());
                    paint.setTextSize(xAxis.getTextSize() * density);
                    canvas.drawText(xAxis.getValueFormatter().getFormattedValue(entry.getX(), xAxis),
                            (left + right) / 2, getHeight() - labelHeight / 4, paint);
                }
            }
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(0, bottom, getWidth(), bottom, paint);
        }
    }
}
