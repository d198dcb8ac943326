/*
 * Inflates login_activity on creation and exposes its views by typed accessors, each re-running
 * the lookup and cast on every call. A RuntimeException during setup is logged and closes the
 * screen.
 */
package com.solledor.app;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.util.Log;
import com.solledor.widget.DarkLinearLayout;

public class GeneratedLoginActivity extends Activity {

	/**
	 * Because super.onCreate sits inside the same try, a failure there skips setContentView, and
	 * the accessors below then have no inflated layout to search.
	 */
	@Override protected void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			setContentView(R.layout.login_activity);
		} catch(java.lang.RuntimeException e) {
			Log.track(e);
			finish();
		}
	}
	
	public TextView middle_text				() { return (TextView		 ) findViewById(R.id.login_activity_middle_text); }
	/**
	 * solledor_sign_in is typed as the custom DarkLinearLayout; the other views are stock
	 * TextView, ImageView or LinearLayout.
	 */
	public DarkLinearLayout solledor_sign_in	() { return (DarkLinearLayout) findViewById(R.id.login_activity_solledor_sign_in); }
	public TextView done					() { return (TextView		 ) findViewById(R.id.login_activity_done); }
	public TextView toptext					() { return (TextView		 ) findViewById(R.id.login_activity_toptext); }
	public ImageView logo					() { return (ImageView		 ) findViewById(R.id.login_activity_logo); }
	public LinearLayout mainlayout			() { return (LinearLayout	 ) findViewById(R.id.login_activity_mainlayout); }
	public LinearLayout accounts_layout		() { return (LinearLayout	 ) findViewById(R.id.login_activity_accounts_layout); }
	public ImageView toptick				() { return (ImageView		 ) findViewById(R.id.login_activity_toptick); }
	public TextView toptext_extra			() { return (TextView		 ) findViewById(R.id.login_activity_toptext_extra); }
}
