// Stand-in of the Google Maps add-on (com.google.android.maps), which no registry serves.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between GeoPoints and pixels of the map's view.
 */
public interface Projection {
	/** Fills out, or a new Point when out is null, and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
