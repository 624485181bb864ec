/*
 * Inflates one shared layout holding a progress wheel and a vertical list, and hands both views to
 * subclasses through protected fields set in onCreateView. Subclasses call super.onCreateView
 * first, then fill the list by setting an adapter on recyclerView and hide progressWheel once
 * their data arrives.
 */
package com.gn.codebase.myphone.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.customview.decoration.ItemDividerDecoration;
import com.gn.codebase.myphone.R;

/**
 * Base fragment class: all views will have progress wheel and recycler view. Only difference is when
 * the spec is refreshable or not
 */
public class BaseSpecFragment extends Fragment {

    /**
     * Set in onCreateView, so subclasses may use these fields only after calling
     * super.onCreateView.
     */
    protected ProgressWheel progressWheel;
    protected RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_spec, container, false);

        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.addItemDecoration(new ItemDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // No item animator, so swapping adapters or updating data redraws rows without change
        // animations.
        recyclerView.setItemAnimator(null);

        return view;
    }
}
