/*
 * An ImageView drawn as a filled circle with a translucent ring that grows outward while pressed.
 * setPressed starts an ObjectAnimator on the "animationProgress" property, which reaches
 * setAnimationProgress by name, and onDraw adds that value to the ring radius. onSizeChanged
 * derives the centre and radii from the view size, and setColor sets both paints and a lighter
 * pressed colour.
 */
package com.gn.clean.codebase.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.gn.clean.codebase.R;

public class CircleButton extends ImageView {
    private Paint fillPaint;
    private Paint ringPaint;
    private int centerX;
    private int centerY;
    private int innerRadius;
    private float animProgress;
    private int outerRadius;
    private ObjectAnimator animator;
    private int color = Color.BLACK;
    private int ringWidth;
    private int pressedColor;

    public CircleButton(Context context) {
        super(context);
        initView(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Adds amount to each color channel, capped at 255; alpha is kept. Example: 10 on (200, 250,
     * 30) gives (210, 255, 40).
     */
    private int lighten(int color, int amount) {
        return Color.argb(Math.min(255, Color.alpha(color)), Math.min(255, Color.red(color) + amount), Math.min(255, Color.green(color) + amount), Math.min(255, Color.blue(color) + amount));
    }

    private void animateRingOut() {
        // Always shrinks from full width to 0, unlike animateRingIn, which starts from the current
        // value.
        this.animator.setFloatValues(this.ringWidth, 0.0f);
        this.animator.start();
    }

    private void initView(Context context, AttributeSet attrs) {
        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        // Default ring width is 4 dp. The cb_pressedRingWidth attribute overrides it.
        this.ringWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics());
        int color = Color.BLACK;
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
            color = array.getColor(R.styleable.CircleButton_cb_color, Color.BLACK);
            this.ringWidth = (int) array.getDimension(R.styleable.CircleButton_cb_pressedRingWidth, this.ringWidth);
            array.recycle();
        }
        setColor(color);
        this.ringPaint.setStrokeWidth(this.ringWidth);
        // The property name must match getAnimationProgress/setAnimationProgress, which the
        // animator finds by name.
        this.animator = ObjectAnimator.ofFloat(this, "animationProgress", 0.0f, 0.0f);
        this.animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    private void animateRingIn() {
        // Starts from the current progress, so a press during the shrink continues from where it
        // is.
        this.animator.setFloatValues(this.animProgress, this.ringWidth);
        this.animator.start();
    }

    @SuppressWarnings("unused")
    public float getAnimationProgress() {
        return this.animProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is drawn first, so the fill covers it. For a 100 px view with ringWidth 8, the
        // radii are outer 50, fill 42 and inner 38. At rest the ring spans 34–42 and is hidden;
        // fully pressed it spans 42–50.
        canvas.drawCircle(this.centerX, this.centerY, this.innerRadius + this.animProgress, this.ringPaint);
        canvas.drawCircle(this.centerX, this.centerY, this.outerRadius - this.ringWidth, this.fillPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        this.centerX = width / 2;
        this.centerY = height / 2;
        this.outerRadius = Math.min(width, height) / 2;
        // Puts the resting ring's outer edge exactly at the fill radius, outerRadius − ringWidth.
        this.innerRadius = (this.outerRadius - this.ringWidth) - (this.ringWidth / 2);
    }

    @SuppressWarnings("unused")
    public void setAnimationProgress(float progress) {
        this.animProgress = progress;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        this.pressedColor = lighten(color, 10);
        this.fillPaint.setColor(color);
        this.ringPaint.setColor(color);
        // Applied after setColor, because setColor resets the paint's alpha to that of the colour.
        this.ringPaint.setAlpha(75);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (this.fillPaint != null) {
            // Pressing swaps the fill to the lighter colour derived in setColor.
            this.fillPaint.setColor(pressed ? this.pressedColor : this.color);
        }
        if (pressed) {
            animateRingIn();
        } else {
            animateRingOut();
        }
    }
}
