/*
 * Shows the result of a memory boost: a counter of freed memory animates over a ripple background,
 * then a summary of freed memory and percent appears. newInstance puts the amount and percent into
 * the arguments. onCreate reads them and picks the animation length from the percent, and
 * onCreateView starts the ripple. The ripple's start callback runs the counter, whose frames reach
 * onAnimationUpdate. Its done callback slides the summary in and, 2.5 seconds later, notifies the
 * hosting activity through BoostFinishedListener. onDetach and onDestroy drop the listener, the
 * ripple animations and the pending callbacks.
 */
package com.gn.codebase.memorybooster.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gn.clean.codebase.util.ThemeUtils;
import com.gn.clean.codebase.view.cleanprogress.RippleBackground;
import com.gn.codebase.customview.UpdateTextView;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.storage.FileSizeFormatter;

public class BoostMemoryFragment
extends Fragment
implements ValueAnimator.AnimatorUpdateListener
{
    private static final String EXTRA_KEY_FREE_MEMORY = "extra_key_free_memory";
    private static final String EXTRA_KEY_PERCENT = "extra_key_percent";

    /**
     * The handler is static, so all instances share it. Each constructor call replaces it with a
     * new one.
     */
    private static Handler handler;

    /**
     * Create the fragment through this method so that onCreate finds both values. The percent also
     * decides how long the animation runs.
     */
    public static BoostMemoryFragment newInstance(long freeMemory, int percent)
    {
        BoostMemoryFragment fragment = new BoostMemoryFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_KEY_FREE_MEMORY, freeMemory);
        args.putInt(EXTRA_KEY_PERCENT, percent);
        fragment.setArguments(args);
        return fragment;
    }

    private long freeMemory;
    private int percent;
    private int animationDuration;

    private TextView freeMemoryUnit;

    private LinearLayout boostResult;

    private RippleBackground rippleBackground;

    private BoostFinishedListener listener;

    public BoostMemoryFragment()
    {
        handler = new Handler();
    }

    /**
     * Called on every frame of the counter animation started in onCleanStart. The animated float
     * is cast to long, and only the unit label is refreshed from it.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator)
    {
        float value = (float) valueAnimator.getAnimatedValue();
        freeMemoryUnit.setText(FileSizeFormatter.getSizeUnit((long) value));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only an Activity host is checked. It must implement BoostFinishedListener, or attaching
        // fails with a ClassCastException. A host that is not an Activity leaves listener null, so
        // the finish notification is skipped.
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            try
            {
                listener = (BoostFinishedListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity.toString()
                                                     + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            freeMemory = getArguments().getLong(EXTRA_KEY_FREE_MEMORY);
            percent = getArguments().getInt(EXTRA_KEY_PERCENT);
            // Larger boosts animate longer. For example, percent 4 gives 2000 ms, and percent 1 or
            // below gives 1500 ms. With no arguments, animationDuration stays 0.
            if (percent > 5)
            {
                animationDuration = 2200;
            }
            else if (percent > 2)
            {
                animationDuration = 2000;
            }
            else if (percent > 1)
            {
                animationDuration = 1700;
            }
            else
            {
                animationDuration = 1500;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_boost_memory, container, false);

        freeMemoryUnit = (TextView) root.findViewById(R.id.free_memory_unit);

        final UpdateTextView freeMemoryText = (UpdateTextView) root.findViewById(R.id.free_memory);
        freeMemoryText.setText(FileSizeFormatter.formatBytesOptionalUnit(freeMemory, false));
        freeMemoryUnit.setText(FileSizeFormatter.getSizeUnit(freeMemory));

        rippleBackground = (RippleBackground) root.findViewById(R.id.content);
        rippleBackground.setRippleColor(ThemeUtils.getRippleColor(getActivity()));
        rippleBackground.setCleanAnimationListener(new RippleBackground.CleanAnimationListener()
        {
            @Override
            public void onCleanStart()
            {
                // The summary is first pushed down by its own height. The later translation by
                // minus that height then slides it back to its layout position.
                boostResult.setY(boostResult.getY() + boostResult.getHeight());
                freeMemoryText.animateValue(Float.valueOf(freeMemory), animationDuration,
                                          BoostMemoryFragment.this);
            }

            @Override
            public void onCleanDone()
            {
                ((View) freeMemoryText.getParent()).setVisibility(View.INVISIBLE);
                boostResult.setVisibility(View.VISIBLE);
                boostResult.animate().setDuration(600);
                boostResult.animate().translationYBy(-boostResult.getHeight());

                // The title changes only when the app runs under this one package name.
                if (getActivity().getPackageName().equals("com.gn.droidoptimizer"))
                {
                    getActivity().setTitle(R.string.activity_title_no_boost);
                }

                // The delayed task checks isAdded and the listener because the fragment may be
                // detached during the 2.5 second wait. onDetach nulls the listener.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null && isAdded())
                        {
                            listener.onBoostFinished();
                        }
                    }
                }, 2500);
            }
        });

        boostResult = (LinearLayout) root.findViewById(R.id.boost_result);
        TextView rightText = (TextView) root.findViewById(R.id.boost_memory);
        TextView leftText = (TextView) root.findViewById(R.id.boost_percent);

        rightText.setText(String.format(getString(R.string.memory_boost),
                                        FileSizeFormatter.formatBytesOptionalUnit(freeMemory, true)));
        leftText.setText(String.format(getString(R.string.percent_boost), percent + "%"));

        // Starts the ripple with 500 and the duration chosen in onCreate. From here, the ripple's
        // start and done callbacks drive the rest of the sequence.
        rippleBackground.startProgress(500, animationDuration);

        return root;
    }

    @Override
    public void onDestroy()
    {
        // Clears every pending runnable and message on the handler, so the delayed finish
        // notification cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
        // Removing the ripple listener and stopping its animations stops the clean callbacks from
        // touching this fragment's views once it leaves its activity.
        rippleBackground.setCleanAnimationListener(null);
        rippleBackground.stopAnimations();
    }

    public interface BoostFinishedListener
    {
        void onBoostFinished();
    }
}
