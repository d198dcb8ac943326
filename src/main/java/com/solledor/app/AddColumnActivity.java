/*
 * Screen for choosing a new column: tapping a row builds an intent, mostly from
 * NewColumnActivity's factories, and starts it. With an account extra it lists that Twitter
 * account's columns. Otherwise a search box sits above either a list of all composable accounts
 * or, when the sole such account is of type 0, that account's columns directly. Each Twitter
 * column list shows four fixed rows, then fetches the user's lists and saved searches in
 * background tasks that insert rows under their headers when done. Tapping a type 0 account row
 * reopens this activity with that account as the extra.
 */
package com.solledor.app;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.column.NewColumnActivity;
import com.solledor.net.AccountManager;
import com.solledor.net.AccountManager.Account;
import com.solledor.net.FailWhale;
import com.solledor.net.TwitterRestClient;
import com.solledor.twitter.List;
import com.solledor.twitter.SavedSearch;
import com.solledor.twitter.User;
import com.solledor.util.Log;
import com.solledor.widget.DarkLinearLayout;
import com.solledor.widget.FramedImageView;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class AddColumnActivity extends Activity {
	SearchBox search_box;

	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		final View contentview;

		Account ac = (Account)getIntent().getSerializableExtra("account");
		ScrollView scrollview = new ScrollView(this);
		// single_account is non-null only when exactly one composable account exists and its type
		// is 0, the type that AccountsView shows with a Twitter emblem.
		final Account single_account = AccountManager.all_composable_accounts().size() == 1 && AccountManager.all_composable_accounts().get(0).type == 0 ? AccountManager.all_composable_accounts().get(0) : null;

		// When single_account is set, any account extra is ignored and the search-box layout is
		// built instead.
		if (ac != null && single_account == null) {
			scrollview.addView(new TwitterView(this, ac));
			// This branch builds no search box, so search_box stays null, which the focus check at
			// the end allows for.
			contentview = scrollview;
		} else {
			if (single_account == null) {
				AccountsView av = new AccountsView(this);
				av.setFocusable(true);
				av.setFocusableInTouchMode(true);
				av.requestFocus();
				scrollview.addView(av);
			} else
				scrollview.addView(new TwitterView(this, single_account, true));

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout.LayoutParams balance = new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
			balance.topMargin = balance.bottomMargin = App.dp(17);
			balance.leftMargin = balance.rightMargin = App.dp(12);
			search_box = new SearchBox(this);
			layout.addView(search_box, balance);
			
			LinearLayout.LayoutParams heading_params = new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
			// These margins are raw pixels, unlike the dp-scaled ones above.
			heading_params.leftMargin = 22;
			heading_params.topMargin = 15;
			heading_params.bottomMargin = 7;
			TextView tv = new TextView(this);
			tv.setTextSize(18);
			tv.setText("Add column");
			tv.setTextColor(0x88ffffff);
			layout.addView(tv, heading_params);
			layout.addView(div(), FILL_PARENT, 2);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
			// Weight 1 lets the scroll view take the height left under the search box and the
			// heading.
			params.weight = 1.0F;
			layout.addView(scrollview, params);
			contentview = layout;
		}
		
		contentview.setBackgroundColor(0xff494949);

		setContentView(contentview);
		
		if (getIntent().getBooleanExtra("focus_search", false) && search_box != null)
			search_box.requestFocus();
	}
	/**
	 * Separator between rows, always added two pixels high; the colour is white at low alpha over
	 * the grey background.
	 */
	View div() {
		View div = new View(this);
		div.setBackgroundColor(0x1affffff);
		return div;
	}
	class AccountsView extends LinearLayout {
		AccountsView(Context context) {
			super(context);
			setOrientation(VERTICAL);
			for (Account a : AccountManager.all_composable_accounts())
				add(a);
		}
		private void add(final Account ac) {
			TextView tv = new TextView(getContext());
			tv.setTextSize(21.3F);

			FramedImageView fiv = new FramedImageView(getContext());
			final ImageView iv = new ImageView(getContext());
			iv.setImageResource(R.drawable.iconlist_more);
			int fiv_size = App.dp(60);
			int fiv_margin = 6;
			// Type 0 shows the avatar with a Twitter emblem at avatar size and drops the 6 px
			// extra margin the other types get; an unknown type leaves the row with no icon and no
			// text.
			switch (ac.type) {
				case 0:
					fiv.load(ac.avatar);
					fiv.emblem = R.drawable.service_smallicon_twitter;
					fiv.emblem_size = App.dp(30);
					tv.setText(ac.screen_name);
					fiv_size = App.avatar_metric;
					fiv_margin = 0;
					break;
				case 1:
					fiv.setImageResource(R.drawable.iconlist_fbnewsfeed);
					tv.setText("Facebook Feed");
					break;
				case 2:
					fiv.setImageResource(R.drawable.iconlist_buzztimeline);
					tv.setText("Buzz Timeline");
					break;
				case 3:
					fiv.setImageResource(R.drawable.iconlist_fsqcheckins);
					tv.setText("Foursquare Checkins");
					break;
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			params.weight = 1.0F;
			params.leftMargin = App.dp(13) + fiv_margin;

			DarkLinearLayout row = new DarkLinearLayout(getContext());
			row.addView(fiv, fiv_size, fiv_size);
			row.addView(tv, params);
			// The more arrow appears only on type 0 rows, and only when there is more than one
			// Twitter account.
			if (ac.type == 0 && AccountManager.twitter_count() > 1) {
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
				params2.rightMargin = App.dp(25);
				row.addView(iv, params2);
			}
			row.setPadding(App.dp(25) + fiv_margin, 0, 0, 0);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setOnClickListener(new View.OnClickListener() {
				private Intent intent() {
					final Intent i;
					switch (ac.type) {
						// Type 0 and any unknown type reopen this activity with the account, which
						// then shows that account's TwitterView; types 1 to 3 go straight to their
						// NewColumnActivity intent.
						default:
							i = new Intent(getContext(), AddColumnActivity.class);
							i.putExtra("account", ac);
							break;
						case 1:
							i = NewColumnActivity.facebook();
							break;
						case 2:
							i = NewColumnActivity.buzz();
							break;
						case 3:
							i = NewColumnActivity.foursquare();
							break;
					}
					return i;
				}
				@Override
				public void onClick(View v) {
					getContext().startActivity(intent());
				}
			});

			addView(row, FILL_PARENT, App.dp(90));
			addView(div(), FILL_PARENT, 2);
		}
	}
	
	/**
	 * Section heading that shows "Loading" plus its text, with a spinner, until done is called.
	 */
	static class Header extends LinearLayout {
		String text;
		TextView tv;
		ProgressBar pb;
		
		Header(Context context, String text_) {
			super(context);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(22, 25, 22, 10);
			text = text_;
			tv = new TextView(context);
			tv.setTextSize(18);
			tv.setText("Loading " + text + "\u2026");
			tv.setTextColor(0x88ffffff);
			pb = new ProgressBar(context);
			LayoutParams lp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			lp.weight = 1.0F;
			addView(tv, lp);
			addView(pb, App.dp(27), App.dp(27));
		}
		
		/**
		 * A count of zero turns the heading into "No Lists" or "No Searches"; any positive count
		 * restores the plain text. The spinner is hidden either way.
		 */
		void done(int count) {
			tv.setText(count > 0 ? text : "No " + text);
			pb.setVisibility(View.GONE);
		}
	}
	
	static class SearchBox extends EditText implements View.OnKeyListener {
		SearchBox(Context context) {
			super(context);
			setTextSize(24);
			setHint("Search Twitter");
			setHeight(App.dp(84));
			setOnKeyListener(this);
		}
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			final boolean rtn;
			// It acts on any action other than ACTION_UP, so a single Enter press starts one
			// search; an empty box still sends an empty query, and the box is cleared afterwards.
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_UP) {
				getContext().startActivity(NewColumnActivity.search(getText().toString()));
				setText("");
				rtn = true;
			} else rtn = false;
			return rtn;
		}
	}

	/**
	 * Column picker for one Twitter account. Each row uses its icon resource as its view id, which
	 * intent() switches on; list rows and search rows also carry their List or query string as the
	 * tag.
	 */
	class TwitterView extends LinearLayout implements View.OnClickListener {
		Account ac;

		TwitterView(Context context, Account ac_) {
			this(context, ac_, false);	
		}
		TwitterView(Context context, Account ac_, boolean no_header) {
			super(context);
			setOrientation(VERTICAL);
			setPadding(0, 0, 0, 20);

			ac = ac_;

			if (!no_header) {
				Header header = new Header(context, ac.screen_name);
				addView(header);
				// Nothing is fetched for this header, so done(1) just swaps the loading text for
				// the screen name and hides the spinner.
				header.done(1);
				addView(div(), FILL_PARENT, 2);
			}
			add("Home Timeline", R.drawable.iconlist_tweets);
			addView(div(), FILL_PARENT, 2);
			add("Mentions", R.drawable.iconlist_mentions);
			addView(div(), FILL_PARENT, 2);
			add("Direct Messages", R.drawable.iconlist_dms);
			addView(div(), FILL_PARENT, 2);
			add("Favorites", R.drawable.iconlist_favourites);
			addView(div(), FILL_PARENT, 2);
			// Both headers are added before either task starts, so they exist when results arrive.
			// If the AsyncTask executor rejects a task, the exception is only logged and that
			// header stays in its loading state.
			try {
				Header lists_header = new Header(context, "Lists");
				addView(lists_header);
				Header saved_searches_header = new Header(context, "Searches");
				addView(saved_searches_header);
				new ListsTask(lists_header).execute();
				new SavedSearchesTask(saved_searches_header).execute();
			} catch (RejectedExecutionException e) {
				Log.w(e);
			}
		}
		View add(String title, int icon_id) {
			return add(title, icon_id, -1);
		}
		/**
		 * An index of -1 appends; any other index inserts at that child position, which the tasks
		 * use to place rows right after their header.
		 */
		View add(String title, int icon_id, int index) {
			TextView tv = new TextView(getContext());
			tv.setTextSize(21.3F);
			tv.setText(title);

			ImageView iv = new ImageView(getContext());
			iv.setImageResource(icon_id);
			int ivsize = App.dp(60);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			params.weight = 1.0F;
			params.leftMargin = App.dp(20);

			DarkLinearLayout row = new DarkLinearLayout(getContext());
			row.addView(iv, ivsize, ivsize);
			row.addView(tv, params);
			row.setPadding(App.dp(25), 0, 0, 0);
			row.setGravity(Gravity.CENTER_VERTICAL);

			// the icon id doubles as the row id so onClick can tell the rows apart
			row.setOnClickListener(this);
			// Ids repeat across all list rows and across all search rows, so only the tag tells
			// which list or query a row stands for.
			row.setId(icon_id);

			if (index == -1)
				addView(row, FILL_PARENT, App.dp(90));
			else {
				addView(row, index, new LayoutParams(FILL_PARENT, App.dp(90)));
			}
			return row;
		}
		@Override
		public void onClick(View v) {
			v.getContext().startActivity(intent(v));
		}
		private Intent intent(View v) {
			final Intent intent;
			// Only the favorites case uses this User, built from the account's screen name and
			// uid.
			User user = new User();
			user.screen_name = ac.screen_name;
			user.id = (int)ac.uid();
			switch (v.getId()) {
				// The home row, and any id not listed below, opens the home timeline.
				default:
					intent = NewColumnActivity.home(ac);
					break;
				case R.drawable.iconlist_mentions:
					intent = NewColumnActivity.mentions(ac);
					break;
				case R.drawable.iconlist_dms:
					intent = NewColumnActivity.direct_messages(ac);
					break;
				case R.drawable.iconlist_favourites:
					intent = NewColumnActivity.faves_of(user);
					break;
				case R.drawable.iconlist_list:
					intent = NewColumnActivity.list((List)v.getTag(), ac);
					break;
				case R.drawable.iconlist_search:
					intent = NewColumnActivity.search((String)v.getTag());
					break;
			}
			return intent;
		}
		class ListsTask extends AsyncTask<Void, Void, ArrayList<List>> {
			Header header;
			ListsTask(Header header_) { header = header_; }
			@Override
			protected ArrayList<List> doInBackground(Void... params) {
				ArrayList<List> lists = new ArrayList<List>();
				try {
					lists.addAll(new TwitterRestClient(ac).user_lists(ac.screen_name));
				} catch (FailWhale e) {}
				try {
					lists.addAll(new TwitterRestClient(ac).user_lists_subscriptions(ac.screen_name));
				} catch (FailWhale e) {}
				return lists;
			}
			@Override
			protected void onPostExecute(ArrayList<List> lists) {
				if (lists.size() > 0) {
					// The running index starts at the header and is pre-incremented for each
					// insert, giving header, divider, row, divider, row. With the header at child
					// 10 and two lists: divider at 11, rows at 12 and 14, dividers at 13 and 15.
					int view_group_index = indexOfChild(header);
					addView(div(), ++view_group_index, new LinearLayout.LayoutParams(FILL_PARENT, 2));
					for (List l : lists) {
						// Lists owned by this account show just the slug; other lists show
						// owner/slug.
						String s = l.user.id == ac.uid() ? l.slug : l.user.screen_name + "/" + l.slug;
						add(s, R.drawable.iconlist_list, ++view_group_index).setTag(l);
						addView(div(), ++view_group_index, new LinearLayout.LayoutParams(FILL_PARENT, 2));
					}
				}
				header.done(lists.size());
			}
		}
		class SavedSearchesTask extends AsyncTask<Void, Void, ArrayList<SavedSearch>> {
			Header header;
			SavedSearchesTask(Header header_) { header = header_; }
			@Override
			protected ArrayList<SavedSearch> doInBackground(Void... params) {
				ArrayList<SavedSearch> saved_searches;
				try {
					// Any FailWhale gives an empty list, so the header then reads "No Searches".
					saved_searches = new TwitterRestClient(ac).saved_searches();
				} catch (FailWhale e) {
					saved_searches = new ArrayList<SavedSearch>();
				}
				return saved_searches;
			}
			@Override
			protected void onPostExecute(ArrayList<SavedSearch> saved_searches) {
				if (saved_searches.size() > 0) {
					// The header's position is looked up when the results arrive, so rows the
					// lists task inserted earlier, which push this header down, are already
					// counted, whichever task finishes first.
					int view_group_index = indexOfChild(header);
					addView(div(), ++view_group_index, new LinearLayout.LayoutParams(FILL_PARENT, 2));
					for (SavedSearch ss : saved_searches) {
						add(ss.name, R.drawable.iconlist_search, ++view_group_index).setTag(ss.query);
						addView(div(), ++view_group_index, new LinearLayout.LayoutParams(FILL_PARENT, 2));
					}
				}
				header.done(saved_searches.size());
			}
		}
	}
}
