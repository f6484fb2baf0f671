package com.elvano.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <p>
 * Extends the default {@link GridLayoutManager} to adapt its span count to
 * the width of the attached {@link RecyclerView}.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(
			null);

	public ColumnGridLayoutManager(final Context context, final int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void onAttachedToWindow(final RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerView = new WeakReference<RecyclerView>(view);
		setSpanCount(this.computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(final RecyclerView view,
			final RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * Falls back to the given count when detached or not yet measured; in the unmeasured case it
	 * registers a one-shot listener that recomputes after layout.
	 */
	protected final int computeSpanCount(final int spanCount) {
		final RecyclerView recyclerView = this.recyclerView.get();

		if (recyclerView == null) {
			return (spanCount);
		}

		if (recyclerView.getWidth() == 0) {
			SpanCountLayoutListener listener = new SpanCountLayoutListener(recyclerView);
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					listener);

			// span count not yet determined
			return (spanCount);
		}

		final Context context = recyclerView.getContext();
		boolean isLargeScreen = DisplayUtils.isLargeScreen(context);
		if (isLargeScreen) {

			final int viewWidth = recyclerView.getWidth();
			final int displayWidth = DisplayUtils.getScreenWidth(context);

			// try up to 9 column counts starting at spanCount and keep the one
			// whose column width is closest to the reference column width
			final int columnWidth = displayWidth / spanCount;

			int newSpanCount = spanCount;
			int previousDelta = Integer.MAX_VALUE;
			int bestDelta = Integer.MAX_VALUE;
			// spanCount must be positive, or the divisions here throw ArithmeticException.
			for (int i = 0; i < 9; i++) {
				final int newColumnCount = spanCount + i;
				final int currentDelta = Math
						.abs((viewWidth / newColumnCount) - columnWidth);
				if (currentDelta < bestDelta) {
					// found a closer approximation
					newSpanCount = newColumnCount;
					bestDelta = currentDelta;
				} else {
					// Stops at the first rise in delta, so at most 9 candidates are tried and
					// usually fewer.
					if (currentDelta > previousDelta) {
						// once the delta starts increasing, we've surely found
						// the best spanCount
						break;
					}
				}
				previousDelta = currentDelta;
			}
			return (newSpanCount);
		} else {
			return (spanCount);
		}
	}

	protected final class SpanCountLayoutListener implements
			ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountLayoutListener(final RecyclerView recyclerView) {
			super();
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			final View contentView = this.recyclerView;

			// it's a good practice to unregister the observer when
			// not needed
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				contentView.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
			} else {
				contentView.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
			}

			((GridLayoutManager) this.recyclerView.getLayoutManager())
					.setSpanCount(computeSpanCount(spanCount));

		}
	}
}
