/*
 * A text view drawn as a gray pill: a filled rectangle behind the text with a half-disc cap on
 * each end. onMeasure widens the view by one cap radius on each side and computes the three shapes
 * that onDraw paints before drawing the text shifted right. A single gray fill paint is shared by
 * every instance.
 */
package com.gn.codebase.trashcleaner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class SemiCircleTextView extends TextView {

  private RectF leftCapRect = new RectF();
  private RectF rightCapRect = new RectF();
  private RectF bodyRect = new RectF();
  private int width;
  private int radius;
  /**
   * Static, so it is created once by the first instance and then reused by all of them.
   */
  private static Paint fillPaint;

  // Ctor

  public SemiCircleTextView(Context context) {
    super(context);
    initialize();
  }

  public SemiCircleTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public SemiCircleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize();
  }

  // Utils

  private void initialize() {
    if (fillPaint == null) {
      fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      fillPaint.setStyle(Paint.Style.FILL);
      fillPaint.setColor(Color.GRAY);
    }
    leftCapRect = new RectF();
    rightCapRect = new RectF();
    bodyRect = new RectF();
  }

  // Overridden

  @Override
  public void onDraw(Canvas canvas) {
    // With empty text nothing is drawn at all, not even the background, although the extra width
    // is still measured.
    if (!TextUtils.isEmpty(getText())) {
      canvas.drawArc(leftCapRect, 90f, 180f, true, fillPaint);
      canvas.save();
      // Rotates about the right cap's centre so that an arc from 0 to 180 degrees covers the right
      // half, from -90 to 90 degrees in screen terms.
      canvas.rotate(-90, width + radius, radius);
      canvas.drawArc(rightCapRect, 0, 180f, true, fillPaint);
      canvas.restore();
      canvas.drawRect(bodyRect, fillPaint);
      canvas.save();
      // Shifts the text to the right, past the left cap.
      canvas.translate(getHeight() / 2, 0);
      super.onDraw(canvas);
      canvas.restore();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    width = getMeasuredWidth();
    int height = getMeasuredHeight();
    // Rounds up so the caps fit an odd height: for height 41 the radius is 21; with text width 100
    // the view becomes 142 wide, the left cap spans 0 to 42, the body 21 to 121 and the right cap
    // 100 to 142.
    radius = (int) Math.ceil(height / 2.0);
    int totalWidth = width + radius * 2;
    leftCapRect.set(0, 0, 2 * radius, height);
    rightCapRect.set(totalWidth - 2 * radius, 0, totalWidth, height);
    bodyRect.set(radius, 0, radius + width, height);
    setMeasuredDimension(totalWidth, height);
  }

}
