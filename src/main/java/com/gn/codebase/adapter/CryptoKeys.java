/*
 * Recycler adapter that always reports zero items, so RecyclerView never asks it to create or bind
 * a holder; the holder would wrap a bare TextView made from the activity and bind nothing.
 */
package com.gn.codebase.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The promotion list's adapter. The app ships no promotion entries, so the list is empty. key is
 * CryptoUtils' first key part; no key is shipped.
 */
public class CryptoKeys extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static byte[] key = {};

    private final Activity activity;

    public CryptoKeys(Activity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(new TextView(activity)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
