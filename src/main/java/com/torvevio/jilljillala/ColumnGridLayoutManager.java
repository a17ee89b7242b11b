/*
 * Picks a grid span count at run time: when the auto-columns setting is on, it tries counts from
 * the base count upward and uses the one whose column width is closest to a reference width. The
 * base count stays in a field while the computed count goes to the superclass. The count is
 * recomputed on attach, or after the first layout pass if the view has no width yet.
 */
package com.torvevio.jilljillala;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
		extends GridLayoutManager
{

	/**
	 * Base count recorded by setSpanCount; computeSpanCount always starts from it, while the
	 * superclass holds the computed count.
	 */
	protected int spanCount;
	/**
	 * Held weakly and reset on detach; while empty, computeSpanCount returns the base count.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final int computeSpanCount(int spanCount)
	{
		int newSpanCount = spanCount;
		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null) {
			return spanCount;
		}

		// No width yet, so a one-shot layout listener is registered and the base count is used
		// until it fires.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
			return newSpanCount;
		}

		Context context = recyclerView.getContext();
		if (!LayoutUtils.isAutoColumns(context)) {
			return spanCount;
		}

		// Pick the span count whose column width is closest to the reference column width.
		int containerWidth = recyclerView.getWidth();
		// Example: reference width 1200 with base 2 gives a target of 600. With a 2000 px
		// container: 2 columns give 1000 (off by 400), 3 give 666 (off by 66), 4 give 500 (off by
		// 100). The delta grows, so the loop stops and 3 is returned.
		int albumWidth1xPlusItemSpacing = LayoutUtils.getReferenceGridWidth(context) / spanCount;
		int idx = 0;
		// At most nine counts are tried: the base count through the base count plus 8.
		int cutoff = 9;
		int optimalSpanCount = spanCount;
		int optimalWidthDelta = Integer.MAX_VALUE;
		int lastWidthDelta = Integer.MAX_VALUE;
		while (idx < cutoff) {
			newSpanCount = spanCount + idx;
			int columnWidth = containerWidth / newSpanCount;
			int widthDelt = Math.abs(columnWidth - albumWidth1xPlusItemSpacing);
			if (widthDelt < optimalWidthDelta) {
				optimalWidthDelta = widthDelt;
				optimalSpanCount = newSpanCount;
			}
			else if (widthDelt > lastWidthDelta) {
				break;
			}
			lastWidthDelta = widthDelt;
			++idx;
		}
		return optimalSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);
		this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
		// super keeps spanCount the base count, so each recompute starts from it
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		// Callers set the base count here; internal recomputes call super.setSpanCount directly,
		// so the base is not overwritten.
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class GlobalLayoutSpanUpdater
			implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public GlobalLayoutSpanUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			// Before JELLY_BEAN only the older removal method exists. The listener removes itself
			// first, so it runs once per registration.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
