/*
 * Tracks the device position from the GPS and network providers and passes each accepted fix to a
 * subclass through locationFetched. Network fixes count only until the first GPS fix sets
 * gps_fixed; after that, GPS alone updates mCurrentLocation. stopListening saves the latest fix to
 * shared preferences, where load_last_known_location reads it. Static helpers convert between
 * Location, GeoPoint and kilometre distances.
 */
package com.solledor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.solledor.app.App;

public abstract class LocationHelper implements android.location.LocationListener {

	public boolean VERBOSE = false;

	private LocationManager mLocationManager;
	protected Location mCurrentLocation;
	private LocationListener networkListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onLocationChanged(Location location) {
			// Network fixes are dropped once GPS has delivered one. Here locationFetched runs
			// before mCurrentLocation is replaced, so getCurrentLocation inside the callback still
			// returns the previous fix, unlike on the GPS path.
			if (!gps_fixed) {
				l("network location fetched, accuraccy: "+location.getAccuracy());
				locationFetched(location);
				mCurrentLocation = location;
			}
		}
	};
	protected boolean gps_fixed = false;
	/**
	 * Both limits start at 0, which requests every update, and they take effect only at the next
	 * startListening call.
	 */
	protected long min_time;
	protected float min_distance;

	public LocationHelper(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		min_distance = 0;
		min_time = 0;
	}

	public void onLocationChanged(Location location) {
		l("gps location fetched, accuraccy: "+location.getAccuracy());
		mCurrentLocation = location;
		gps_fixed = true;
		locationFetched(location);
	}

	protected abstract void locationFetched(Location location);

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Saving here is what lets load_last_known_location return this fix later; nothing is written
	 * when no fix is held.
	 */
	public void stopListening() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mLocationManager.removeUpdates(networkListener);
		}
		if (mCurrentLocation != null) {
			save_last_known_location();
		}
	}

	public void startListening() {
		// the network provider is used alongside gps until gps gets a fix
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, min_time, min_distance, this);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, min_time, min_distance, networkListener);
		// Seeds from the providers' cached fixes only when nothing is held, preferring GPS. The
		// seed neither calls locationFetched nor sets gps_fixed, so isLocationAquired stays false.
		if (mCurrentLocation == null) {
			Location l = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (l == null) l = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (l != null) mCurrentLocation = l;
		}
	}

	/**
	 * @param min_distance minimum distance between location updates, in meters
	 * @param min_time minimum time interval between location updates, in milliseconds
	 */
	public void setRefreshParams(float min_distance, long min_time) {
		this.min_distance = min_distance;
		this.min_time = min_time;
	}

	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	public boolean isLocationAquired() {
		return gps_fixed;
	}

	/**
	 * Haversine great-circle distance in kilometres on a sphere of radius 6367 km; min(1, ...)
	 * keeps asin's argument in range when rounding pushes sqrt(a) above 1. Example: one degree of
	 * latitude apart gives 6367 × π/180 ≈ 111.1.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {// generally used geo measurement function
		double R = 6367; // Km
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2)
				* Math.sin(dLon / 2);
		double c = 2 * Math.asin(Math.min(1, Math.sqrt(a)));
		return R * c;
	}

	public static GeoPoint locationToGeoPoint(Location l) {
		// Scales degrees to microdegrees and truncates toward zero, so latitude 48.1234567 becomes
		// 48123456.
		return new GeoPoint((int) (l.getLatitude() * 1000000), (int) (l.getLongitude() * 1000000));
	}

	public static double distance(GeoPoint my_geo, GeoPoint other_geo) {
		double lat1 = my_geo.getLatitudeE6() / 1000000d;
		double lon1 = my_geo.getLongitudeE6() / 1000000d;
		double lat2 = other_geo.getLatitudeE6() / 1000000d;
		double lon2 = other_geo.getLongitudeE6() / 1000000d;
		return distance(lat1, lon1, lat2, lon2);
	}

	/**
	 * d is in kilometres. Below 0.1 it prints whole metres (0.0456 gives "45 m"), below 1 one
	 * decimal in the default locale (0.37 gives "0.4 km"), and otherwise rounded kilometres (12.5
	 * gives "13 km"). NaN gives an empty string.
	 */
	public static String distance_to_units(double d) {
		if (Double.isNaN(d)) return "";
		else if (d < 0.1d) return (int) (d * 1000) + " m";
		else if (d < 1d) return String.format("%.1f", d) + " km";
		else return Math.round(d) + " km";
	}
	
	public static Integer distance_to_minutes(double d) {
		// The negated test returns null for NaN as well as for anything over 5. Otherwise it
		// returns d/5 hours as whole minutes with a floor of 1: 2 gives 24, and 0.01 gives 1.
		if (!(d <= 5)) return null;
		return (int) Math.max(d / 5d * 60, 1);
	}
	
	private void l(String s) {
		if (VERBOSE) {
			Log.v("LocationHelper: "+s);
		}
	}
	
	private void save_last_known_location() {
		if (mCurrentLocation != null) {
			float lat = (float) mCurrentLocation.getLatitude();
			float lon = (float) mCurrentLocation.getLongitude();
			SharedPreferences.Editor editor = App.context().getSharedPreferences("last_known_location", Context.MODE_PRIVATE).edit();
			editor.putFloat("lat", lat);
			editor.putFloat("lon", lon);
			editor.commit();
		}
	}

	public static GeoPoint load_last_known_location() {
		SharedPreferences prefs = App.context().getSharedPreferences("last_known_location", Context.MODE_PRIVATE);
		// The NaN defaults mark a missing entry, so null comes back until a fix has been saved.
		float lat = prefs.getFloat("lat", Float.NaN);
		float lon = prefs.getFloat("lon", Float.NaN);
		if (Float.isNaN(lat) || Float.isNaN(lon)) return null;
		return new GeoPoint((int) (lat * 1E06), (int) (lon * 1E06));
	}
}
