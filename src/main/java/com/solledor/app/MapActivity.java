package com.solledor.app;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.solledor.column.Chirp;
import com.solledor.column.Column;
import com.solledor.column.ColumnManager;
import com.solledor.foursquare2.Venue;
import com.solledor.maps.BetterMapView;
import com.solledor.maps.ChirpOverlay;
import com.solledor.maps.ChirpOverlayItem;
import com.solledor.maps.ChirpOverlayTask;
import com.solledor.maps.ChirpUtils;
import com.solledor.maps.DrawUtils;
import com.solledor.maps.GpsOverlay;
import com.solledor.util.LocationHelper;

import java.util.ArrayList;

/**
 * The map of the Home column's chirps around a point ("lat1E6"/"lon1E6", microdegrees) or a venue
 * ("venue", shown too), else around the last known location; with my location. A tap on a pin shows
 * its bubble, a tap on the bubble opens the chirp.
 */
public class MapActivity extends GeneratedLocationActivity implements ChirpOverlay.Listener {
	ChirpOverlay chirp_overlay;
	GpsOverlay gps_overlay;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Paired with release_bitmaps in onDestroy.
		DrawUtils.allocate_bitmaps(this);
		final BetterMapView map = mapview();
		chirp_overlay = new ChirpOverlay(this, map);
		chirp_overlay.listener = this;
		gps_overlay = new GpsOverlay(this, map);
		map.getOverlays().add(gps_overlay);

		Intent i = getIntent();
		Venue venue = (Venue) i.getSerializableExtra("venue");
		// A venue wins over "lat1E6"/"lon1E6", which wins over the last known location.
		// Microdegrees: 51.5° arrives as 51500000. The centre can still be null.
		GeoPoint center = venue != null ? ChirpUtils.to_geo(venue)
			: i.hasExtra("lat1E6") ? new GeoPoint(i.getIntExtra("lat1E6", 0), i.getIntExtra("lon1E6", 0))
			: LocationHelper.load_last_known_location();
		ArrayList<Chirp> chirps = new ArrayList<Chirp>();
		Column home = ColumnManager.the.home_column();
		if (home != null) chirps.addAll(home.chirps);
		// The venue gets a pin of its own among the Home chirps.
		if (venue != null) chirps.add(new Chirp(venue));
		// With no centre, the map moves to the first GPS fix instead.
		if (center != null) map.getController().setCenter(center);
		else gps_overlay.runOnFirstFix(new Runnable() {
			// Runs just before the overlay keeps the fix in map.current_location.
			public void run() {
				// Posted, so map.current_location is read after the overlay has stored the fix,
				// and on the UI thread.
				map.post(new Runnable() {
					public void run() {
						map.getController().animateTo(LocationHelper.locationToGeoPoint(map.current_location));
					}
				});
			}
		});
		new ChirpOverlayTask(map, chirp_overlay, center).execute(chirps);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void chirp_preselected(ChirpOverlayItem coi) {
	}

	public void chirp_selected(ChirpOverlayItem coi) {
		Column home = ColumnManager.the.home_column();
		// Chirp.intent has no case for a venue's own pin: it opens the venue, as a check-in's does
		if (coi.chirp.data instanceof Venue) startActivity(VenueDetailsActivity.intent(this, (Venue) coi.chirp.data));
		else coi.chirp.onClick(this, home != null ? home.account : null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location is only followed while the map is shown; onPause turns it off.
		gps_overlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
		gps_overlay.disableMyLocation();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		DrawUtils.release_bitmaps();
		super.onDestroy();
	}
}
