/*
 * Inflates edit_column_activity on creation and exposes its views through typed accessors that
 * repeat the lookup and cast on every call. Four of them return the custom BlinkyButton and one
 * returns DarkLinearLayout, so the layout has to declare those classes under the matching ids.
 */
package com.solledor.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.util.Log;
import com.solledor.widget.BlinkyButton;
import com.solledor.widget.DarkLinearLayout;

public class GeneratedEditColumnActivity extends Activity {

	/**
	 * Inflation is guarded: any RuntimeException from super.onCreate or setContentView is sent to
	 * Log.track and the screen closes with finish().
	 */
	@Override protected void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			setContentView(R.layout.edit_column_activity);
		} catch(java.lang.RuntimeException e) {
			Log.track(e);
			finish();
		}
	}
	
	public LinearLayout bottom_bar				() { return (LinearLayout) findViewById(R.id.edit_column_activity_bottom_bar); }
	/**
	 * The divider is returned only as a plain View, so callers get no narrower type and the cast
	 * can never fail for it.
	 */
	public View sound_choice_divider			() { return (View		 ) findViewById(R.id.edit_column_activity_sound_choice_divider); }
	public TextView update_text					() { return (TextView	 ) findViewById(R.id.edit_column_activity_update_text); }
	public TextView done						() { return (TextView	 ) findViewById(R.id.edit_column_activity_done); }
	public BlinkyButton light					() { return (BlinkyButton) findViewById(R.id.edit_column_activity_light); }
	public TextView header						() { return (TextView	 ) findViewById(R.id.edit_column_activity_header); }
	public LinearLayout home_settings			() { return (LinearLayout) findViewById(R.id.edit_column_activity_home_settings); }
	public TextView sound_effect				() { return (TextView	 ) findViewById(R.id.edit_column_activity_sound_effect); }
	public TextView remove						() { return (TextView	 ) findViewById(R.id.edit_column_activity_remove); }
	public TextView foo							() { return (TextView	 ) findViewById(R.id.edit_column_activity_foo); }
	public BlinkyButton vibrate					() { return (BlinkyButton) findViewById(R.id.edit_column_activity_vibrate); }
	/**
	 * seekbar is the one stock android.widget control here besides LinearLayout, TextView and
	 * View; a mismatched view under its id throws ClassCastException at the cast.
	 */
	public SeekBar seekbar						() { return (SeekBar	 ) findViewById(R.id.edit_column_activity_seekbar); }
	public BlinkyButton sound					() { return (BlinkyButton) findViewById(R.id.edit_column_activity_sound); }
	public TextView sound_name					() { return (TextView	 ) findViewById(R.id.edit_column_activity_sound_name); }
	public DarkLinearLayout sound_choice		() { return (DarkLinearLayout) findViewById(R.id.edit_column_activity_sound_choice); }
	public BlinkyButton notify_button			() { return (BlinkyButton) findViewById(R.id.edit_column_activity_notify_button); }
}
