/*
 * Inflates places_activity on creation and exposes its list, progress bar and text field by typed
 * accessors; a RuntimeException during setup is logged and the screen finishes.
 */
package com.solledor.app;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dorrozo.android.app.R;
import com.solledor.util.Log;
import com.solledor.widget.PatientListView;

public class GeneratedPlacesActivity extends Activity {

	@Override protected void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			setContentView(R.layout.places_activity);
		} catch(java.lang.RuntimeException e) {
			Log.track(e);
			finish();
		}
	}
	
	/**
	 * list is cast to the custom PatientListView, so the layout must declare that class under this
	 * id.
	 */
	public PatientListView list			() { return (PatientListView) findViewById(R.id.places_activity_list); }
	public ProgressBar progress_bar		() { return (ProgressBar	) findViewById(R.id.places_activity_progress_bar); }
	public EditText text				() { return (EditText		) findViewById(R.id.places_activity_text); }
}
