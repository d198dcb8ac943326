// Stand-in of the Google Maps add-on (com.google.android.maps), which no registry serves.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;

/**
 * Shows the device's location as a dot, fed by the LocationManager's GPS and network providers
 * while enabled.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager location_manager;
	private final MapView map;
	private final ArrayList<Runnable> on_first_fix = new ArrayList<Runnable>();
	private Location last_fix;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLocationOverlay(Context context, MapView mapView) {
		location_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		map = mapView;
		paint.setColor(0xCC2266DD);
	}

	/** Returns true when a provider is on. */
	public synchronized boolean enableMyLocation() {
		location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		return location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| location_manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public synchronized void disableMyLocation() {
		location_manager.removeUpdates(this);
	}

	/** Runs now and returns true when a fix is there, else runs at the first fix and returns false. */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (last_fix != null) {
			runnable.run();
			return true;
		}
		on_first_fix.add(runnable);
		return false;
	}

	public synchronized void onLocationChanged(Location location) {
		last_fix = location;
		for (Runnable r : on_first_fix) r.run();
		on_first_fix.clear();
		map.postInvalidate();
	}

	@Override public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		Location fix = last_fix;
		if (!shadow && fix != null) {
			GeoPoint p = new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
			drawMyLocation(canvas, mapView, fix, p, when);
		}
		return false;
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point pt = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(pt.x, pt.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
	}
}
