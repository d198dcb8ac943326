/*
 * Inflates venue_details_activity on creation and exposes its views by typed accessors for the
 * venue header, the map and pin spinner, the tips and comment box, and the send controls. Each
 * accessor looks up and casts its view on every call without caching. A RuntimeException during
 * setup is logged and the screen finishes.
 */
package com.solledor.app;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.util.Log;
import com.solledor.widget.RotatedImageView;

public class GeneratedVenueDetailsActivity extends Activity {

	/**
	 * super.onCreate and inflation share one guard, so a RuntimeException from either is logged by
	 * Log.track and finish() is called instead of letting it propagate.
	 */
	@Override protected void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			setContentView(R.layout.venue_details_activity);
		} catch(java.lang.RuntimeException e) {
			Log.track(e);
			finish();
		}
	}
	
	public EditText comment_box				() { return (EditText		) findViewById(R.id.venue_details_activity_comment_box); }
	public TextView mayor					() { return (TextView		) findViewById(R.id.venue_details_activity_mayor); }
	/**
	 * send_button is cast to ImageView, not Button, so only ImageView methods are available on it.
	 */
	public ImageView send_button			() { return (ImageView		) findViewById(R.id.venue_details_activity_send_button); }
	public RelativeLayout top_bar_layout	() { return (RelativeLayout	) findViewById(R.id.venue_details_activity_top_bar_layout); }
	public ScrollView scroller				() { return (ScrollView		) findViewById(R.id.venue_details_activity_scroller); }
	public LinearLayout tips				() { return (LinearLayout	) findViewById(R.id.venue_details_activity_tips); }
	public ImageView tip					() { return (ImageView		) findViewById(R.id.venue_details_activity_tip); }
	public ImageView shout					() { return (ImageView		) findViewById(R.id.venue_details_activity_shout); }
	public LinearLayout here				() { return (LinearLayout	) findViewById(R.id.venue_details_activity_here); }
	public LinearLayout scrolled_content	() { return (LinearLayout	) findViewById(R.id.venue_details_activity_scrolled_content); }
	public ImageView map					() { return (ImageView		) findViewById(R.id.venue_details_activity_map); }
	public ImageView checkin				() { return (ImageView		) findViewById(R.id.venue_details_activity_checkin); }
	public ProgressBar send_bar				() { return (ProgressBar	) findViewById(R.id.venue_details_activity_send_bar); }
	/**
	 * pin_spinner is the custom RotatedImageView; the layout must declare that class here or the
	 * cast throws ClassCastException.
	 */
	public RotatedImageView pin_spinner		() { return (RotatedImageView) findViewById(R.id.venue_details_activity_pin_spinner); }
	public TextView venue					() { return (TextView		) findViewById(R.id.venue_details_activity_venue); }
	public ImageView mayor_icon				() { return (ImageView		) findViewById(R.id.venue_details_activity_mayor_icon); }
	public ImageView venue_icon				() { return (ImageView		) findViewById(R.id.venue_details_activity_venue_icon); }
	public RelativeLayout comment_box_layout() { return (RelativeLayout	) findViewById(R.id.venue_details_activity_comment_box_layout); }
	/**
	 * distance is a plain TextView, so any formatting of the value happens in the calling code.
	 */
	public TextView distance				() { return (TextView		) findViewById(R.id.venue_details_activity_distance); }
}
