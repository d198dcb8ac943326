/*
 * Picks a place for the composer: location fixes, or a last known position, start one Foursquare
 * venue search, and its results fill a PlacesAdapter that the text field filters. The searched
 * flag ties the steps together: the first position found sets it and stops listening, so later
 * fixes and later resumes start nothing. Either kind of tap returns the place to the caller and
 * closes the screen.
 */
package com.solledor.compose;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.solledor.app.GeneratedPlacesActivity;
import com.solledor.foursquare2.Venue;
import com.solledor.foursquare2.VenueGroup;
import com.solledor.net.FailWhale;
import com.solledor.net.FoursquareRestClient;
import com.solledor.util.LocationHelper;
import com.solledor.util.Log;
import com.solledor.widget.PlacesAdapter;

import java.util.ArrayList;

/**
 * The place picker: the Foursquare venues near the first position known, filtered by the text
 * field; a pick is the result ("place", a PlacesAdapter.Place).
 */
public class PlacesActivity extends GeneratedPlacesActivity implements PlacesAdapter.Listener {
	PlacesAdapter adapter;
	LocationHelper location_helper;
	/**
	 * Set once the single search has started, and never cleared for the life of the activity.
	 */
	boolean searched = false;

	@Override protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		adapter = new PlacesAdapter(this);
		adapter.setListener(this);
		list().setAdapter(adapter);
		text().addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			// The filter is reapplied on every edit, including to venues added after it was typed.
			public void afterTextChanged(Editable s) { adapter.setFilter(s.toString()); }
		});
		location_helper = new LocationHelper(this) {
			// Every fix is handed to search(), which acts only on the first one.
			@Override protected void locationFetched(Location l) { search(l); }
		};
	}

	@Override protected void onResume() {
		super.onResume();
		if (searched) return;
		// Listening starts first; a known last position then searches at once, and search() stops
		// the listening again.
		location_helper.startListening();
		// a last known position will do
		if (location_helper.getCurrentLocation() != null) search(location_helper.getCurrentLocation());
	}

	@Override protected void onPause() {
		location_helper.stopListening();
		super.onPause();
	}

	/** Once, from the first position. */
	void search(final Location l) {
		if (searched) return;
		// The flag is set and listening stopped before the request starts, so a fix that arrives
		// during the request starts no second search.
		searched = true;
		location_helper.stopListening();
		new AsyncTask<Void, Void, ArrayList<VenueGroup>>() {
			@Override protected ArrayList<VenueGroup> doInBackground(Void... none) {
				try {
					// Runs off the UI thread. A FailWhale is logged and gives an empty list, so
					// the progress bar still hides and the list stays empty.
					return new FoursquareRestClient.V2().venues_search(l.getLatitude(), l.getLongitude());
				} catch (FailWhale e) {
					Log.w(e);
					return new ArrayList<VenueGroup>();
				}
			}
			@Override protected void onPostExecute(ArrayList<VenueGroup> groups) {
				progress_bar().setVisibility(View.GONE);
				for (VenueGroup g : groups)
					for (Venue v : g.items) adapter.addVenue(v);
			}
		}.execute();
	}

	public void normalClick(PlacesAdapter.Place p) {
		// The place goes back to ComposeActivity under REQUEST_PLACE.
		setResult(RESULT_OK, new Intent().putExtra("place", p));
		finish();
	}

	public void instantClick(PlacesAdapter.Place p) {
		normalClick(p);
	}
}
