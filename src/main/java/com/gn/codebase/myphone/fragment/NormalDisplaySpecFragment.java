/*
 * Shows display details that DisplayInfo reports through a listener, after DisplayInfo is attached
 * to the fragment's root view. Results are posted with runOnUiThread, so the wheel is hidden and a
 * new SpecAdapter is set on the main thread whatever thread delivers them. onPause and onResume
 * forward to DisplayInfo, which is created in onCreateView before the fragment first resumes.
 */
package com.gn.codebase.myphone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.myphone.R;
import com.gn.codebase.myphone.adapter.SpecAdapter;
import com.gn.codebase.myphone.hardware.DisplayInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Only for display size and type
 */
public class NormalDisplaySpecFragment extends BaseSpecFragment {

    private DisplayInfo displaySpec;

    public NormalDisplaySpecFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     */
    public static NormalDisplaySpecFragment newInstance() {
        return new NormalDisplaySpecFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);

        displaySpec = new DisplayInfo();
        displaySpec.setListener(new DisplayInfo.InfoListener() {
            @Override
            public void onInfo(final ArrayList<HashMap<String, String>> info) {
                // Drops the result if the fragment is no longer attached, since getActivity()
                // would then give no host to post to.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressWheel.setVisibility(View.GONE);
                            recyclerView.setAdapter(new SpecAdapter(getActivity(), info));
                        }
                    });
                }
            }
        });

        // The root view from the base layout is passed on as a ViewGroup; the cast relies on that
        // root being a container.
        displaySpec.attach((ViewGroup) view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume are forwarded so DisplayInfo's work follows the fragment's visible
        // lifecycle.
        displaySpec.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        displaySpec.resume();
    }
}
