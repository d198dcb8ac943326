// Stand-in of the Google Maps add-on (com.google.android.maps), which no registry serves.
package com.google.android.maps;

/**
 * A point in microdegrees, e.g. 51.5 degrees is 51500000.
 */
public class GeoPoint {
	private final int lat_e6, lon_e6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		lat_e6 = latitudeE6;
		lon_e6 = longitudeE6;
	}

	public int getLatitudeE6() { return lat_e6; }
	public int getLongitudeE6() { return lon_e6; }
}
