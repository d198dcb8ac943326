/*
 * Supplies the Twitter side of a UserActivity. handle_intent settles the account and the screen
 * name, and looks up a contact that gives an early user. fetch_content asks Twitter for the user
 * and their timeline and packs them into a two-element array, which set_content unpacks into user
 * and tweets; has_partial_content and has_content report on those two fields. The remaining
 * overrides read user fields for the profile's texts and avatars, or act as the account:
 * following, unfollowing, replies, direct messages, blocks and spam reports.
 */
package com.solledor.app;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrozo.android.app.R;
import com.solledor.column.Chirp;
import com.solledor.column.ColumnManager;
import com.solledor.compose.ComposeIntent;
import com.solledor.contacts.Contact;
import com.solledor.net.AccountManager;
import com.solledor.net.FailWhale;
import com.solledor.net.TwitterRestClient;
import com.solledor.task.TweetTask;
import com.solledor.twitter.Status;
import com.solledor.twitter.User;
import com.solledor.util.Database;
import com.solledor.util.Log;

import java.util.ArrayList;

/**
 * A Twitter user's profile, from the user ("user"), a screen name ("screen_name" or a
 * solledor://at/NAME link) or an id ("uid"), seen by an account ("account", else the default one).
 * A known contact shows at once; users/show and the user's tweets follow. Follow and unfollow, reply
 * and direct message; the menu blocks the user or reports spam, and their items leave the columns.
 */
public class TwitterUserActivity extends UserActivity {
	User user;
	String screen_name;
	ArrayList<Status> tweets;
	AccountManager.Account account;

	public static Intent intent(User user, AccountManager.Account account) {
		Intent i = new Intent(App.context(), TwitterUserActivity.class);
		i.putExtra("user", user);
		i.putExtra("account", account);
		return i;
	}

	public static Intent intent(String screen_name, AccountManager.Account account) {
		Intent i = new Intent(App.context(), TwitterUserActivity.class);
		i.putExtra("screen_name", screen_name);
		i.putExtra("account", account);
		return i;
	}

	@Override
	protected void handle_intent() {
		Intent i = getIntent();
		user = (User) i.getSerializableExtra("user");
		account = (AccountManager.Account) i.getSerializableExtra("account");
		if (account == null) account = AccountManager.twt;
		screen_name = user != null ? user.screen_name : i.getData() != null ? i.getData().getLastPathSegment() : i.getStringExtra("screen_name");
		// A contact already stored gives a partial profile to show before the fetch returns.
		if (user == null && screen_name != null) user = (User) profile_from_contact(Database.ContactsTable.contact(Contact.TYPE_TWITTER, screen_name));
	}

	@Override
	protected boolean has_content() { return tweets != null; }

	@Override
	protected boolean has_partial_content() { return user != null; }

	/** The user and their tweets; a protected user's tweets only for their followers. */
	@Override
	protected Object fetch_content() {
		try {
			TwitterRestClient twitter = new TwitterRestClient(account);
			// Looks the user up by name whenever a name is known, else by the numeric id from
			// uid(), parsed as a long.
			User u = User.one(screen_name != null ? twitter.users_show(screen_name) : twitter.users_show(Long.parseLong(uid())));
			ArrayList<Status> list = new ArrayList<Status>();
			// The timeline is requested only when the user is not protected, is followed by the
			// account, or is the account itself. Otherwise the list stays empty, so the profile
			// still counts as loaded, with no tweets.
			if (!u.protected_ || u.following || u.id == account.uid())
				list = twitter.user_id(String.valueOf(u.id)).statuses_user_timeline();
			// set_content reads this pair by position: index 0 is the user, index 1 the tweets.
			return new Object[] { u, list };
		} catch (FailWhale e) {
			Log.w(e);
			// Null leaves user and tweets as they were, so has_content stays false.
			return null;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void set_content(Object content) {
		if (content == null) return;
		user = (User) ((Object[]) content)[0];
		tweets = (ArrayList<Status>) ((Object[]) content)[1];
	}

	@Override
	protected void setup_top_bar() {
		super.setup_top_bar();
		((TextView) findViewById(R.id.user_activity_tweet)).setText(user.status != null ? user.status.text : "");
	}

	@Override
	protected void setup_content() {
		for (Status s : tweets) add_chirp(new Chirp(s));
		// The chirps list is shown only when there is at least one tweet.
		if (tweets.size() > 0) chirps().setVisibility(View.VISIBLE);
		super.setup_content();
	}

	@Override
	protected String logo_text() { return user.screen_name; }

	@Override
	protected String full_name() { return user.name; }

	@Override
	protected String avatar_url() { return Chirp.bigger_twitter_avatar_url(user.profile_image_url); }

	/**
	 * Dropping the "_normal" suffix turns, for example, .../pic_normal.png into .../pic.png.
	 */
	@Override
	protected String bigger_avatar_url() { return user.profile_image_url.replace("_normal", ""); }

	@Override
	protected String bio_text() { return user.description.length() > 0 ? user.description : null; }

	@Override
	protected String location_text() { return user.location.length() > 0 ? user.location : null; }

	@Override
	protected boolean myself() { return user.id == account.uid(); }

	@Override
	protected void establish_relationship_status() {
		try {
			// Asks Twitter again rather than using the loaded user. On failure following is null,
			// which relationship_status shows as an empty string.
			following = User.one(new TwitterRestClient(account).users_show(user.screen_name)).following;
		} catch (FailWhale e) {
			following = null;
		}
	}

	@Override
	protected String relationship_status() {
		return following == null ? "" : following ? "You follow" : "You don't follow";
	}

	@Override
	protected boolean start_following() throws FailWhale {
		// Returns true once the request goes through; a failure throws FailWhale instead of
		// returning false.
		new TwitterRestClient(account).friendships_create(user.id);
		return true;
	}

	@Override
	protected boolean stop_following() throws FailWhale {
		new TwitterRestClient(account).friendships_destroy(user.id);
		return true;
	}

	@Override
	protected void reply_clicked(View v) {
		startActivity(ComposeIntent.reply(this, user.screen_name, account));
	}

	@Override
	protected void dm_clicked(View v) {
		startActivity(ComposeIntent.direct_message(this, user, account));
	}

	@Override
	protected void chirp_click(Chirp c) {
		c.onClick(this, account);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.twitter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		int command = id == R.id.MENU_ID_BLOCK_USER ? TweetTask.BLOCK : id == R.id.MENU_ID_REPORT_SPAM ? TweetTask.REPORT_SPAM : 0;
		// Any other item, or a screen whose user is not yet known, goes to the base menu.
		if (command == 0 || user == null) return super.onOptionsItemSelected(item);
		new TweetTask(user, command).execute();
		// The user's chirps leave the columns at once, without waiting for the task's result.
		ColumnManager.the.remove_chirps_by_twitter_user(user.id);
		Toast.makeText(this, (command == TweetTask.BLOCK ? "Blocked " : "Reported ") + user.screen_name + ".", Toast.LENGTH_SHORT).show();
		return true;
	}
}
