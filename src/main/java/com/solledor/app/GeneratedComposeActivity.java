/*
 * Inflates the compose_activity layout when the screen is created and exposes its views through
 * typed public accessors, so other code reaches each control by method rather than by resource id.
 * The accessors keep no state: every call repeats the lookup in the current content view and casts
 * the result.
 */
package com.solledor.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.compose.ComposeEditText;
import com.solledor.util.Log;
import com.solledor.widget.CashRegister;

public class GeneratedComposeActivity extends Activity {

	@Override protected void onCreate(Bundle icicle) {
		// super.onCreate and the inflation share one guard, so a RuntimeException from either goes
		// to Log.track and the screen closes with finish() instead of the exception propagating.
		// If super.onCreate throws, the layout is never set.
		try {
			super.onCreate(icicle);
			setContentView(R.layout.compose_activity);
		} catch(java.lang.RuntimeException e) {
			Log.track(e);
			finish();
		}
	}
	
	/**
	 * A cast throws ClassCastException when the view under that id has another type, so these
	 * declared types must match the layout; tweet, for one, must be a ComposeEditText.
	 */
	public LinearLayout controls		() { return (LinearLayout	) findViewById(R.id.compose_activity_controls); }
	public TextView location			() { return (TextView		) findViewById(R.id.compose_activity_location); }
	public LinearLayout send_layout		() { return (LinearLayout	) findViewById(R.id.compose_activity_send_layout); }
	public TextView add_contact			() { return (TextView		) findViewById(R.id.compose_activity_add_contact); }
	public TextView title				() { return (TextView		) findViewById(R.id.compose_activity_title); }
	public CashRegister cashregister	() { return (CashRegister) findViewById(R.id.compose_activity_cashregister); }
	public LinearLayout location_bg		() { return (LinearLayout	) findViewById(R.id.compose_activity_location_bg); }
	public TextView count				() { return (TextView		) findViewById(R.id.compose_activity_count); }
	public ImageView camera				() { return (ImageView		) findViewById(R.id.compose_activity_camera); }
	public Button send_btn				() { return (Button			) findViewById(R.id.compose_activity_send_btn); }
	public ComposeEditText tweet		() { return (ComposeEditText) findViewById(R.id.compose_activity_tweet); }
	public ImageView remove_location	() { return (ImageView		) findViewById(R.id.compose_activity_remove_location); }
	public TextView add_picture			() { return (TextView		) findViewById(R.id.compose_activity_add_picture); }
	public ImageView gps				() { return (ImageView		) findViewById(R.id.compose_activity_gps); }
	public ImageView more				() { return (ImageView		) findViewById(R.id.compose_activity_more); }
}
