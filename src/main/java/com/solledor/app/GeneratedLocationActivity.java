/*
 * Abstract map screen that inflates location_activity after AbstractMapActivity's setup, closes
 * itself through finish() on a RuntimeException, and exposes the BetterMapView by a typed
 * accessor.
 */
package com.solledor.app;

import android.os.Bundle;

import com.dorrozo.android.app.R;
import com.solledor.maps.BetterMapView;
import com.solledor.util.Log;

public abstract class GeneratedLocationActivity extends AbstractMapActivity {

	@Override protected void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			setContentView(R.layout.location_activity);
		} catch(java.lang.RuntimeException e) {
			Log.track(e);
			finish();
		}
	}
	
	public BetterMapView mapview	() { return (BetterMapView) findViewById(R.id.location_activity_mapview); }
}
