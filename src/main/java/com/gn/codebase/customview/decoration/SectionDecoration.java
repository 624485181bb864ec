/*
 * Relies on an ItemSelector to find where sections start and to supply measured header views.
 * getItemOffsets reserves space above each section's first row, and onDraw paints the header
 * there. The observer added by setAdapter drops cached headers so that changed data is bound
 * again. setAdapter must be called with the list's adapter for the headers to follow data changes.
 */
package com.gn.codebase.customview.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gn.codebase.customview.header.DecorationPosition;
import com.gn.codebase.customview.header.ItemSelector;

/**
 * Draws a header above the first row of each section, under the rows. Unless overlay is set,
 * room for the header is left above that row, so it scrolls with its section.
 */
public class SectionDecoration extends RecyclerView.ItemDecoration {

    private final ItemSelector itemSelector;
    private final boolean overlay;

    public SectionDecoration(Context context, ItemSelector itemSelector, boolean overlay, DecorationPosition position) {
        this.itemSelector = itemSelector;
        this.overlay = overlay;
    }

    /**
     * Headers are built again whenever the adapter's data changes.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                itemSelector.clear();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                itemSelector.clear();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                itemSelector.clear();
            }
        });
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (!overlay && position != RecyclerView.NO_POSITION && itemSelector.isSectionStart(position)) {
            // The header is measured inside getHeaderView, so its height is known here even before
            // it is first drawn.
            outRect.top = itemSelector.getHeaderView(position).getHeight();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Only the visible children are visited, so headers of sections scrolled off screen are
        // not drawn. onDraw runs before the rows, so rows paint over any overlap.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !itemSelector.isSectionStart(position)) {
                continue;
            }
            View header = itemSelector.getHeaderView(position);
            canvas.save();
            // Moving the canvas lets the header, which is laid out at 0,0, draw at the list's left
            // padding and at the computed top.
            canvas.translate(parent.getPaddingLeft(), headerTop(child, header));
            header.draw(canvas);
            canvas.restore();
        }
    }

    private int headerTop(View child, View header) {
        // The translation is added so the header follows a row while item animations move it.
        // Without overlay the header ends right above the row; for example, a row at top 200 with
        // a 48 px header puts the header's top at 152.
        return child.getTop() + (int) child.getTranslationY() - (overlay ? 0 : header.getHeight());
    }
}
