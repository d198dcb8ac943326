package com.solledor.maps;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

/**
 * The app's map view: remembers the last accurate fix that GpsOverlay saw.
 */
public class BetterMapView extends MapView {
	/**
	 * Null until a fix has been recorded.
	 */
	public Location current_location;

	public BetterMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called after an OutOfMemoryError while building pin bitmaps: drops the map's drawing cache and
	 * asks for a collection, so that the next allocation has room.
	 */
	public void need_memory_bitch() {
		destroyDrawingCache();
		// Only a request: the collector may run later or not at all.
		System.gc();
	}
}
