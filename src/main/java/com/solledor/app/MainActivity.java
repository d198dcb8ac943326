/*
 * Builds the main screen in code and supplies its columns. The gallery is registered with
 * ColumnManager, filled with ColumnManager's columns and scrolled to the requested one, both on
 * creation and when a new intent arrives. The options menu refreshes every column, toggles the
 * text size between its two values, and opens the notifications or accounts screen.
 */
package com.solledor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.dorrozo.android.app.R;
import com.solledor.column.Column;
import com.solledor.column.ColumnGallery;
import com.solledor.column.ColumnManager;
import com.solledor.column.NotificationsActivity;
import com.solledor.compose.ComposeActivity;
import com.solledor.net.AccountManager;
import com.solledor.widget.ToolBar;

import java.lang.ref.WeakReference;

/**
 * The launcher and main screen: every column in a ColumnGallery under its header, the toolbar
 * below. Opens at the column named by the int extra "Column ID"; without any account it sends the
 * user to the accounts screen.
 */
public class MainActivity extends Activity {
	ColumnGallery gallery;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On this path gallery is never set, which is why onNewIntent checks it before scrolling.
		if (AccountManager.all_composable_accounts().isEmpty()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}

		gallery = new ColumnGallery(this);
		// ColumnManager holds the gallery only weakly, so it does not keep this screen's views
		// alive once the activity is gone.
		ColumnManager.the.gallery = new WeakReference<ColumnGallery>(gallery);

		ToolBar toolbar = new ToolBar(this);
		toolbar.add_button(R.drawable.toolbaricon_add, AddColumnActivity.class);
		toolbar.add_button(R.drawable.toolbaricon_compose, ComposeActivity.class);
		toolbar.add_button(R.drawable.toolbaricon_contacts, ContactsPadActivity.class);
		toolbar.add_button(R.drawable.toolbaricon_map, MapActivity.class);

		LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.VERTICAL);
		// The header is made before any column is added, so tabs already exists when addColumn
		// runs and each column gets its tab there.
		v.addView(gallery.getHeader(this), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Height 0 with weight 1 gives the gallery all the height left over by the header and the
		// App.dp(80) toolbar.
		v.addView(gallery, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		v.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT, App.dp(80));
		v.setBackgroundColor(0xFF303030);
		setContentView(v);

		for (Column c : ColumnManager.the.columns()) gallery.addColumn(c);
		// Runs after the columns are added, since the gallery looks the id up among them.
		go_to_column(getIntent());
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Kept so that getIntent returns the newest intent rather than the one the activity
		// started with.
		setIntent(intent);
		if (gallery != null) go_to_column(intent);
	}

	private void go_to_column(Intent intent) {
		// The default 0 is never used, because the extra is checked first; an id that no column
		// has lands on the first column.
		if (intent.hasExtra("Column ID")) gallery.scroll_to_column(intent.getIntExtra("Column ID", 0));
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem smaller = menu.findItem(R.id.MENU_ID_SMALLER);
		// The title names the size a tap will switch to.
		if (smaller != null) smaller.setTitle(Prefs.textsize == Prefs.NORMAL_TEXTSIZE ? "Smaller Text" : "Larger Text");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.MENU_ID_REFRESH:
			ColumnManager.the.force_refresh();
			return true;
		case R.id.MENU_ID_NOTIFICATIONS:
			startActivity(new Intent(this, NotificationsActivity.class));
			return true;
		case R.id.MENU_ID_SMALLER:
			// Toggles between the normal and the smaller size.
			Prefs.set_textsize(Prefs.textsize == Prefs.NORMAL_TEXTSIZE ? Prefs.SMALLER_TEXTSIZE : Prefs.NORMAL_TEXTSIZE);
			// Runs after set_textsize, so the chirps are laid out again with the new size.
			gallery.relayout();
			return true;
		case R.id.MENU_ID_ACCOUNTS:
			startActivity(new Intent(this, LoginActivity.class));
			return true;
		case R.id.MENU_ID_QUIT:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
