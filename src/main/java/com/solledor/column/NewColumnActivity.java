/*
 * Shows a preview of one new column with an "Add Column" button below it. The static factories
 * encode the column kind in a "type" extra, plus optional "query", "query2", "title" and "account"
 * extras. onCreate builds a Column either from a VIEW intent, as a hashtag search, or from those
 * extras, then lays out the gallery header, a ColumnGallery holding the column, and the button
 * bar. Pressing the button adds the column to ColumnManager, opens MainActivity with the column's
 * id and finishes.
 */
package com.solledor.column;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

public final class NewColumnActivity extends Activity {
	/**
	 * Private, so callers use the named factories below; App.context() means callers need no
	 * Context of their own.
	 */
	private static Intent intent(int type) {
		Intent i = new Intent(App.context(), NewColumnActivity.class);
		i.putExtra("type", type);
		return i;
	}

	public static Intent facebook() {
		return intent(Column.FACEBOOK_NEWS_FEED);
	}

	/**
	 * The user id goes in as a decimal string in "query", and the given title replaces the
	 * computed one.
	 */
	public static Intent facebook_feed(User user) {
		Intent i = intent(Column.FACEBOOK_PROFILE_FEED);
		i.putExtra("query", String.valueOf(user.id));
		i.putExtra("title", user.name + "’s Feed");
		return i;
	}

	public static Intent buzz() {
		return intent(Column.BUZZ_ACTIVITY_FEED);
	}

	public static Intent foursquare() {
		return intent(Column.FOURSQUARE_RECENT_CHECKINS);
	}

	public static Intent timeline(com.solledor.twitter.User user) {
		Intent i = intent(Column.USER_TIMELINE);
		i.putExtra("query", String.valueOf(user.id));
		i.putExtra("title", user.screen_name + "’s Timeline");
		return i;
	}

	public static Intent followers(com.solledor.twitter.User user) {
		Intent i = intent(Column.FOLLOWERS);
		i.putExtra("query", String.valueOf(user.id));
		i.putExtra("title", user.screen_name + "’s Followers");
		return i;
	}

	public static Intent following(com.solledor.twitter.User user) {
		Intent i = intent(Column.FOLLOWING);
		i.putExtra("query", String.valueOf(user.id));
		i.putExtra("title", user.screen_name + "’s Friends");
		return i;
	}

	public static Intent faves_of(com.solledor.twitter.User user) {
		Intent i = intent(Column.FAVORITES);
		i.putExtra("query", String.valueOf(user.id));
		i.putExtra("title", user.screen_name + "’s Favorites");
		return i;
	}

	/**
	 * A list needs two queries: the owner's user id in "query" and the list id in "query2"; the
	 * title reads "owner/slug". The account travels as a Serializable extra and is cast back in
	 * onCreate.
	 */
	public static Intent list(List list, Account ac) {
		Intent i = intent(Column.LIST);
		i.putExtra("query", String.valueOf(list.user.id));
		i.putExtra("query2", String.valueOf(list.id));
		i.putExtra("title", list.user.screen_name + "/" + list.slug);
		i.putExtra("account", ac);
		return i;
	}

	/**
	 * Sets no title, so onCreate falls back to column.title().
	 */
	public static Intent search(String query) {
		Intent i = intent(Column.SEARCH);
		i.putExtra("query", query);
		return i;
	}

	/**
	 * Home, mentions and direct messages carry only the account.
	 */
	public static Intent home(Account ac) {
		Intent i = intent(Column.TWITTER_HOME_TIMELINE);
		i.putExtra("account", ac);
		return i;
	}

	public static Intent mentions(Account ac) {
		Intent i = intent(Column.MENTIONS);
		i.putExtra("account", ac);
		return i;
	}

	public static Intent direct_messages(Account ac) {
		Intent i = intent(Column.DIRECT_MESSAGES);
		i.putExtra("account", ac);
		return i;
	}

	Column column;
	ColumnGallery gallery;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();

		String action = i.getAction();
		// Example: a viewed URI whose last path segment is "foo" gives a SEARCH column with query
		// "#foo".
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			// a viewed link opens a search column for its hashtag
			column = new Column(Column.SEARCH);
			column.query = '#' + i.getData().getLastPathSegment();
		} else {
			// A missing type extra gives a HOME column.
			int type = i.getIntExtra("type", Column.HOME);
			column = new Column(type);
			// AccountManager.twt is used whenever the intent has no "account" extra.
			Account ac = AccountManager.twt;// default account
			if (i.hasExtra("account")) ac = (Account)i.getSerializableExtra("account");
			// The three Twitter account types need only the account; every other type also reads
			// query and query2, which stay null when those extras are absent.
			switch (type) {
			case Column.DIRECT_MESSAGES:
			case Column.MENTIONS:
			case Column.TWITTER_HOME_TIMELINE:
				column.account = ac;
				break;
			default:
				column.query = i.getStringExtra("query");
				column.query2 = i.getStringExtra("query2");
				column.account = ac;
			}
		}
		String title = i.getStringExtra("title");
		// An explicit title wins; otherwise column.title() derives one.
		column.title = title != null? title : column.title();

		Button button = new Button(this);
		button.setText("Add Column");
		button.setTextSize(18.67f);
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(R.drawable.grey_button);

		LinearLayout bar = new LinearLayout(this);
		final int p = App.dp(10);
		bar.setBackgroundResource(R.drawable.bottom_bar);
		bar.addView(button, LinearLayout.LayoutParams.MATCH_PARENT, App.dp(75));
		bar.setPadding(p, p, p, p);

		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View button) {
				// column.id is read after the add and passed to MainActivity as "Column ID".
				ColumnManager.the.add(column);

				Intent intent = new Intent(button.getContext(), MainActivity.class);
				intent.putExtra("Column ID", column.id);
				startActivity(intent);
				
				// Finishing removes the preview, so Back does not return to it.
				finish();
			}
		});

		gallery = new ColumnGallery(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the gallery take the height left between the header and the button bar.
		lp.weight = 1;

		LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.VERTICAL);
		v.addView(gallery.getHeader(this), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		v.addView(gallery, lp);
		v.addView(bar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		v.setBackgroundColor(0xFF303030);

		setContentView(v);
		// The column is put into the gallery after the content view is set.
		gallery.addColumn(column);
	}
}
