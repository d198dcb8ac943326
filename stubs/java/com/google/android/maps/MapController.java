// Stand-in of the Google Maps add-on (com.google.android.maps), which no registry serves.
package com.google.android.maps;

/**
 * Moves a MapView. The stand-in does not animate: animateTo moves at once.
 */
public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}
}
