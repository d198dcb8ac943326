/*
 * Serializable draft of a post that can go to one or more accounts. Subclasses fill text, title
 * and target fields from the compose Intent. send(Account) posts through the REST client for that
 * account's type, wraps the result in a Chirp and may throw FailWhale. Shared fields hold geotag
 * coordinates, a chosen place and a Longer for Twitter text that is too long.
 */
package com.solledor.compose;

import android.content.Intent;

import com.solledor.app.App;
import com.solledor.buzz.Item;
import com.solledor.column.Chirp;
import com.solledor.column.Column;
import com.solledor.foursquare2.Checkin;
import com.solledor.foursquare2.Venue;
import com.solledor.graph.Update;
import com.solledor.net.AccountManager;
import com.solledor.net.AccountManager.Account;
import com.solledor.net.BuzzRestClient;
import com.solledor.net.FacebookRestClient;
import com.solledor.net.FailWhale;
import com.solledor.net.FoursquareRestClient;
import com.solledor.net.TrackingRestClient;
import com.solledor.net.TwitterRestClient;
import com.solledor.solledor.Longer;
import com.solledor.twitter.Status;
import com.solledor.widget.PlacesAdapter;

import java.io.Serializable;
import java.util.ArrayList;

abstract public class Composition implements Serializable {
	
	static final String[] PIC_LINKS = {"http://yfrog.com/xxxxxxx", "http://twitpic.com/xxxxxxx"};
	
	/**
	 * Picks the placeholder link for the "photo_service" preference: the second entry for
	 * "twitpic", the first otherwise.
	 */
	static String DUMMY_PICTURE_LINK(){
		return ComposeActivity.get_persistent_value("photo_service").equals("twitpic") ? PIC_LINKS[1] : PIC_LINKS[0];
	}
	
	ArrayList<Account> accounts;
	
	int additional_chars = 0;
	
	String text = "";
	String title;
	Longer longer;
	
	Float lat;
	Float lon;
	Float accuraccy;
	boolean geotag;
	
	PlacesAdapter.Place place;
	
	public long time = 0;
	ArrayList<String> pending_files = new ArrayList<String>();
	
	/**
	 * Column that a sent item belongs in; DirectMessage overrides it.
	 */
	int column_type() { return Column.HOME; }
	
	Integer notification_id;
	
	abstract Chirp send(Account a) throws FailWhale;
	
	static class Tweet extends Composition {
		private Tweet(String s) { text = s; }
		Tweet(Intent i) { this(i.getStringExtra("text")); }
		@Override Chirp send(final Account a) throws FailWhale {
			final Chirp c;
			// account types: 0 Twitter, 1 Facebook, 2 Buzz, 3 Foursquare
			switch (a.type) {
			case 0:
				final String t;
				// Twitter text comes from the Longer's truncated form if one is set; otherwise,
				// with additional_chars above 0, a 150-character text is cut to its first 140;
				// otherwise the text is sent as it is.
				if (longer != null)
					t = longer.truncated;
				else if (additional_chars > 0 && text.length() > 140)
					t = text.substring(0, 140);
				else
					t = text;
				 c = new Chirp(new TwitterRestClient(a)
					.geotag(lat, lon)
					.statuses_update(t)
					.POST());
				break;
			case 1:
				final Update u = new FacebookRestClient.Graph().post("me", text(a));
				c = u != null ? new Chirp(u) : null;
				break;
			case 2:
				final String s = new BuzzRestClient().create_activity(text(a));
				c = new Chirp(Item.one(s, "data"));
				break;
			case 3:
				// The Foursquare post checks in at the chosen place only when its data is a Venue;
				// otherwise vid is null.
				final String vid = 
					(place != null && place.data instanceof Venue)
						? ((Venue)place.data).id
						: null;
				c = new Chirp(new FoursquareRestClient.V2()
					.checkins_add(vid, text(a)));
				break;
			default:
				c = null;
				break;
			}
			return c;
		}
		protected String text(Account a) {
			// Only Twitter accounts get the truncated Longer text; other services receive the full
			// text.
			return a.type == 0 && longer != null ? longer.truncated : text;
		}
	}
	
