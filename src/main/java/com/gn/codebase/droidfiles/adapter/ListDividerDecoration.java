package com.gn.codebase.droidfiles.adapter;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gn.codebase.droidfiles.data.ViewConfig;

/**
 * An Item decoration that draws a one pixel divider below list items
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

	private Drawable divider;
	private ViewConfig[] actions;

	public ListDividerDecoration(ViewConfig[] actions) {
		this.actions = actions;
		// White at alpha 0xb0 (176 of 255, about 69% opaque).
		divider = new ColorDrawable(0xb0ffffff);
	}

	private void drawDividers(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
		int childCount = recyclerView.getChildCount();
		int position;
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		for (int i = 0; i < childCount; i++) {
			View child = recyclerView.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			//Divider is drawn below the child; the last item does not require divider
			int dividerLeft, dividerRight, dividerTop, dividerBottom;
			dividerLeft = recyclerView.getPaddingLeft();
			dividerRight = recyclerView.getWidth() - recyclerView.getPaddingRight();
			// Adding the margin and current translation keeps the line under a row that is moving
			// during an animation.
			dividerTop = child.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(child));
			// One pixel tall.
			dividerBottom = dividerTop + 1;
			// The last visible child never gets a divider.
			if (i < childCount - 1) {
				position = recyclerView.getChildAdapterPosition(child);
				// shouldDivide decides per adapter position.
				if (!shouldDivide(position)) continue;
				divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
				divider.draw(canvas);
			}
		}
	}

	/**
	 * Specifies if an item decor should be drawn.
	 */
	private boolean shouldDivide(int position) {
		return false;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		drawDividers(c, parent, state);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		// One pixel is reserved below a row only when it is before the last action entry and
		// shouldDivide allows it.
		if (position < actions.length - 1 && shouldDivide(position)) {
			outRect.set(0, 0, 0, 1);
			return;
		}
		outRect.set(0, 0, 0, 0);
	}
}
