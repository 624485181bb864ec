/*
 * A frame that hosts a CleanProgressView, with expanding, fading circles behind it and a done icon
 * in front, all centred and configured from CleanCircular attributes. startProgress hands off to
 * the progress view. Its callbacks turn the progress start into onCleanStart, and the end of the
 * ring fade into a pop-in of the done icon, followed by onCleanDone and the ripples. Each ripple
 * circle has looping scale and alpha animators, staggered by delayStep and played by one
 * AnimatorSet. The frame measures itself as a square of the smaller offered side.
 */
package com.gn.clean.codebase.view.cleanprogress;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gn.clean.codebase.R;

import java.util.ArrayList;

public class RippleBackground extends FrameLayout implements CleanProgressView.ProgressListener
{
    private float     strokeWidth;   //each circle's stroke width
    private float     radius;        //initial radius of the innermost circle
    private int       duration;      //duration of the animation
    private int       rippleCount;   //number of animated circles
    private int       rippleColor;   //color of the circles
    private float     scale;         //ending size of outside circles in relate to innermost circles
    private Paint     ripplePaint;
    private int       type;          //0 fills the circles, any other value strokes them
    private int       delayStep;     //calculated delay for each circle adds up for next ripple
    /**
     * Set true by startRipples. No method resets it, so the ripples start at most once per view.
     */
    private boolean   running       =   false;
    /**
     * Every ripple circle plus the progress view, used to show them and to clear their view
     * animations.
     */
    private ArrayList<View> views   =   new ArrayList<>();
    private ArrayList<Animator> animators;
    private AnimatorSet rippleAnimator;
    private AnimatorSet doneAnimator;
    private CleanProgressView  progressView;
    private ImageView doneIcon;

    public interface CleanAnimationListener
    {
        void onCleanStart();
        void onCleanDone();
    }

    private CleanAnimationListener listener;

    /**
     * Skips init, so this frame gets no child views.
     */
    public RippleBackground(Context context){
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public RippleBackground(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);
        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attributeSet){

        // In the layout editor no children are created either.
        if(isInEditMode()) return;

        if(attributeSet == null) throw new IllegalArgumentException("Attributes should be provided to this view,");

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CleanCircular);
        rippleColor = typedArray.getColor(R.styleable.CleanCircular_cc_color, Color.parseColor("#FF0000"));
        strokeWidth = typedArray.getDimension(R.styleable.CleanCircular_cc_strokeWidth, 2f);
        radius = typedArray.getDimension(R.styleable.CleanCircular_cc_radius, 128);
        duration = typedArray.getInt(R.styleable.CleanCircular_cc_duration, 3000);
        rippleCount = typedArray.getInt(R.styleable.CleanCircular_cc_rippleAmount, 6);
        scale = typedArray.getFloat(R.styleable.CleanCircular_cc_scale, 6.0f);
        type = typedArray.getInt(R.styleable.CleanCircular_cc_type, 0);
        int ringColour = typedArray.getColor(R.styleable.CleanCircular_cc_ringColor, Color.parseColor("#FFCC80"));
        int circularColour = typedArray.getColor(R.styleable.CleanCircular_cc_circularColor, Color.parseColor("#FF9100"));
        int centerColor = typedArray.getColor(R.styleable.CleanCircular_cc_centerColor, Color.parseColor("#009688"));
        float thickness = typedArray.getDimension(R.styleable.CleanCircular_cc_ringThickness, 20f);
        typedArray.recycle();

        // Spreads the ripples evenly over one duration: 3000 ms and 6 ripples give 500 ms between
        // starts. This is integer division, so a rippleCount of 0 throws ArithmeticException.
        delayStep = (duration / rippleCount);

        ripplePaint = new Paint();
        ripplePaint.setAntiAlias(true);

        // With type 0 the circles are filled, and strokeWidth is forced to 0 so it adds nothing to
        // the layout size or the drawn radius.
        if(type == 0) {
            strokeWidth = 0;
            ripplePaint.setStyle(Paint.Style.FILL);
        } else {
            ripplePaint.setStyle(Paint.Style.STROKE);
        }
        ripplePaint.setColor(rippleColor);

        progressView = new CleanProgressView(getContext());
        progressView.setRingColour(ringColour);
        progressView.setCircularColour(circularColour);
        progressView.setCenterColor(centerColor);
        progressView.setThickness(thickness);
        progressView.setAnimationListener(this);

        // Ripples and progress view get the same square of side 2 * (radius + strokeWidth), 256 px
        // with the defaults. The progress view measures a 236 diameter inside it and draws its
        // centre at y 118, ignoring its bottom padding. The bottom margin of 20 / 2 = 10 lifts
        // each ripple by 10 px under gravity CENTER, so its centre lines up with that circle.
        LayoutParams rippleParams = new LayoutParams((int)((radius + strokeWidth) * 2), (int)((radius + strokeWidth) * 2));
        rippleParams.gravity = Gravity.CENTER;
        rippleParams.bottomMargin = progressView.getPaddingBottom()/2;