	public static class FoursquareCheckin extends Composition {
		String vid;
		public FoursquareCheckin(Venue v) {
			vid = v.id;
			title = "Checking at " + v.name;
			text = null;
			final ArrayList<Account> fsq_ac = new ArrayList<Account>();
			fsq_ac.add(AccountManager.fsq);
			accounts = fsq_ac;
		}
		/**
		 * This Intent form keeps text as the empty default, while the Venue form sets it to null
		 * and targets just the Foursquare account.
		 */
		FoursquareCheckin(Intent i) {
			vid = i.getStringExtra("vid");
			title = "Shouting at " + i.getStringExtra("vname");
		}
		@Override Chirp send(final Account a) throws FailWhale {
			final Checkin ci = new FoursquareRestClient.V2().checkins_add(vid, text);
			// Broadcasts the venue id and the resulting Checkin before returning.
			final Intent i = new Intent(BROADCAST_CHECKED_IN);
			i.putExtra("vid", vid);
			i.putExtra("checkin", ci);
			App.context().sendBroadcast(i);
			return new Chirp(ci);
		}
		public static final String BROADCAST_CHECKED_IN = "com.solledor.app.BROADCAST_CHECKED_IN";
	}
	
	static class DirectMessage extends Composition {
		final long uid;
		final String screen_name;
		DirectMessage(Intent i) {
			uid = i.getLongExtra("uid", 0);
			screen_name = i.getStringExtra("screen_name");
			title = "Direct message to " + screen_name;
		}
		@Override int column_type() { return Column.DIRECT_MESSAGES; }
		@Override Chirp send(final Account a) throws FailWhale {
			final com.solledor.twitter.DirectMessage dm;
			// A uid of 0, the default when the extra is missing, sends by screen name instead.
			if (uid > 0)
				dm = new TwitterRestClient(a)
					.geotag(lat, lon)
					.direct_messages_new(uid, text);
			else
				dm = new TwitterRestClient(a)
					.geotag(lat, lon)
					.direct_messages_new(screen_name, text);
			return new Chirp(dm);
		}
	}
	
	static class TwitterReply extends Tweet {
		final long id;
		final String at, reply_all;
		TwitterReply(Intent i) {
			super(i);
			id = i.getLongExtra("id", 0);
			at = "@" + i.getStringExtra("screen_name") + " ";
			// The reply text starts as "@name ", or as the whole reply_all text when that extra is
			// present.
			text = at;
			if (i.hasExtra("reply_all")) {
				reply_all = i.getStringExtra("reply_all");
				text = reply_all;
			} else {
				reply_all = null;
			}
		}
		@Override Chirp send(final Account a) throws FailWhale {
			final Chirp c;
			switch (a.type) {
			case 0:
				// Threads the reply only if the text still starts with "@name": with at "@bob ",
				// "@bob hi" sends the id and "hi @bob" sends -1.
				final Status s = new TwitterRestClient(a)
					.geotag(lat, lon)
					.statuses_update(text(a))
					.in_reply_to_status_id(text(a).startsWith(at.trim()) ? id : -1)
					.POST();
				c = new Chirp(s);
				break;
			default:
				c = super.send(a);
				break;
			}
			return c;
		}
	}
	
	static class Retweet extends Tweet {
		final long id;
		final long retweeting_uid;
		final String retweeting;
		/**
		 * Cleared after the first Twitter send, so the tracking call is made once per Retweet even
		 * across several Twitter accounts.
		 */
		boolean do_tracking_call = true;
		Retweet(Intent i) {
			super(i);
			text = i.getStringExtra("text");
			id = i.getLongExtra("id", 0);
			retweeting_uid = i.getLongExtra("retweeting_uid", 0);
			retweeting = i.getStringExtra("retweeting");
			title = "Retweeting " + retweeting;
		}
		Composition become_old_style() {
			return new Tweet("RT @" + retweeting + " " + text);
		}
		@Override Chirp send(final Account a) throws FailWhale {
			final Chirp c;
			switch (a.type) {
			case 0:
				if (do_tracking_call) {
					new TrackingRestClient()
						.track_retweet(a, retweeting_uid, id);
					do_tracking_call = false;
				}
				final Status s = new TwitterRestClient(a).statuses_retweet(id);
				c = new Chirp(s);
				break;
			default:
				c = super.send(a);
				break;
			}
			return c;
		}
		@Override protected String text(Account a) {
			return a.type == 0
				? text
				: text.startsWith("RT @"+retweeting+" ") ? text : "RT @"+retweeting+" "+text;
		}
	}
	
}
