/*
 * A single-method callback, so an anonymous class or lambda can serve.
 */
package com.gn.codebase.adapter;

/**
 * Click on a list row, by its adapter position.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
