/*
 * Builds the Intents that open ComposeActivity and turns them back into Composition objects. Each
 * builder stores an int mode plus extras specific to that mode. resolve reads the mode, defaulting
 * to MODE_TWEET, and passes the whole Intent to the matching Composition constructor, which reads
 * the same extras, so the keys written here must match the keys those constructors read.
 */
package com.solledor.compose;

import android.content.Context;
import android.content.Intent;

import com.solledor.foursquare2.Venue;
import com.solledor.net.AccountManager.Account;
import com.solledor.twitter.Status;
import com.solledor.twitter.User;

public final class ComposeIntent {
	
	/**
	 * Stored under the "mode" extra; resolve switches on these values.
	 */
	static final int MODE_TWEET = 0;
	static final int MODE_RETWEET = 1;
	static final int MODE_REPLY = 2;
	static final int MODE_DM = 3;
	static final int MODE_CHECKIN = 4;
	
	public static int mode(Composition comp) {
		// Tests run from the most specific class down; TwitterReply and Retweet extend Tweet, so
		// they are tested before it.
		return (comp instanceof Composition.Retweet) ? MODE_RETWEET
			: (comp instanceof Composition.TwitterReply) ? MODE_REPLY
			: (comp instanceof Composition.Tweet) ? MODE_TWEET
			: (comp instanceof Composition.DirectMessage) ? MODE_DM
			: (comp instanceof Composition.FoursquareCheckin) ? MODE_CHECKIN
			: MODE_TWEET;
	}
	
	private static Intent intent(Context c, int mode, Account account) {
		final Intent i = new Intent(c, ComposeActivity.class);
		i.putExtra("mode", mode);
		// A null account leaves the "account" extra absent.
		if (account != null) i.putExtra("account", account);
		return i;
	}
	
	public static Intent tweet(Context c, String text) {
		final Intent i = intent(c, MODE_TWEET, null);
		i.putExtra("text", text);
		return i;
	}
	
	public static Intent retweet(Context c, Status status, Account account) {
		final Intent i = intent(c, MODE_RETWEET, account);
		// The retweeted user's name and id feed the Retweet title and its tracking call.
		i.putExtra("retweeting", status.user.screen_name);
		i.putExtra("retweeting_uid", status.user.id);
		i.putExtra("id", status.id);
		i.putExtra("text", status.text);
		i.putExtra("protected", status.user.protected_);
		return i;
	}

	public static Intent reply(Context c, String screen_name, Account account){
		final Intent i = intent(c, MODE_TWEET, account);
		i.putExtra("text", "@"+screen_name+" ");
		return i;
		
	}
	
	public static Intent reply(Context c, Status status, Account account) {
		final Intent i = intent(c, MODE_REPLY, account);
		i.putExtra("id", status.id);
		i.putExtra("screen_name", status.user.screen_name);
		return i;
	}

	public static Intent reply_all(Context c, long id, String screen_name, String reply_all, Account account) {
		final Intent i = intent(c, MODE_REPLY, account);
		i.putExtra("id", id);
		i.putExtra("screen_name", screen_name);
		i.putExtra("reply_all", reply_all);
		return i;
	}
	
	
	public static Intent direct_message(Context c, User user, Account account) {
		return direct_message(c, user.id, user.screen_name, account);
	}
	
	public static Intent direct_message(Context c, long uid, String screen_name, Account account) {
		final Intent i = intent(c, MODE_DM, account);
		i.putExtra("uid", uid);
		i.putExtra("screen_name", screen_name);
		return i;
	}
	
	public static Intent checkin(Context c, Venue v) {
		// Only the venue id and name are passed; the name goes into the checkin title.
		final Intent i = intent(c, MODE_CHECKIN, null);
		i.putExtra("vid", v.id);
		i.putExtra("vname", v.name);
		return i;
	}
	
	static Composition resolve(Intent i) {
		final int mode = i.getIntExtra("mode", MODE_TWEET);
		final Composition comp;
		switch (mode) {
		case MODE_TWEET: comp = new Composition.Tweet(i); break;
		case MODE_RETWEET: comp = new Composition.Retweet(i); break;
		case MODE_REPLY: comp = new Composition.TwitterReply(i); break;
		case MODE_DM: comp = new Composition.DirectMessage(i); break;
		case MODE_CHECKIN: comp = new Composition.FoursquareCheckin(i); break;
		// Unknown modes fall back to a plain tweet.
		default: comp = new Composition.Tweet(i); break;
		}
		return comp;
	}
}
