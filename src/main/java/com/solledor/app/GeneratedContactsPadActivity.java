/*
 * Inflates contacts_pad_activity on creation and offers typed accessors for five of its views.
 * Each accessor looks its view up again on every call rather than caching it.
 */
package com.solledor.app;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.dorrozo.android.app.R;
import com.solledor.util.Log;
import com.solledor.widget.DarkLinearLayout;

public class GeneratedContactsPadActivity extends Activity {

	/**
	 * Failures in super.onCreate or in inflation are logged through Log.track and end the screen
	 * with finish() rather than escaping onCreate.
	 */
	@Override protected void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			setContentView(R.layout.contacts_pad_activity);
		} catch(java.lang.RuntimeException e) {
			Log.track(e);
			finish();
		}
	}
	
	/**
	 * all_friends is cast to the custom DarkLinearLayout, so the layout must declare that exact
	 * class or a subclass.
	 */
	public DarkLinearLayout all_friends		() { return (DarkLinearLayout) findViewById(R.id.contacts_pad_activity_all_friends); }
	public RelativeLayout content			() { return (RelativeLayout	 ) findViewById(R.id.contacts_pad_activity_content); }
	public EditText profile_lookup			() { return (EditText		 ) findViewById(R.id.contacts_pad_activity_profile_lookup); }
	public TableLayout table_layout			() { return (TableLayout	 ) findViewById(R.id.contacts_pad_activity_table_layout); }
	public LinearLayout spacer				() { return (LinearLayout	 ) findViewById(R.id.contacts_pad_activity_spacer); }
}
