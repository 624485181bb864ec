/*
 * Draws a path separator icon between items of a horizontal RecyclerView. getItemOffsets reserves
 * a gap as wide as the icon to the right of every item. onDraw paints the icon into that gap after
 * each attached child except the last, vertically centered within the list.
 */
package com.gn.codebase.droidfiles.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gn.codebase.droidfiles.R;

/**
 * An Item decoration that draws a path separator icon after every item but the last
 */
public class PathSeparatorDecoration extends RecyclerView.ItemDecoration {

	private Drawable pathDrawable;

	public PathSeparatorDecoration(Context context) {
		pathDrawable = ContextCompat.getDrawable(context, R.drawable.ic_path);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, pathDrawable.getIntrinsicWidth(), 0);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// Centers the icon vertically: with top padding 0, height 48 and icon height 24, the top
		// is 12 and the bottom is 36.
		int dividerTop = parent.getPaddingTop() + (parent.getHeight() - pathDrawable.getIntrinsicHeight())/2;
		int dividerBottom = parent.getPaddingTop() + (parent.getHeight() + pathDrawable.getIntrinsicHeight())/2;
			//The last item does not require a separator
			int dividerLeft, dividerRight;
			int childCount = parent.getChildCount();
			// Stops before the last attached child, so the final visible view gets no icon even
			// though space was reserved for it.
			for (int i = 0; i < childCount-1; i++) {
				View child = parent.getChildAt(i);
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				//Horizontal layout
				dividerLeft = child.getRight() + params.rightMargin + Math.round(ViewCompat.getTranslationX(child));
				dividerRight = dividerLeft+pathDrawable.getIntrinsicHeight();
				pathDrawable.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
				// Alpha 176 of 255 is set on the shared drawable before each draw.
				pathDrawable.setAlpha(176);
				pathDrawable.draw(c);
			}
	}
}
