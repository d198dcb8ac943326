package com.solledor.util;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solledor.column.Chirp;
import com.solledor.column.NewColumnActivity;
import com.solledor.graph.Update;
import com.solledor.graph.User;
import com.solledor.twitter.Status;

/**
 * The "more" context menu of a chirp or of a Facebook user: copy or share the text that the view
 * shows, and open the author's tweets or Facebook feed as a new column.
 */
public class MoreUtils {
	/**
	 * Menu item ids; all items use group 0 and order 0.
	 */
	static final int MENU_ID_COPY = 1, MENU_ID_SHARE = 2, MENU_ID_COLUMN = 3;

	final Activity activity;
	final Chirp chirp;
	final User user;
	final TextView text;

	/**
	 * Exactly one of chirp and user is set; column() checks user first.
	 */
	public MoreUtils(Activity activity, Chirp chirp, TextView text) {
		this.activity = activity;
		this.chirp = chirp;
		this.user = null;
		this.text = text;
	}

	public MoreUtils(Activity activity, User user, TextView text) {
		this.activity = activity;
		this.chirp = null;
		this.user = user;
		this.text = text;
	}

	/** The new column of the author: a Facebook user's feed, or a Twitter user's tweets; null for others. */
	Intent column() {
		if (user != null) return NewColumnActivity.facebook_feed(user);
		// An update with no sender gets no column.
		if (chirp.data instanceof Update && ((Update) chirp.data).from != null) return NewColumnActivity.facebook_feed(((Update) chirp.data).from);
		// Other data types give null, and no column item.
		if (chirp.data instanceof Status) return NewColumnActivity.timeline(((Status) chirp.data).user);
		return null;
	}

	public void build_context_menu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_ID_COPY, 0, "Copy text");
		menu.add(0, MENU_ID_SHARE, 0, "Share");
		Intent column = column();
		// Added only when there is a column, so MENU_ID_COLUMN below always finds one.
		if (column != null) menu.add(0, MENU_ID_COLUMN, 0, "Add column: " + column.getStringExtra("title"));
	}

	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_COPY:
			((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text.getText());
			Toast.makeText(activity, "Copied.", Toast.LENGTH_SHORT).show();
			return true;
		case MENU_ID_SHARE:
			// Shares the text the view shows at the moment of the click.
			Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text.getText().toString());
			activity.startActivity(Intent.createChooser(send, "Share"));
			return true;
		case MENU_ID_COLUMN:
			// column() is built again; for the same data it gives the same non-null intent that
			// was offered in the menu.
			activity.startActivity(column());
			return true;
		}
		// Other ids are left for other handlers.
		return false;
	}
}
