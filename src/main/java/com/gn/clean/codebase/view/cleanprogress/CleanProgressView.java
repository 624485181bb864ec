/*
 * Draws a circular progress gauge: a shadowed ring, an arc whose sweep follows progress out of
 * maxProgress, a filled center disc and a centred percentage with a smaller % sign. startProgress
 * chains three phases. First the stroke grows from 0 to thickness. Then the arc's start angle and
 * the progress value animate together from 0 to 100. When that sweep ends uncancelled, fadeOutRing
 * shrinks the stroke back to 0. The animators write shared fields (strokeWidth, startAngle,
 * progress, text, textX) and invalidate, and onDraw only reads them. onMeasure has to run before
 * drawing, because it sets diameter, the text sizes and textY.
 */
package com.gn.clean.codebase.view.cleanprogress;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class CleanProgressView extends View
{
    /**
     * Callbacks for the sweep and fade: onProgressStart when progressAnimator starts,
     * onProgressEnd whenever it ends or is cancelled, and onFadeComplete only when the fade ends
     * without being cancelled.
     */
    interface ProgressListener {
        void onProgressStart();
        void onProgressEnd();
        void onFadeComplete();
    }

    private Paint ringPaint;
    private Paint circularPaint;
    private Paint textPaint;
    private Paint centerPaint;

    /**
     * Full ring width in pixels. strokeWidth animates between 0 and this value, and the center
     * disc radius is diameter / 2 minus it.
     */
    private float thickness;
    /**
     * Side of the padded square in pixels, set by onMeasure and 0 until the first measure.
     */
    private int diameter = 0;
    private RectF arcRect;
    private float textSize;
    private float smallTextSize;
    /**
     * Current stroke of both ring and arc, written by the grow and fade animators.
     */
    private float strokeWidth;
    private float textX;
    private float textY;
    private float textWidth;
    /**
     * Arc start in degrees, where -90 is the top of the circle. It moves from -90 to 270 during
     * the sweep.
     */
    private float startAngle;
    private float progress;
    /**
     * Shown instead of progress in the layout editor (isInEditMode). It stays 0, so the editor
     * draws no arc.
     */
    private float previewProgress;
    private float maxProgress;
    private String text;

    /**
     * Holds the grow animator from startProgress and is then replaced by the fade animator from
     * fadeOutRing, so cancelling through this field stops whichever of the two was created last.
     */
    private ValueAnimator thicknessAnimator;
    private ValueAnimator angleAnimator;
    private ValueAnimator progressAnimator;
    private AnimatorSet animatorSet;

    private ProgressListener listener;

    public CleanProgressView(Context context)
    {
        super(context);
        init();
    }

    /**
     * Places the stroke centerline thickness - strokeWidth / 2 in from the padded edge, so the
     * stroke's inner edge stays on the disc and the ring grows outward. Example with diameter 200,
     * no padding, thickness 20 and strokeWidth 10: the rect runs from 15 to 185, the centerline
     * radius is 85, the stroke spans 80 to 90 and the disc radius is 80.
     */
    private void updateBounds()
    {

        int xPad = getPaddingLeft();
        int yPad = getPaddingTop();

        if (arcRect == null)
        {
            arcRect = new RectF();
        }

        arcRect.left = xPad + thickness - (strokeWidth / 2f);
        arcRect.top = yPad + thickness - (strokeWidth / 2f);
        arcRect.right = diameter + xPad - thickness + (strokeWidth / 2f);
        arcRect.bottom = diameter + yPad - thickness + (strokeWidth / 2f);

    }

    /**
     * Shrinks the stroke from thickness to 0 over 300 ms after a 500 ms delay, fading the text
     * with it, then reports onFadeComplete. It is called only from the end of a sweep that was not
     * cancelled.
     */
    private void fadeOutRing()
    {
        thicknessAnimator = ValueAnimator.ofFloat(thickness, 0f);
        thicknessAnimator.setDuration(300);
        thicknessAnimator.setInterpolator(new AccelerateInterpolator());
        thicknessAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                strokeWidth = (float) animation.getAnimatedValue();
                ringPaint.setStrokeWidth(strokeWidth);
                circularPaint.setStrokeWidth(strokeWidth);
                // Text alpha follows the stroke's share of thickness: strokeWidth 10 of 20 gives
                // 255 * 10 / 20 = 127.
                textPaint.setAlpha((int) (255 * strokeWidth / thickness));
                updateBounds();
                invalidate();
            }

        });

        thicknessAnimator.addListener(new ValueAnimator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {

            }

            private boolean cancelled;

            // Also reached when this fade is cancelled, because cancel ends an animator too; a
            // cancelled fade does not report completion.
            @Override
            public void onAnimationEnd(Animator animator)
            {
                if (listener != null && !cancelled)
                {
                    listener.onFadeComplete();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });

        thicknessAnimator.setStartDelay(500);
        thicknessAnimator.start();

    }

    /**
     * Sets up paints only. Sizes come from onMeasure, colours and thickness from the setters, so
     * textSize is still 0 here and is applied again in onMeasure and onDraw.
     */
    protected void init()
    {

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

        // Only the ring casts a shadow, offset 10 px downward.
        ringPaint.setShadowLayer(10, 0, 10, 0x44000000);
        setLayerType(LAYER_TYPE_HARDWARE, ringPaint);

        // Padding is part of the geometry: onMeasure adds it around the circle, and onDraw shifts
        // x by the left padding. RippleBackground also reads the left and bottom values.
        setPadding(10, 0, 10, 20);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);

        Typeface font = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        // The text starts fully transparent and becomes visible as the stroke grows.
        textPaint.setAlpha(0);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(font);

        // The first measure sizes and centres the label on this text.
        text = "0";
    }

    /**
     * Restarts the sequence from zero. delay postpones the ring growth, and duration sets how long
     * the sweep lasts.
     */
    public void startProgress(long delay, long duration)
    {

        // Cancelling a running animator also delivers onAnimationEnd. Cancelling progressAnimator
        // here therefore fires onProgressEnd, but a cancelled sweep starts no fade. The old set is
        // cancelled too, so animators still waiting in it never start.
        if (animatorSet != null)
        {
            animatorSet.cancel();
        }

        // Checked with isStarted, not isRunning, so a fade still waiting out its 500 ms delay is
        // cancelled as well.
        if ((thicknessAnimator != null) && thicknessAnimator.isStarted())
        {
            thicknessAnimator.cancel();
        }

        if ((angleAnimator != null) && angleAnimator.isRunning())
        {
            angleAnimator.cancel();
        }

        if ((progressAnimator != null) && progressAnimator.isRunning())
        {
            progressAnimator.cancel();
        }

        AnimatorSet set = new AnimatorSet();
        animatorSet = set;
        thicknessAnimator = ValueAnimator.ofFloat(0, thickness);
        thicknessAnimator.setStartDelay(delay);
        thicknessAnimator.setDuration(600);
        thicknessAnimator.setInterpolator(new LinearInterpolator());
        thicknessAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                strokeWidth = (float) animation.getAnimatedValue();
                ringPaint.setStrokeWidth(strokeWidth);
                circularPaint.setStrokeWidth(strokeWidth);
                textPaint.setAlpha((int) (255 * strokeWidth / thickness));
                updateBounds();
                invalidate();
            }

        });

        // Reset so that a restarted sweep draws from the top until angleAnimator updates it.
        startAngle = -90f;

        // The start angle turns one full revolution while the sweep grows, so the arc both rotates
        // and lengthens.
        angleAnimator = ValueAnimator.ofFloat(-90.0f, 270.0f);
        angleAnimator.setDuration(duration);
        angleAnimator.setInterpolator(new DecelerateInterpolator(2f));
        angleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                startAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        progress = 0;

        progressAnimator = ValueAnimator.ofFloat(progress, 100);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                progress = (float) animation.getAnimatedValue();
                // The label shows the whole-number part and is re-centred, because its width
                // changes with the number of digits.
                text = "" + (int) progress;
                textWidth = textPaint.measureText(text, 0, text.length());
                textX = (diameter - textWidth) / 2f;
                invalidate();
            }
        });

        progressAnimator.addListener(new ValueAnimator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                if (listener != null)
                {
                    listener.onProgressStart();
                }
            }

            private boolean cancelled;

            // Also reached when progressAnimator is cancelled after starting, as clearAnimation
            // and startProgress do. Only a sweep that ran to its end starts the fade.
            @Override
            public void onAnimationEnd(Animator animator)
            {
                if (listener != null)
                {
                    listener.onProgressEnd();
                }
                if (!cancelled)
                {
                    fadeOutRing();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });

        // after(1200) adds a separate 1200 ms delay that runs alongside the growth. The sweep
        // therefore starts at the later of delay + 600 and 1200 ms: delay 0 gives 1200 ms, delay
        // 1000 gives 1600 ms.
        set.play(angleAnimator).with(progressAnimator).after(thicknessAnimator).after(1200);
        set.start();

    }

    /**
     * Cancels the set, so animators still waiting in it never start, and each value animator. A
     * cancelled sweep starts no fade and a cancelled fade reports no completion.
     */
    @Override
    public void clearAnimation()
    {
        super.clearAnimation();
        if (animatorSet != null)
        {
            animatorSet.cancel();
        }
        if (thicknessAnimator != null)
        {
            thicknessAnimator.cancel();
        }
        if (angleAnimator != null)
        {
            angleAnimator.cancel();
        }
        if (progressAnimator != null)
        {
            progressAnimator.cancel();
        }
    }

    public float getThickness()
    {
        return thickness;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Skipped while the stroke is 0, which is before growth and after the fade.
        if (ringPaint.getStrokeWidth() > 0)
        {
            // The centre y is diameter / 2 without top padding, which matches arcRect only while
            // top padding is 0, as init sets it.
            canvas.drawCircle(diameter / 2 + getPaddingLeft(), diameter / 2, (diameter / 2) - thickness + (strokeWidth / 2f), ringPaint);
        }

        // Sweep in degrees: progress 25 of 100 gives 90.
        float progressAngle = 360f * (isInEditMode() ? previewProgress : progress) / maxProgress;

        if (arcRect != null && circularPaint.getStrokeWidth() > 0)
        {
            canvas.drawArc(arcRect, startAngle, progressAngle, false, circularPaint);
        }

        canvas.drawCircle(diameter / 2 + getPaddingLeft(), diameter / 2, (diameter / 2) - thickness, centerPaint);

        if (text != null)
        {
            // The digits and the % sign share one paint, so the size is switched for the sign and
            // then restored. The sign starts where the measured digits end.
            textPaint.setTextSize(textSize);
            canvas.drawText(text, textX, textY, textPaint);
            textPaint.setTextSize(smallTextSize);
            canvas.drawText("%", textX + textWidth, textY, textPaint);
            textPaint.setTextSize(textSize);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //The diameter of the view should be equal to the smaller dimension.
        int xPad = getPaddingLeft() + getPaddingRight();
        int yPad = getPaddingTop() + getPaddingBottom();
        int widthWithoutPadding = getMeasuredWidth() - xPad;
        int heightWithoutPadding = getMeasuredHeight() - yPad;

        // Example: a measured 300 x 260 leaves 280 x 240 without padding. That gives diameter 240,
        // text size 96, small size 38.4 and a final size of 260 x 260.
        if (widthWithoutPadding >= heightWithoutPadding)
        {
            diameter = heightWithoutPadding;
        }
        else
        {
            diameter = widthWithoutPadding;
        }

        textSize = (diameter * 0.4f);
        smallTextSize = textSize * 0.4f;

        Rect textBounds = new Rect();

        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        textWidth = textPaint.measureText(text, 0, text.length());
        textX = (diameter - textWidth) / 2f;
        // The baseline is half the diameter plus half the glyph height, which centres the digits
        // vertically. Integer division drops any half pixel.
        textY = (diameter + textBounds.height()) / 2;

        setMeasuredDimension(diameter + xPad, diameter + yPad);
    }

    /**
     * Only one listener is held, and a new one replaces the old.
     */
    public void setAnimationListener(ProgressListener listener)
    {
        this.listener = listener;
    }

    public void setCenterColor(int centerColor)
    {
        centerPaint.setColor(centerColor);
    }

    public void setCircularColour(int circleColour)
    {
        circularPaint.setColor(circleColour);
    }

    public void setRingColour(int ringColour)
    {
        ringPaint.setColor(ringColour);
    }

    /**
     * Read directly by onDraw and updateBounds, and used as the grow target by the next
     * startProgress.
     */
    public void setThickness(float thickness)
    {
        this.thickness = thickness;
    }

}
