/*
 * A View that draws a gauge: a rim arc, a progress arc on top of it (solid, or a green-yellow-red
 * sweep gradient), the value with its unit, an optional subtitle and a main title. The constructor
 * reads attributes and sets up paints. onMeasure computes the arc bounds, text sizes and every
 * text position, so it must run before onDraw. Setters that change text call requestLayout to
 * recompute those. setProgressAnimation animates the "progress" property, which reaches
 * setProgress by name.
 */
package com.gn.clean.codebase.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.gn.clean.codebase.R;

public class Gauge extends View {

    private int barColor = 0xAA000000;
    private int barWidth;
    private float arcPadding;
    private float arcStart;
    private float arcSweep;
    private RectF arcBounds = new RectF();
    private int startAngle;
    private int gaugeSweep;
    /**
     * 0 gives a 270° arc starting at 135°. 1 and 2 give 200° arcs starting at 115° and 225°. Any
     * other value leaves both angles 0.
     */
    private int gaugePosition;
    private final Paint barPaint = new Paint();
    private int rimColor = 0xAADDDDDD;
    private int rimWidth;
    private final Paint rimPaint = new Paint();
    private int titleColor = Color.BLACK;
    private int subTitleColor = Color.BLACK;
    private int progressTitleColor = Color.BLACK;
    private float titleTextSize;
    private float subTitleTextSize;
    private float subTitleX;
    private float subTitleY;
    private float subTitleWidth;
    private float progressTextSize;
    private float progressX;
    private float progressY;
    private float progressWidth;
    private float mainTitleX;
    private float mainTitleY;
    private float unitTextSize;
    private final Paint titlePaint = new Paint();
    private final Paint subTitlePaint = new Paint();
    private final Paint progressPaint = new Paint();
    private String mainTitle;
    private String subTitle;
    private String unitTitle;
    private String progressTitle;
    /**
     * Degrees of the bar arc, from setProgress as a fraction of arcSweep.
     */
    private float progressSweep;
    private ObjectAnimator progressAnimator;
    private int padding;
    private boolean solidBar;
    private Context context;

