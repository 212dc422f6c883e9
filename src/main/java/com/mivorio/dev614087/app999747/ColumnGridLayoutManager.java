/*
 * Grid layout manager that, on tablets, picks a span count at least as large as its base count so
 * that columns come close to a screen-based width. columnCount is the base and is updated on every
 * setSpanCount, including with computed results. The RecyclerView is held weakly between attach
 * and detach. If the view has no width yet, a one-shot layout listener recomputes once layout is
 * done.
 */
package com.mivorio.dev614087.app999747;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int columnCount;
	/**
	 * Weak, so a detached RecyclerView is not kept alive by its manager.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		columnCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// cache recycler view reference
		recyclerRef = new WeakReference(view);
		// set initial span count
		setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// uncache recycler view reference
		recyclerRef = new WeakReference(null);
	}

	protected final int computeSpanCount(int initialCount) {
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) return initialCount;
		int width;

		// A width of zero means the view has not been measured yet, so the base count is kept
		// until the listener runs.
		if (recyclerView.getWidth() == 0) {
			// not laid out yet, recompute once the layout is done
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
			return initialCount;
		}
		Context context = recyclerView.getContext();
		int columnCount = initialCount;

		if (ThemeHelper.isTablet(context)) {
			width = recyclerView.getWidth();
			int screenWidth = ThemeHelper.screenWidth(context);
			// Example: screen 1200, base 4 gives a target of 300; with width 1800, span 4 gives a
			// gap of 150, 5 gives 60 and 6 gives 0, then 7 gives 43, which is larger, so the loop
			// stops and returns 6.
			int columnWidth = screenWidth / initialCount;
			int smallestDifference = Integer.MAX_VALUE;
			int previousDifference = Integer.MAX_VALUE;
			// pick the span count whose column width is closest to the screen-based column width
			for (int i = 0; i < 9; i++) {
				int testSpan = initialCount + i;
				int testWidth = width / testSpan;
				int difference = Math.abs(testWidth - columnWidth);
				if (difference < smallestDifference) {
					smallestDifference = difference;
					columnCount = testSpan;
				} else if (difference > previousDifference) {
					break;
				}
				previousDifference = difference;
			}
		}
		else {
			width = recyclerView.getWidth();
		}
		return columnCount;
	}

	protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Removed first so that the span count is recomputed only once per listener.
			View targetView = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				targetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				targetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
			// The view's current manager gets the result, and columnCount is the outer manager's
			// field.
			layoutManager.setSpanCount(computeSpanCount(columnCount));
		}
	}
}
