/*
 * Base for map screens: the search key opens AddColumnActivity with its search box focused, and an
 * intent that no activity can handle is caught instead of crashing the screen.
 */
package com.solledor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.solledor.util.Log;

public abstract class AbstractMapActivity extends com.google.android.maps.MapActivity {
	@Override public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		final boolean rtn;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent i = new Intent(this, AddColumnActivity.class);
			i.putExtra("focus_search", true);
			this.startActivity(i);
			rtn = true;
		} else rtn = super.onKeyUp(keyCode, keyEvent);
		return rtn;
	}
	@Override public void startActivity(Intent i) {
		try {
			super.startActivity(i);
		} catch (ActivityNotFoundException e) {
			// Only a view of an http or https address gets the toast; any other unhandled intent
			// is just logged.
			if (i != null && i.getAction() != null && i.getAction().equals(Intent.ACTION_VIEW)) {
				String url_str = i.getDataString();
				if (url_str != null && (url_str.startsWith("http://") || url_str.startsWith("https://"))) {
					Toast.makeText(this, "You need browser to perform this action.", Toast.LENGTH_LONG).show();
					return;
				}
			}
			Log.track(e);
		}
	}
}
