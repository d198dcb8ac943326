package com.solledor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.column.Chirp;
import com.solledor.column.ColumnManager;
import com.solledor.compose.ComposeIntent;
import com.solledor.net.AccountManager;
import com.solledor.task.Task;
import com.solledor.task.TaskReceiver;
import com.solledor.task.TweetTask;
import com.solledor.twitter.DirectMessage;
import com.solledor.twitter.Search;
import com.solledor.twitter.Status;
import com.solledor.twitter.User;
import com.solledor.util.Linkify;
import com.solledor.util.LongerUtils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tweet, direct message or search result ("twitterstatus") read with its account ("account"):
 * the text with its links and pictures, a long post expanded, the map of its place; reply (or reply
 * to all), retweet, favourite, the author's profile and the "more" menu, which also deletes one's
 * own tweet or a direct message. Favourites and deletes go through TweetTask; its broadcast brings
 * the result back.
 */
public class TweetActivity extends ChirpActivity implements View.OnClickListener {
	static final int MENU_ID_DELETE = 100;

	Chirp chirp;
	/** The status shown (for a retweet the retweeted one); null for a direct message or a search result. */
	Status status;
	/** Who wrote what is shown; for a search result only its name, id and picture are known. */
	User author;
	/** One's own tweet, or a direct message (sent or received). */
	boolean deletable;
	boolean favorited;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		task_receiver.create_handler();
		restoreStuff(icicle);
		if (saved_stuff == null) saved_stuff = new SavedStuff();
		// Saved state first, then the intent's account, then the default Twitter account.
		if (saved_stuff.account == null) saved_stuff.account = (AccountManager.Account) getIntent().getSerializableExtra("account");
		if (saved_stuff.account == null) saved_stuff.account = AccountManager.twt;
		Serializable data = getIntent().getSerializableExtra("twitterstatus");
		// Without data nothing is set up, and chirp, status and author stay null.
		if (data == null) finish();
		else setupUI(data);
	}

	AccountManager.Account account() { return saved_stuff.account; }

	void setupUI(Serializable data) {
		chirp = Chirp.from_object(data);
		set_chirp(chirp);
		tweet_layout().setBackgroundResource(R.drawable.bubble_grey);
		vague_date().setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.service_tinyicon_twitter), null, null, null);
		share().setImageResource(R.drawable.iconlarge_retweet);
		if (data instanceof Status) {
			status = (Status) data;
			// Tested on the outer status, so a retweet made by this account can be deleted even
			// though status then becomes the retweeted one.
			deletable = status.user.id == account().uid();
			if (chirp.is_retweet()) {
				date().append(" \u00b7 retweeted by " + status.user.screen_name);
				// From here on, the author, the favourite state and the map are those of the
				// retweeted status.
				status = status.retweeted_status;
			}
			author = status.user;
			set_favorited(status.favorited);
			if (status.geo != null || (status.place != null && status.place.bounding_box != null)) setupMap(status);
		} else if (data instanceof DirectMessage) {
			author = ((DirectMessage) data).sender;
			deletable = true;
			like().setVisibility(View.GONE);
			share().setVisibility(View.GONE);
		} else {
			Search search = (Search) data;
			author = new User();
			author.id = search.from_user_id;
			author.screen_name = search.from_user;
			author.profile_image_url = search.profile_image_url;
			deletable = author.id == account().uid();
			// A search result carries no favourite state, so it starts as not favourited.
			set_favorited(false);
			share().setVisibility(View.GONE);
		}
		fetch_inline_images(chirp.text, chirp.entities());
		LongerUtils.Cont cont = LongerUtils.cont(data);
		if (cont != null) new LongerTask().execute(cont.id);

		comment().setOnClickListener(this);
		share().setOnClickListener(this);
		like().setOnClickListener(this);
		profile_layout().setOnClickListener(this);
		more().setVisibility(View.VISIBLE);
		more().setOnClickListener(actual_more_button_pressed);
	}

	public void onClick(View v) {
		if (v == comment()) reply_clicked();
		else if (v == share()) startActivity(ComposeIntent.retweet(this, status, account()));
		else if (v == like()) {
			// The star flips at once; the button stays disabled until the task's broadcast sets
			// the real state in task_receiver.
			new TweetTask(chirp, account(), favorited ? TweetTask.UNFAVE : TweetTask.FAVE).execute();
			set_favorited(!favorited);
			like().setEnabled(false);
		} else if (v == profile_layout()) startActivity(TwitterUserActivity.intent(author, account()));
	}

	void set_favorited(boolean b) {
		favorited = b;
		like().setImageResource(b ? R.drawable.iconlarge_favourite_on : R.drawable.iconlarge_favourite);
	}

	/** A direct message is answered by one; when others are named in the tweet, reply or reply to all. */
	void reply_clicked() {
		if (chirp.data instanceof DirectMessage) {
			startActivity(ComposeIntent.direct_message(this, author, account()));
			return;
		}
		// A search result has no Status, so the reply goes to the author's name.
		final Intent reply = status != null ? ComposeIntent.reply(this, status, account()) : ComposeIntent.reply(this, author.screen_name, account());
		final String all = reply_all_text();
		if (all == null) {
			startActivity(reply);
			return;
		}
		new AlertDialog.Builder(this).setItems(new String[] { "Reply", "Reply to all" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The reply is to the shown status's id (the retweeted one for a retweet), or the
				// chirp's id for a search result.
				startActivity(which == 0 ? reply : ComposeIntent.reply_all(TweetActivity.this, status != null ? status.id : chirp.id, author.screen_name, all, account()));
			}
		}).show();
	}

	/** "@author @other ... " for everyone named in the text but oneself; null when no one else is named. */
	String reply_all_text() {
		// Author "ann", text "@bob hi @Ann @me @bob", account "me": gives "@ann @bob ". The
		// trailing space in the test keeps "@bo" from matching "@bob". With only the author named,
		// s is "@ann " (5 = 3 + 2 characters), so the result is null.
		String s = "@" + author.screen_name + " ";
		Matcher m = Pattern.compile("@(\\w+)").matcher(chirp.text);
		while (m.find())
			if (!m.group(1).equalsIgnoreCase(account().screen_name) && !s.toLowerCase().contains("@" + m.group(1).toLowerCase() + " "))
				s += "@" + m.group(1) + " ";
		return s.length() > author.screen_name.length() + 2 ? s : null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The delete item is only offered for one's own tweet or a direct message.
		if (deletable) menu.add(0, MENU_ID_DELETE, 0, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_ID_DELETE) return super.onContextItemSelected(item);
		new TweetTask(chirp, account(), TweetTask.DELETE).execute();
		// The progress bar is released in task_receiver when the delete's broadcast arrives.
		ref_progress_bar("Deleting");
		return true;
	}

	TaskReceiver task_receiver = new TaskReceiver() {
		@Override
		public void onReceive(Task t) throws Exception {
			TweetTask task = (TweetTask) t;
			// Tasks of other tweets (and blocks, which have no id) are not for this screen.
			if (task.id != chirp.id) return;
			// A failed delete keeps the screen open.
			if (task.command == TweetTask.DELETE) {
				deref_progress_bar();
				if (task.success) {
					ColumnManager.the.remove_tweet(task.id);
					finish();
				}
			} else {
				set_favorited(task.favorited);
				like().setEnabled(true);
			}
		}
	};

	@Override
	protected void onResume() {
		// Broadcasts are only received while the screen is resumed; onPause unregisters.
		registerReceiver(task_receiver, new IntentFilter(TweetTask.ACTION_TWEET));
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(task_receiver);
		super.onPause();
	}

	/** Fetches the whole text of a long post and shows it in place of the cut one. */
	class LongerTask extends AsyncTask<String, Void, LongerUtils.CachedLonger> {
		@Override
		protected void onPreExecute() { ref_progress_bar("Loading the whole post"); }

		@Override
		protected LongerUtils.CachedLonger doInBackground(String... id) {
			// Runs off the UI thread; the result is used in onPostExecute.
			return LongerUtils.longer(id[0]);
		}

		@Override
		protected void onPostExecute(LongerUtils.CachedLonger longer) {
			deref_progress_bar();
			// The text is only replaced when the fetched post should_expand the shown one.
			if (longer.should_expand(chirp.text, author.id)) {
				tweet().setText(longer.text, TextView.BufferType.SPANNABLE);
				Linkify.addLinks(tweet(), null);
			}
		}
	}
}
