/*
 * Shows a themed ripple view, tells it the fade is complete half a second after the view is
 * created, and stops its animations when detached.
 */
package com.gn.codebase.memorybooster.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.clean.codebase.util.ThemeUtils;
import com.gn.clean.codebase.view.cleanprogress.RippleBackground;
import com.gn.codebase.memorybooster.R;

public class NoCleanFragment extends Fragment {

    public static NoCleanFragment newInstance() {
        return new NoCleanFragment();
    }

    private RippleBackground rippleBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_boost, container, false);

        rippleBackground = (RippleBackground)view.findViewById(R.id.content);
        rippleBackground.setRippleColor(ThemeUtils.getRippleColor(getActivity()));

        // Handler() with no arguments posts to the looper of the calling thread, here the main
        // thread; isAdded guards against the fragment having left before the 500 ms delay ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() == true) {
                    rippleBackground.onFadeComplete();
                }
            }
        }, 500);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops the ripple when the fragment leaves its activity.
        rippleBackground.stopAnimations();
    }
}
