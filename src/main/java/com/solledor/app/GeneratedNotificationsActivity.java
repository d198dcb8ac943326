/*
 * Inflates notifications_activity on creation and exposes five of its views by typed accessors
 * that look the view up on every call. Setup failures are logged and the screen finishes.
 */
package com.solledor.app;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.util.Log;

public class GeneratedNotificationsActivity extends Activity {

	/**
	 * A RuntimeException from super.onCreate or inflation is passed to Log.track, then finish()
	 * ends the screen instead of the exception leaving onCreate.
	 */
	@Override protected void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			setContentView(R.layout.notifications_activity);
		} catch(java.lang.RuntimeException e) {
			Log.track(e);
			finish();
		}
	}
	
	public RelativeLayout top_bar			() { return (RelativeLayout	) findViewById(R.id.notifications_activity_top_bar); }
	public ScrollView scroller				() { return (ScrollView		) findViewById(R.id.notifications_activity_scroller); }
	public TextView fullname				() { return (TextView		) findViewById(R.id.notifications_activity_fullname); }
	public TextView foo						() { return (TextView		) findViewById(R.id.notifications_activity_foo); }
	public LinearLayout columns				() { return (LinearLayout	) findViewById(R.id.notifications_activity_columns); }
}