    /**
     * Centres text on the gauge circle, whose diameter is h. For positions 0 and 2 that circle is
     * right-aligned, so it is shifted left by h − w. Example: w 300, h 351, text 100 gives 125.5 −
     * 51 = 74.5.
     */
    private float computeTextX(int width, int height, float textWidth) {
        if (gaugePosition == 0 || gaugePosition == 2) {
            return ((height - textWidth) / 2.0f) - (height - width);
        }
        return (height - textWidth) / 2.0f;
    }

    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(this.context.obtainStyledAttributes(attrs, R.styleable.Gauge));
        initPaints();
    }

    private void initPaints() {
        this.barPaint.setColor(this.barColor);
        this.barPaint.setStyle(Paint.Style.STROKE);
        this.barPaint.setAntiAlias(true);
        this.barPaint.setStrokeWidth(this.barWidth);
        this.barPaint.setStrokeCap(Paint.Cap.ROUND);
        this.rimPaint.setColor(this.rimColor);
        this.rimPaint.setStyle(Paint.Style.STROKE);
        this.rimPaint.setAntiAlias(true);
        this.rimPaint.setStrokeWidth(this.rimWidth);
        this.rimPaint.setStrokeCap(Paint.Cap.ROUND);
        Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL);
        Typeface condensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        this.titlePaint.setColor(this.titleColor);
        this.titlePaint.setTextSize(this.titleTextSize);
        this.titlePaint.setStyle(Paint.Style.FILL);
        this.titlePaint.setAntiAlias(true);
        this.titlePaint.setTypeface(condensed);
        this.subTitlePaint.setColor(this.subTitleColor);
        this.subTitlePaint.setTextSize(this.subTitleTextSize);
        this.subTitlePaint.setStyle(Paint.Style.FILL);
        this.subTitlePaint.setAntiAlias(true);
        this.subTitlePaint.setTypeface(regular);
        this.progressPaint.setColor(this.progressTitleColor);
        this.progressPaint.setTextSize(this.progressTextSize);
        this.progressPaint.setStyle(Paint.Style.FILL);
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setTypeface(regular);
        this.progressAnimator = new ObjectAnimator();
        this.progressAnimator.setTarget(this);
        this.progressAnimator.setPropertyName("progress");
        this.progressAnimator.setDuration(this.context.getResources().getInteger(R.integer.gauge_duration));
        this.progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    private void readAttributes(TypedArray attrs) {
        this.padding = (int) attrs.getDimension(R.styleable.Gauge_padding, 0.0f);
        this.barWidth = (int) attrs.getDimension(R.styleable.Gauge_barWidth, 20.0f);
        this.rimWidth = (int) attrs.getDimension(R.styleable.Gauge_rimWidth, 20.0f);
        this.mainTitle = attrs.getString(R.styleable.Gauge_mainTitle);
        this.subTitle = attrs.getString(R.styleable.Gauge_subTitle);
        this.rimColor = attrs.getColor(R.styleable.Gauge_rimColor, Color.LTGRAY);
        this.barColor = attrs.getColor(R.styleable.Gauge_barColor, 0xAAFF0000);
        this.titleColor = attrs.getColor(R.styleable.Gauge_titleColor, 0xFFAAAAAA);
        this.subTitleColor = attrs.getColor(R.styleable.Gauge_subTitleColor, 0xFFBBBBBB);
        this.progressTitleColor = attrs.getColor(R.styleable.Gauge_progressTitleColor, 0xFF999999);
        this.solidBar = attrs.getBoolean(R.styleable.Gauge_solidBar, false);
        this.gaugePosition = attrs.getInt(R.styleable.Gauge_gaugePosition, 0);
        switch (this.gaugePosition) {
            case 0:
                this.startAngle = 135;
                this.gaugeSweep = 270;
                return;
            case 1:
                this.startAngle = 115;
                this.gaugeSweep = 200;
                return;
            case 2:
                this.startAngle = 225;
                this.gaugeSweep = 200;
                return;
            default:
        }
    }

    public void setProgressTextEnabled(boolean enabled) {
        // Colour 0 is fully transparent, which hides both the value and the unit, since both use
        // progressPaint.
        this.progressPaint.setColor(enabled ? this.progressTitleColor : 0);
    }

    @SuppressWarnings("unused")
    public String getSubTitle() {
        return this.subTitle;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Rotates about the circle centre, (w − h/2, h/2) for right-aligned layouts or (h/2, h/2)
        // otherwise, so arc angle 0 lands on startAngle.
        if (gaugePosition == 0 || gaugePosition == 2) {
            canvas.rotate(this.startAngle, getWidth() - getHeight() / 2, getHeight() / 2);
        } else {
            canvas.rotate(this.startAngle, getHeight() / 2, getHeight() / 2);
        }
        canvas.drawArc(this.arcBounds, this.arcStart, this.arcSweep, false, this.rimPaint);
        // The bar shares arcStart with the rim, so progress grows from the inner end of the rim.
        canvas.drawArc(this.arcBounds, this.arcStart, this.progressSweep, false, this.barPaint);
        canvas.restore();
        this.progressPaint.setTextSize(this.progressTextSize);
        if (this.progressTitle != null) {
            canvas.drawText(this.progressTitle, this.progressX, this.progressY, this.progressPaint);
        }
        this.progressPaint.setTextSize(this.unitTextSize);
        // The unit follows the value directly, at progressX plus the value's measured width.
        canvas.drawText(this.unitTitle, this.progressX + this.progressWidth, this.progressY, this.progressPaint);
        if (this.subTitle != null) {
            canvas.drawText(this.subTitle, this.subTitleX, this.subTitleY, this.subTitlePaint);
        }
        canvas.drawText(this.mainTitle, this.mainTitleX, this.mainTitleY, this.titlePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Position 0 is square, using the smaller measured side; positions 1 and 2 use the width
        // and a height of width × 4 / 3.414 (300 gives 351). Other positions measure 0 × 0.
        if (this.gaugePosition == 0) {
            if (widthSize < heightSize) {
                w = widthSize;
            } else {
                w = heightSize;
            }
            h = w;
        } else if (this.gaugePosition == 1) {
            h = (int) (widthSize * 4.0f / 3.414f);
            w = widthSize;
        } else {
            if (this.gaugePosition == 2) {
                h = (int) (widthSize * 4.0f / 3.414f);
                w = widthSize;
            } else {
                h = 0;
            }
        }
        if (this.gaugePosition == 0 || this.gaugePosition == 2) {
            // The circle is inset by padding plus half the rim stroke so the stroke stays inside
            // the view. For positions 0 and 2 its left edge moves by w − h to sit at the right.
            this.arcBounds = new RectF(this.padding + this.rimWidth / 2 - h + w, this.padding + this.rimWidth / 2, w - this.rimWidth / 2 - this.padding, h - this.rimWidth / 2 - this.padding);
        } else {
            this.arcBounds = new RectF(this.padding + this.rimWidth / 2, this.padding + this.rimWidth / 2, h - this.rimWidth / 2 - this.padding, h - this.rimWidth / 2 - this.padding);
        }
        int radius = ((h - this.rimWidth) - (this.padding * 2)) / 2;
        // Half the rim width converted to degrees at this radius, so the round caps stay within
        // gaugeSweep. Example: rimWidth 20 and radius 100 give 5.73°, leaving 258.5° of a 270°
        // sweep.
        this.arcPadding = this.rimWidth * 90.0f / (radius * (float) Math.PI);
        this.arcStart = this.arcPadding;
        this.arcSweep = this.gaugeSweep - this.arcPadding * 2.0f;
        if (!this.solidBar) {
            int green = getContext().getResources().getColor(R.color.gauge_green);
            int yellow = getContext().getResources().getColor(R.color.gauge_yellow);
            int red = getContext().getResources().getColor(R.color.gauge_red);
            // Centred on the circle, the colours run green at 0°, yellow at 225° and red at 271°,
            // then turn transparent. Canvas rotation applies to the shader, so these angles count
            // from the gauge start.
            this.barPaint.setShader(new SweepGradient(this.gaugePosition == 1 ? h / 2 : w - h / 2, h / 2, new int[]{green, yellow, red, 0, 0}, new float[]{0.0f, 0.625f, 0.75277776f, 0.75277776f, 1.0f}));
        }
        this.titleTextSize = radius * 0.24f;
        Rect rect = new Rect();
        this.titlePaint.setTextSize(this.titleTextSize);
        this.titlePaint.getTextBounds(this.mainTitle, 0, this.mainTitle.length(), rect);
        this.mainTitleX = computeTextX(w, h, rect.width());
        // Puts the title at 45° below the centre, r/1.414 under it, plus half its text height.
        this.mainTitleY = this.padding + this.rimWidth / 2 + radius + radius / 1.414f + rect.height() / 2;
        this.progressTextSize = 0.7f * radius;
        this.unitTextSize = 0.4f * this.progressTextSize;
        this.progressPaint.setTextSize(this.progressTextSize);
        if (this.progressTitle != null) {
            this.progressPaint.getTextBounds(this.progressTitle, 0, this.progressTitle.length(), rect);
            this.progressWidth = this.progressPaint.measureText(this.progressTitle, 0, this.progressTitle.length());
            this.progressX = computeTextX(w, h, this.progressWidth);
            // Centres the value vertically and then lifts it by h/20. While progressTitle is null,
            // the value position stays at its previous or zero values.
            this.progressY = (rect.height() + h) / 2 - h / 20;
        }
        if (this.subTitle != null) {
            this.subTitleTextSize = 0.2f * radius;
            this.subTitlePaint.setTextSize(this.subTitleTextSize);
            this.subTitlePaint.getTextBounds(this.subTitle, 0, this.subTitle.length(), rect);
            this.subTitleWidth = rect.width();
            this.subTitleX = computeTextX(w, h, this.subTitleWidth);
            // The subtitle sits below the value, at 1.8 times its own text height.
            this.subTitleY = this.progressY + rect.height() * 1.8f;
        }
        setMeasuredDimension(w, h);
    }

    public void setMainTitle(String text) {
        this.mainTitle = text;
        requestLayout();
        invalidate();
    }

    public void setProgress(float val) {
        if (val < 0.0f) {
            val = 0.0f;
        }
        // Clamped to [0, 99] so the text never needs three digits; 100 shows as 99.
        if (val >= 100.0f) {
            val = 99.0f;
        }
        this.progressSweep = (this.arcSweep * val) / 100.0f;
        int rounded = Math.round(val);
        // Pads to two digits, so 5.4 rounds to 5 and shows "05".
        if (rounded < 10) {
            this.progressTitle = "0" + rounded;
        } else {
            this.progressTitle = String.valueOf(rounded);
        }
        // A new value can change the text width, so its centred position is measured again.
        requestLayout();
        invalidate();
    }

    public void setProgressAnimation(float progress) {
        // Continues from the last animated value, or from 0 before the first run.
        float currentValue = this.progressAnimator.getAnimatedValue() == null ? 0.0f : (Float) this.progressAnimator.getAnimatedValue();
        this.progressAnimator.setFloatValues(currentValue, progress);
        this.progressAnimator.start();
    }

    public void setProgressTitle(String text) {
        // No relayout here; the new text is positioned at the next measure, such as the one
        // setProgress requests.
        this.progressTitle = text;
    }

    public void setRimColor(int color) {
        this.rimColor = color;
        this.rimPaint.setColor(this.rimColor);
        invalidate();
    }

    public void setSubTitle(String text) {
        this.subTitle = text;
        requestLayout();
        invalidate();
    }

    /**
     * Dims the gauge while it shows no reading, as for an SD card that is not mounted.
     */
    public void setDummyVisible(boolean visible) {
        setAlpha(visible ? 0.4f : 1.0f);
    }

    public void setUnitTitle(String text) {
        this.unitTitle = text;
    }

    @Override
    protected void onDetachedFromWindow() {
        clearAnimation();
        super.onDetachedFromWindow();
    }
}
