/*
 * Draws an indeterminate spinner: a shadowed ring, an arc that both rotates and lengthens, and a
 * center disc. beginAnimation grows the stroke from 0 to thickness, then runs a sweep that repeats
 * forever, restarting from an empty arc every 2000 ms. The animators write strokeWidth, startAngle
 * and progress and invalidate, and onDraw only reads them. There is no text and no listener, and
 * the sweep never ends on its own, so stopping it takes clearAnimation or a new beginAnimation.
 */
package com.gn.clean.codebase.view.cleanprogress;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class DeepCleanProgressView extends View {

    private Paint ringPaint;
    private Paint circularPaint;
    private Paint centerPaint;

    /**
     * Ring width in pixels. It must be set before beginAnimation, which takes it as the grow
     * target.
     */
    private float thickness;
    private int diameter = 0;
    private RectF arcRect;
    private float strokeWidth;
    private float startAngle;
    private float progress;
    private float previewProgress;
    private float maxProgress;

    private ValueAnimator thicknessAnimator;
    private ValueAnimator sweepAnimator;
    private AnimatorSet animatorSet;

    public DeepCleanProgressView(Context context) {
        super(context);
        init();
    }

    public DeepCleanProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeepCleanProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Keeps the stroke's inner edge on the disc's radius so the ring grows outward: the rect is
     * inset thickness - strokeWidth / 2 from the padded edges.
     */
    private void updateBounds() {

        int xPad = getPaddingLeft();
        int yPad = getPaddingTop();

        if (arcRect == null) {
            arcRect = new RectF();
        }

        arcRect.left = xPad + thickness - (strokeWidth / 2f);
        arcRect.top = yPad + thickness - (strokeWidth / 2f);
        arcRect.right = diameter + xPad - thickness + (strokeWidth / 2f);
        arcRect.bottom = diameter + yPad - thickness + (strokeWidth / 2f);

    }

    /**
     * Sets up paints only. diameter comes from onMeasure, and colours and thickness come from the
     * setters.
     */
    protected void init() {

        previewProgress = 0;
        maxProgress = 100;

        circularPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circularPaint.setStyle(Paint.Style.STROKE);
        circularPaint.setStrokeWidth(0);
        circularPaint.setStrokeCap(Paint.Cap.BUTT);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(0);
        ringPaint.setStrokeCap(Paint.Cap.BUTT);

        ringPaint.setShadowLayer(10, 0, 10, 0x44000000);
        setLayerType(LAYER_TYPE_HARDWARE, ringPaint);

        // Padding is 10 left and right, 20 bottom and 0 top. onDraw's centre y ignores top
        // padding, so it has to stay 0.
        setPadding(10, 0, 10, 20);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);
        // The disc starts transparent, but setCenterColor replaces the whole colour, alpha
        // included.
        centerPaint.setAlpha(0);

    }

    /**
     * Can be called again to restart, and always starts from a zero stroke.
     */
    public void beginAnimation() {

        // Cancel before replacing the references; otherwise the old animators keep writing
        // strokeWidth and progress. The old set is cancelled too, because animators still waiting
        // in it are not running yet and would start later.
        if (animatorSet != null) {
            animatorSet.cancel();
        }

        if ((thicknessAnimator != null) && thicknessAnimator.isRunning()) {
            thicknessAnimator.cancel();
        }

        if ((sweepAnimator != null) && sweepAnimator.isRunning()) {
            sweepAnimator.cancel();
        }

        AnimatorSet set = new AnimatorSet();
        animatorSet = set;

        thicknessAnimator = ValueAnimator.ofFloat(0, thickness);
        thicknessAnimator.setStartDelay(500);
        thicknessAnimator.setDuration(600);
        thicknessAnimator.setInterpolator(new LinearInterpolator());
        thicknessAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                strokeWidth = (float) animation.getAnimatedValue();
                ringPaint.setStrokeWidth(strokeWidth);
                circularPaint.setStrokeWidth(strokeWidth);
                updateBounds();
                invalidate();
            }

        });

        progress = 0;

        sweepAnimator = ValueAnimator.ofFloat(progress, 100);
        sweepAnimator.setDuration(2000);
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.setRepeatMode(ValueAnimator.RESTART);
        sweepAnimator.setInterpolator(new DecelerateInterpolator());
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                // The start moves ahead by the same angle the arc spans. At progress 50 the arc
                // starts at 90 and spans 180 degrees. At 100 it starts at 270 and covers the full
                // circle, then RESTART drops it back to empty at the top.
                startAngle = -90f + ((360f * progress) / 100f);
                invalidate();
            }
        });

        // The sweep waits both for the growth (500 ms delay plus 600 ms) and for a 1200 ms delay
        // running alongside it, so it starts at 1200 ms.
        set.play(sweepAnimator).after(thicknessAnimator).after(1200);
        set.start();

    }

    /**
     * Cancelled animators leave strokeWidth and progress where they stopped. Nothing is reset.
     * The set is cancelled too, so animators still waiting in it never start.
     */
    @Override
    public void clearAnimation() {
        super.clearAnimation();
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        if (thicknessAnimator != null) {
            thicknessAnimator.cancel();
        }
        if (sweepAnimator != null) {
            sweepAnimator.cancel();
        }
    }

    public float getThickness() {
        return thickness;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (ringPaint.getStrokeWidth() > 0) {
            canvas.drawCircle(diameter / 2 + getPaddingLeft(), diameter / 2, (diameter / 2) - thickness + (strokeWidth / 2f), ringPaint);
        }

        // previewProgress is 0, so the layout editor shows no arc.
        float progressAngle = 360f * (isInEditMode() ? previewProgress : progress) / maxProgress;

        if (arcRect != null && circularPaint.getStrokeWidth() > 0) {
            canvas.drawArc(arcRect, startAngle, progressAngle, false, circularPaint);
        }

        // The disc is drawn last, over whatever lies inside radius diameter / 2 - thickness.
        canvas.drawCircle(diameter / 2 + getPaddingLeft(), diameter / 2, (diameter / 2) - thickness, centerPaint);

    }

    /**
     * diameter is the smaller side after padding is removed, and the padding is added back to form
     * a square.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //The diameter of the view should be equal to the smaller dimension.
        int xPad = getPaddingLeft() + getPaddingRight();
        int yPad = getPaddingTop() + getPaddingBottom();
        int widthWithoutPadding = getMeasuredWidth() - xPad;
        int heightWithoutPadding = getMeasuredHeight() - yPad;

        if (widthWithoutPadding >= heightWithoutPadding) {
            diameter = heightWithoutPadding;
        } else {
            diameter = widthWithoutPadding;
        }

        setMeasuredDimension(diameter + xPad, diameter + yPad);
    }

    public void setCenterColor(int centerColor) {
        centerPaint.setColor(centerColor);
    }

    public void setCircularColour(int circleColour) {
        circularPaint.setColor(circleColour);
    }

    public void setRingColour(int ringColour) {
        ringPaint.setColor(ringColour);
    }

    /**
     * Read on every draw, so the disc edge moves at once. The stroke only follows at the next
     * beginAnimation.
     */
    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

}