        rippleAnimator = new AnimatorSet();
        rippleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        animators = new ArrayList<>();
        // Children are drawn in the order added, so the progress view and then the icon sit above
        // all ripples.
        for(int i = 0; i < rippleCount; i++){
            RippleCircle rippleView = new RippleCircle(getContext());

            addView(rippleView, rippleParams);
            views.add(rippleView);

            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, scale);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            // A ripple's three animators share one delay, so circle i starts i * delayStep ms
            // after the set and then repeats every duration.
            scaleXAnimator.setStartDelay(delayStep * i);
            scaleXAnimator.setDuration(duration);
            animators.add(scaleXAnimator);

            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, scale);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay(delayStep * i);
            scaleYAnimator.setDuration(duration);
            animators.add(scaleYAnimator);

            // Opacity reaches 0 just as the circle reaches scale times its size.
            final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 1.0f, 0f);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay(delayStep * i);
            alphaAnimator.setDuration(duration);
            animators.add(alphaAnimator);

        }

        LayoutParams progressParams = new LayoutParams((int)((radius + strokeWidth) * 2), (int)((radius + strokeWidth) * 2));
        progressParams.gravity = Gravity.CENTER;
        addView(progressView, progressParams);
        views.add(progressView);

        doneIcon = new ImageView(getContext());
        doneIcon.setImageResource(R.drawable.ic_clean_done);
        doneIcon.setVisibility(View.INVISIBLE);
        LayoutParams doneParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        doneParams.gravity = Gravity.CENTER;
        // Half the ripple's margin, which lifts the icon 5 px above the frame centre with the
        // default padding.
        doneParams.bottomMargin = ((progressView.getPaddingBottom()/2)/2);
        addView(doneIcon, doneParams);

        // The set only holds the animators, and nothing runs until startRipples.
        rippleAnimator.playTogether(animators);
    }

    @Override
    public void onProgressStart()
    {
        if(listener != null){
            listener.onCleanStart();
        }
    }

    /**
     * delay postpones the ring growth, and duration is how long the sweep from 0 to 100 runs.
     */
    public void startProgress(long delay, long duration){
        progressView.startProgress(delay, duration);
    }

    /**
     * Nothing happens at the end of the sweep. The frame waits for the fade, which only follows a
     * sweep that was not cancelled.
     */
    @Override
    public void onProgressEnd()
    {

    }

    /**
     * Pops the done icon in from scale 0 to 1 over 400 ms, then reports onCleanDone and starts the
     * ripples. Each fade makes a new set.
     */
    @Override
    public void onFadeComplete()
    {
        doneAnimator = new AnimatorSet();
        doneAnimator.setDuration(400);
        doneAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(doneIcon, "ScaleX", 0f, 1f);
        final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(doneIcon, "ScaleY", 0f, 1f);

        doneIcon.setVisibility(VISIBLE);
        // Scale is zeroed as the icon becomes visible, matching the animators' start values.
        doneIcon.setScaleX(0f);
        doneIcon.setScaleY(0f);

        doneAnimator.play(scaleXAnimator).with(scaleYAnimator);
        doneAnimator.start();

        // No cancel guard here: cancelling a running pop still delivers onAnimationEnd, which
        // reports onCleanDone and starts the ripples.
        doneAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                if(RippleBackground.this.listener != null){
                    RippleBackground.this.listener.onCleanDone();
                }
                startRipples();
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
    }

    /**
     * Circle that the ripple animators scale and fade. It stays invisible until startRipples.
     */
    private class RippleCircle extends View
    {

        public RippleCircle(Context context){
            super(context);
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas){

            // Before scaling, the radius matches the progress view's disc. With the defaults it is
            // 128 - 0 - 20 - 10 = 98, the same as 236 / 2 - 20.
            float radius = Math.min(getWidth(), getHeight()) / 2;
            canvas.drawCircle(radius, radius, radius - strokeWidth - progressView.getThickness() - progressView.getPaddingLeft(), ripplePaint);
        }
    }

    /**
     * Cancelling a running pop first delivers its end, which reports onCleanDone and starts the
     * ripples. rippleAnimator is cancelled right after, so the ripples stop where they are but
     * stay visible, and running stays true.
     */
    public void stopAnimations(){

        if(doneAnimator != null){
            doneAnimator.cancel();
        }

        if(rippleAnimator != null){
            rippleAnimator.cancel();
        }

        // A cancelled sweep starts no fade, so no done pop follows.
        progressView.clearAnimation();
        doneIcon.clearAnimation();

        // views includes the progress view, whose clearAnimation runs a second time. For the
        // ripple circles this is the plain View method.
        for(View rippleView : views){
            rippleView.clearAnimation();
        }
    }

    public void startRipples(){

        // Guarded by running, so a second call does nothing.
        if(!isRunning()){
            for(View rippleView : views){
                rippleView.setVisibility(VISIBLE);
            }

            rippleAnimator.start();
            this.running = true;
        }

    }

    public boolean isRunning(){
        return running;
    }

    /**
     * Example: an offered 400 x 300 gives a 300 x 300 frame, and the children are measured against
     * exactly 300 in both directions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        // The spec mode is ignored, so an UNSPECIFIED spec of size 0 yields 0.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        //Make the layout square
        int square = width >= height ? height : width;

        int spec = MeasureSpec.makeMeasureSpec(square, MeasureSpec.EXACTLY);

        super.onMeasure(spec, spec);

        //Assign the final square size to the FrameLayout
        this.setMeasuredDimension(square, square);

    }

    public void setCleanAnimationListener(CleanAnimationListener listener){
        this.listener = listener;
    }

    /**
     * Every ripple circle draws with this one shared paint.
     */
    public void setRippleColor(int color){
        rippleColor = color;
        ripplePaint.setColor(rippleColor);
        invalidate();
    }

}
