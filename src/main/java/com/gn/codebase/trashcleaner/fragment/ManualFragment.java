/*
 * Shows a vertical, divider-separated list whose rows come from PrivacyHistoryAdapter, used as the
 * manual page of the privacy tabs. The view is built in onCreateView, where the list gets its
 * layout manager, adapter and dividers; the other lifecycle methods only pass to the superclass.
 */
package com.gn.codebase.trashcleaner.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.customview.decoration.DividerDecoration;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.adapter.PrivacyHistoryAdapter;

public class ManualFragment extends Fragment {
    private RecyclerView recyclerView;
    private PrivacyHistoryAdapter adapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ManualFragment.
     */
    public static ManualFragment newInstance() {
        return new ManualFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_privacy_manual, container, false);
        // The layout gives the list the framework id android.R.id.list.
        recyclerView = (RecyclerView) v.findViewById(android.R.id.list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full layout pass.
        recyclerView.setHasFixedSize(true);
        // A new adapter per view creation, built with the fragment's context.
        adapter = new PrivacyHistoryAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        return v;
    }
}
