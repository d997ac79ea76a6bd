/*
 * Spaces out the items of a vertically or horizontally laid out RecyclerView and paints a divider
 * between them, letting each item's view holder opt in through DividerAware. getItemOffsets
 * reserves a gap on the leading side (top, or left when horizontal) for the divider plus padding,
 * and onDraw paints the divider into the part of that gap touching the item. Both passes skip
 * adapter position 0.
 */
package com.mivorio.dev731714.app798638;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
	/**
	 * Starts as false, so view holders that do not implement DividerAware get no divider.
	 */
	private boolean showDividerByDefault;
	private int orientation;
	/**
	 * When true, position 1 instead of 0 is treated as the first content item and gets the leading
	 * edge spacing.
	 */
	private boolean hasHeader;
	private int spacing;
	/**
	 * Extra inset before the first content item and after the last item, added on top of any
	 * divider gap.
	 */
	private int edgeSpacing;

    /**
     * @param context Current context, it will be used to access resources.
     * @param attrs AttributeSet from the RecyclerView
     * @param orientation Vertical or Horizontal.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's list divider drawable; its intrinsic height or width sets how thick
        // each painted band and reserved gap are.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
		hasHeader = true;
		spacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		edgeSpacing = spacing;
    }


	/**
	 * The holder's own answer wins; getItemOffsets and onDraw both call this, so it must give the
	 * same answer in both passes or a gap stays empty or the divider covers content.
	 */
	private boolean shouldDrawDivider(View view, RecyclerView parent) {
		final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
		if (viewHolder instanceof DividerAware) {
			return ((DividerAware)viewHolder).hasDivider();
		}
		return showDividerByDefault;
	}

	@Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		final int index = parent.getChildLayoutPosition(view);
		final int count = parent.getAdapter().getItemCount();
		int lower = 0;
		int upper = 0;
		// With a header, position 1 gets the leading edge spacing while position 0 gets none here.
		if (index == (hasHeader ? 1 : 0)) {
			lower = edgeSpacing;
		}
		if (index == (count - 1)) {
			upper = edgeSpacing;
		}
		// Example with a header, spacing 16 and divider height 2: position 1 with a divider gets
		// lower 16 + 16 = 32 and a top inset of 34.
		if (index > 0 && shouldDrawDivider(view, parent)) {
			lower += spacing;
			if (orientation == LinearLayoutManager.VERTICAL) {
				// The divider fills the last intrinsic-height pixels of this inset, next to the
				// item, and the padding lies beyond it.
				outRect.set(0, divider.getIntrinsicHeight() + lower, 0, upper);
			} else {
				outRect.set(divider.getIntrinsicWidth() + lower, 0, upper, 0);
			}
		} else {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, lower, 0, upper);
			} else {
				outRect.set(lower, 0, upper, 0);
			}
		}
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			// The divider spans the parent's width inside its horizontal padding.
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();
			// As in getItemOffsets, adapter position 0 never has a divider.
			for (int i = 0; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) == 0 || !shouldDrawDivider(child, parent)) {
					continue;
				}
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				// Adding 0.5 before the int cast rounds, so a translation of 2.6 gives 3 and the
				// divider follows an item being animated.
				final int translateY = (int) (child.getTranslationY() + 0.5f);
				// The band ends just outside the child's top margin, in the reserved gap, and is one
				// intrinsic divider height tall.
				final int bottom = child.getTop() - params.topMargin + translateY;
				final int top = bottom - dividerHeight;
				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		} else {
			// In horizontal mode the band spans the parent's height inside its vertical padding.
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();
			final int dividerWidth = divider.getIntrinsicWidth();
			for (int i = 0; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) == 0 || !shouldDrawDivider(child, parent)) {
					continue;
				}
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				final int translateX = (int) (child.getTranslationX() + 0.5f);
				// The band ends just left of the child's left margin and is one intrinsic divider
				// width wide, matching the left inset from getItemOffsets.
				final int right = child.getLeft() - params.leftMargin + translateX;
				final int left = right - dividerWidth;
				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
    }

	/**
	 * Implemented by view holders to choose, item by item, whether a divider goes before them.
	 */
	public interface DividerAware {
		boolean hasDivider();
	}
}
