/*
 * Places visible children left to right and wraps to a new row when the next child, with its
 * margins and the right padding, would pass the width. onMeasure and onLayout apply the same wrap
 * rule, so the height measured for the rows matches where the children are later placed. Each row
 * is as tall as its tallest child plus that child's vertical margins.
 */
package com.norsato.station.gtg.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup
{
	/**
	 * These three overrides give every child this class's MarginLayoutParams, which the casts in
	 * onMeasure and onLayout rely on.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams();
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		return new LayoutParams(p);
	}


	public FlowLayout(final Context context)
	{
		super(context);
	}

	public FlowLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		// An exact height is taken as given; the children are still measured for onLayout.
		if (MeasureSpec.EXACTLY == heightSpecMode)
		{
			for (int x = 0; x < getChildCount(); x++)
			{
				measureChildWithMargins(getChildAt(x), widthMeasureSpec, 0, heightMeasureSpec, 0);
			}
			setMeasuredDimension(width, heightSpecSize);
			return;
		}
		final int count = getChildCount();
		int i = getPaddingLeft();
		int j = 0;
		int measuredH = 0;
		for (int x = 0; x < count; x++)
		{
			final View child = getChildAt(x);
			// Gone children take no place, as in onLayout.
			if (child.getVisibility() == View.GONE)
			{
				continue;
			}
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			// The i > paddingLeft test keeps a child wider than the row from leaving an empty row
			// behind. Example: with width 100, no padding or margins, and children 40×10, 40×20
			// and 40×15, the third child needs 80+40 > 100 and wraps. j becomes 20, giving a
			// height of 20+15 = 35.
			if ((i > getPaddingLeft())
					&& (i + child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + getPaddingRight() > width))
			{
				j += measuredH;
				i = getPaddingLeft();
				measuredH = 0;
			}
			i += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			measuredH = Math.max(measuredH, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
		}
		// The last row is added here, since it is only added inside the loop when a later child
		// wraps.
		int measuredHeight = j + measuredH + getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.AT_MOST == heightSpecMode)
		{
			measuredHeight = Math.min(heightSpecSize, measuredHeight);
		}
		setMeasuredDimension(width, measuredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int containerWidth = r - l;
		final int count = getChildCount();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int flowAwareHeight = 0;
		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE)
			{
				final int childw = child.getMeasuredWidth();
				final int childh = child.getMeasuredHeight();
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				// This is the same wrap test as onMeasure, but it is checked against the width
				// actually assigned in r - l.
				if ((x > getPaddingLeft())
						&& (x + lp.leftMargin + childw + lp.rightMargin + getPaddingRight() > containerWidth))
				{
					x = getPaddingLeft();
					y += flowAwareHeight;
					flowAwareHeight = 0;
				}
				child.layout(x + lp.leftMargin, y + lp.topMargin, x + lp.leftMargin + childw, y + lp.topMargin + childh);
				x += lp.leftMargin + childw + lp.rightMargin;
				flowAwareHeight = Math.max(flowAwareHeight, lp.topMargin + childh + lp.bottomMargin);
			}
		}
	}

	public static class LayoutParams extends MarginLayoutParams
	{
		public LayoutParams(final Context c, final AttributeSet attrs)
		{
			super(c, attrs);
		}

		public LayoutParams()
		{
			super(WRAP_CONTENT, WRAP_CONTENT);
		}

		public LayoutParams(final ViewGroup.LayoutParams source)
		{
			super(source);
		}
	}

}
