/*
 * Base for the app's plain screens: it asks for a window with an indeterminate progress indicator
 * and no title, sends the search key to AddColumnActivity, and catches intents that no activity
 * can handle.
 */
package com.solledor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.solledor.util.Log;

public abstract class Activity extends android.app.Activity {
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is set, so subclasses call
		// setContentView only after super.onCreate.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	@Override public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		final boolean rtn;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// The add-column, add-account and login screens return false and leave the key
			// unhandled, so the add-column screen never opens another copy of itself.
			if (!(this instanceof AddColumnActivity) && !(this instanceof AddAccountActivity) && !(this instanceof LoginActivity)) {
				Intent i = new Intent(this, AddColumnActivity.class);
				i.putExtra("focus_search", true);
				this.startActivity(i);
				rtn = true;
			} else rtn = false;
		} else rtn = super.onKeyUp(keyCode, keyEvent);
		return rtn;
	}
	/**
	 * dismissDialog throws IllegalArgumentException when no dialog with this id was shown, and
	 * here that is ignored.
	 */
	public void dismissDialogBetter(int id) {
		try {
			super.dismissDialog(id);
		} catch (IllegalArgumentException DoNotCare) {}
	}
	@Override public void startActivity(Intent i) {
		try {
			super.startActivity(i);
		} catch (ActivityNotFoundException e) {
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
