/*
 * Inflates quick_post_activity on creation and exposes its send row, counter, send button and text
 * field by typed accessors. Each accessor repeats its lookup per call, and setup failures are
 * logged before finish().
 */
package com.solledor.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.util.Log;
import com.solledor.widget.CashRegister;

public class GeneratedQuickPostActivity extends Activity {

	@Override protected void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			setContentView(R.layout.quick_post_activity);
		} catch(java.lang.RuntimeException e) {
			Log.track(e);
			finish();
		}
	}
	
	public LinearLayout send_layout		() { return (LinearLayout	) findViewById(R.id.quick_post_activity_send_layout); }
	/**
	 * cashregister must be the custom CashRegister view, while tweet here is only a stock
	 * EditText; a different class under either id throws ClassCastException at the cast.
	 */
	public CashRegister cashregister	() { return (CashRegister	) findViewById(R.id.quick_post_activity_cashregister); }
	public TextView count				() { return (TextView		) findViewById(R.id.quick_post_activity_count); }
	public Button send_btn				() { return (Button			) findViewById(R.id.quick_post_activity_send_btn); }
	public EditText tweet				() { return (EditText		) findViewById(R.id.quick_post_activity_tweet); }
}
