package com.solledor.column;

import android.content.Context;

/**
 * A vertical fling for TimelineView: positions count from 0 at the fling's start, in the
 * direction of the velocity.
 */
public class Scroller extends android.widget.Scroller {
	public Scroller(Context context) {
		super(context);
	}

	/** velocity_y in px/s. */
	public void fling(int velocity_y) {
		// Bounds at the int limits so the fling is never clamped; x stays 0.
		fling(0, 0, 0, velocity_y, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
}
