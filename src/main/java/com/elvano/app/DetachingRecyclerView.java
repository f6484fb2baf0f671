package com.elvano.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detaching from the window also drops the adapter, so one must be set again if this view is
 * reattached.
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onDetachedFromWindow() {
		// Drop the adapter so its view holders are released once the view leaves the window.
		super.onDetachedFromWindow();
		// Passing true removes and recycles the views already laid out.
		swapAdapter(null, true);
	}
}
