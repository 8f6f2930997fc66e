package com.BraviTra.dirchihaja;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In landscape, adjusts the span count so each column stays close to the width it would have if
 * the full screen width were split into desiredSpanCount columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerRef;
	protected int spanCount;
	/** The count asked for; each pass starts from it, not from the count applied last. */
	private final int desiredSpanCount;

	public ColumnGridLayoutManager(Context ctx, int desiredSpanCount) {
		super(ctx, desiredSpanCount);
		this.desiredSpanCount = desiredSpanCount;
		// Starts with an empty reference so get() returns null before attach instead of failing.
		recyclerRef = new WeakReference<>(null);
	}

	protected final int computeSpanCount(int desiredSpanCount) {
		/* Picks the span count whose column width is closest to the screen width divided by
		 desiredSpanCount. */
		final RecyclerView recycler = recyclerRef.get();
		if (recycler == null) {
			return desiredSpanCount;
		}
		int viewWidth = recycler.getWidth();
		// Defer layout until recycler.width is available
		if (viewWidth == 0) {
			ViewTreeObserver observer = recycler.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new SpanCountLayoutListener(recycler));
			return desiredSpanCount;
		}
		Context context = recycler.getContext();
		int predictedSpanCount = desiredSpanCount;
		if (ScreenUtils.isLandscape(context)) {
			int nearestWidthDifference = Integer.MAX_VALUE;
			int smallestWidthDifference = Integer.MAX_VALUE;
			// Example: screen 1920 and desired 3 give a target of 640. In a 1600-wide view, 3
			// spans give 533 (off by 107) and 4 give 400 (off by 240), so the loop stops and keeps
			// 3. Only counts from desired up to desired+8 are tried.
			int desiredWidth = ScreenUtils.getScreenWidth(context) / desiredSpanCount;
			// Examine possible spans, which should be in the neighbourhood of desiredSpanCount.
			for (int i = 0; i < 9; i++) {
				int tempSpanCount = desiredSpanCount + i;
				int tempWidth = viewWidth / tempSpanCount;
				int widthDifference = Math.abs(tempWidth - desiredWidth);
				if (widthDifference < nearestWidthDifference) {
					nearestWidthDifference = widthDifference;
					predictedSpanCount = tempSpanCount;
				} else if (widthDifference > smallestWidthDifference) {
					break;
				}
				smallestWidthDifference = widthDifference;
			}
		} else {
			viewWidth = recycler.getWidth();
		}
		return predictedSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerRef = new WeakReference<>(recyclerView);
		// Passes the desired count, so a count raised in landscape is not raised again or kept in portrait.
		setSpanCount(computeSpanCount(desiredSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		// With no view, computeSpanCount returns the desired count unchanged.
		recyclerRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			RecyclerView recyclerView = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Removes itself first so it runs only once. Before Jelly Bean only the older
				// method name exists.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
			// Starts from the outer manager's desired count, not its last applied one.
			layoutManager.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(desiredSpanCount));
		}
	}
}
