package com.solledor.column;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.app.MainActivity;
import com.solledor.graph.User;
import com.solledor.net.AccountManager;
import com.solledor.net.AccountManager.Account;
import com.solledor.twitter.List;

/**
 * Column type numbers used by the factories: 2 direct messages, 3 favorites, 4 timeline, 5 list, 6
 * search, 7 mentions, 8 followers, 9 following, 11 home, 12 Facebook, 13 Foursquare, 14 Buzz, 15
 * Facebook feed.
 */
public final class NewColumnActivity extends Activity {
	/**
	 * Uses the application context, so the caller needs no Context of its own.
	 */
	private static Intent intent(int type) {
		Intent i = new Intent(App.context(), NewColumnActivity.class);
		i.putExtra("type", type);
		return i;
	}

	public static Intent facebook() {
		return intent(12);
	}

	public static Intent facebook_feed(User user) {
		Intent i = intent(15);
		i.putExtra("query", String.valueOf(user.id));
		// Titles supplied by the factories are kept in onCreate; without a title extra, the column
		// builds its own.
		i.putExtra("title", user.name + "’s Feed");
		return i;
	}

	public static Intent buzz() {
		return intent(14);
	}

	public static Intent foursquare() {
		return intent(13);
	}

	public static Intent timeline(com.solledor.twitter.User user) {
		Intent i = intent(4);
		i.putExtra("query", String.valueOf(user.id));
		i.putExtra("title", user.screen_name + "’s Timeline");
		return i;
	}

	public static Intent followers(com.solledor.twitter.User user) {
		Intent i = intent(8);
		i.putExtra("query", String.valueOf(user.id));
		i.putExtra("title", user.screen_name + "’s Followers");
		return i;
	}

	public static Intent following(com.solledor.twitter.User user) {
		Intent i = intent(9);
		i.putExtra("query", String.valueOf(user.id));
		i.putExtra("title", user.screen_name + "’s Friends");
		return i;
	}

	public static Intent faves_of(com.solledor.twitter.User user) {
		Intent i = intent(3);
		i.putExtra("query", String.valueOf(user.id));
		i.putExtra("title", user.screen_name + "’s Favorites");
		return i;
	}

	/**
	 * The list column carries two queries: the owner's user id and the list id.
	 */
	public static Intent list(List list, Account ac) {
		Intent i = intent(5);
		i.putExtra("query", String.valueOf(list.user.id));
		i.putExtra("query2", String.valueOf(list.id));
		i.putExtra("title", list.user.screen_name + "/" + list.slug);
		// The account travels as a Serializable extra and is read back with getSerializableExtra
		// in onCreate.
		i.putExtra("account", ac);
		return i;
	}

	public static Intent search(String query) {
		Intent i = intent(6);
		i.putExtra("query", query);
		return i;
	}

	public static Intent home(Account ac) {
		Intent i = intent(11);
		i.putExtra("account", ac);
		return i;
	}

	public static Intent mentions(Account ac) {
		Intent i = intent(7);
		i.putExtra("account", ac);
		return i;
	}

	public static Intent direct_messages(Account ac) {
		Intent i = intent(2);
		i.putExtra("account", ac);
		return i;
	}

	Column column;
	ColumnGallery gallery;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();

		String action = i.getAction();
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			// a viewed link opens a search column for its hashtag
			column = new Column(6);
			// Only the last path segment of the viewed URI is used, with '#' added in front. A
			// link without data would throw on getData().
			column.query = '#' + i.getData().getLastPathSegment();
		} else {
			// A missing type extra gives type 0.
			int type = i.getIntExtra("type", 0);
			column = new Column(type);
			// This default is used when no account extra is sent, for every column type.
			Account ac = AccountManager.twt;// default account
			if (i.hasExtra("account")) ac = (Account)i.getSerializableExtra("account");
			switch (type) {
			case 2:  // direct messages
			case 7:  // mentions
			case 11: // home
				column.account = ac;
				break;
			default:
				column.query = i.getStringExtra("query");
				column.query2 = i.getStringExtra("query2");
				column.account = ac;
			}
		}
		String title = i.getStringExtra("title");
		// The title is set before the column is added to the gallery, so the preview shows it.
		column.title = title != null? title : column.title();

		Button button = new Button(this);
		button.setText("Add Column");
		button.setTextSize(18.67f);
		button.setTextColor(-1);
		button.setBackgroundResource(R.drawable.grey_button);

		LinearLayout bar = new LinearLayout(this);
		final int p = App.dp(10);
		bar.setBackgroundResource(R.drawable.bottom_bar);
		bar.addView(button, LinearLayout.LayoutParams.MATCH_PARENT, App.dp(75));
		bar.setPadding(p, p, p, p);

		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View button) {
				// The column is added before its id goes into the intent; MainActivity gets it
				// under the key "Column ID".
				ColumnManager.the.add(column);

				Intent intent = new Intent(button.getContext(), MainActivity.class);
				intent.putExtra("Column ID", column.id);
				startActivity(intent);
				
				finish();
			}
		});

		gallery = new ColumnGallery(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the gallery take the height left over between the header and the button
		// bar.
		lp.weight = 1;

		LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.VERTICAL);
		v.addView(gallery.getHeader(this), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		v.addView(gallery, lp);
		v.addView(bar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		v.setBackgroundColor(0xFF303030);

		setContentView(v);
		gallery.addColumn(column);
	}
}
