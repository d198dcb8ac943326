/*
 * Signs in to Foursquare and wraps its API v2. sign_in trades a username and password for an OAuth
 * token, reads the user through a V2 carrying that token, and keeps the account through
 * AccountManager.add. Each V2 method sends one request with the token as oauth_token. It then
 * unwraps "response", and usually one key inside it, turning parse failures into FailWhale.
 * cached_myself rebuilds the user from the kept account without a request.
 */
package com.solledor.net;

import com.solledor.foursquare2.Badge;
import com.solledor.foursquare2.Checkin;
import com.solledor.foursquare2.Tip;
import com.solledor.foursquare2.User;
import com.solledor.foursquare2.UserExp;
import com.solledor.foursquare2.Venue;
import com.solledor.foursquare2.VenueGroup;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Foursquare: the sign-in, and in V2 its API v2 for AccountManager.fsq. */
public class FoursquareRestClient {
	static final String CLIENT_ID = "QW3XKJ0FZ5TNB2ELYH1RCMVA4P";
	static final String CLIENT_SECRET = "U8GDSO6IZW9KJ2F4NXLQ0TBHRM";

	/** Trades the e-mail (or phone) and password for an OAuth token, reads the user and keeps the account. */
	public static AccountManager.Account sign_in(String username, String password) throws FailWhale {
		// Http.run throws FailWhale on any status of 300 or more, so a refused password never
		// reaches the JSON parse below.
		String answer = new Http("POST", "https://foursquare.com/oauth2/access_token").param("grant_type", "password")
				.param("client_id", CLIENT_ID).param("client_secret", CLIENT_SECRET)
				.param("username", username).param("password", password).run();
		try {
			V2 v2 = new V2();
			// The token must be set before users_self_json runs, because the field initializer
			// read AccountManager.fsq, which is null or another account before this sign-in.
			v2.token = new JSONObject(answer).getString("access_token");
			User me = new User(v2.users_self_json());
			// trim drops the joining space when lastName is empty, so "Ann" and "" give "Ann".
			return AccountManager.add(new AccountManager.Account(3, me.id, (me.firstName + " " + me.lastName).trim(), me.photo, v2.token, null));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/** Foursquare's API v2: the token goes as oauth_token, answers sit under "response". */
	public static class V2 {
		static final String API = "https://api.foursquare.com/v2/";

		/**
		 * The token is read once, at construction. A V2 made before any sign-in holds null, and
		 * Http.param then leaves oauth_token out.
		 */
		String token = AccountManager.fsq != null ? AccountManager.fsq.token : null;

		public V2() {
		}

		/** The answer's "response"; params are name, value pairs. */
		JSONObject response(String method, String path, Object... params) throws FailWhale {
			Http req = new Http(method, API + path).param("oauth_token", token);
			// params must come in name, value pairs; an odd count reads past the array's end.
			for (int i = 0; i < params.length; i += 2)
				req.param((String) params[i], params[i + 1]);
			try {
				// An answer without "response" throws JSONException here and leaves as a
				// FailWhale.
				return new JSONObject(req.run()).getJSONObject("response");
			} catch (JSONException e) {
				throw new FailWhale(e);
			}
		}

		/** response.<key> of the answer. */
		JSONObject call(String method, String path, String key, Object... params) throws FailWhale {
			try {
				return response(method, path, params).getJSONObject(key);
			} catch (JSONException e) {
				throw new FailWhale(e);
			}
		}

		public ArrayList<Checkin> checkins_recent(long after_secs) throws FailWhale {
			try {
				return Checkin.list(response("GET", "checkins/recent", "afterTimestamp", after_secs).getJSONArray("recent"));
			} catch (JSONException e) {
				throw new FailWhale(e);
			}
		}

		/** A check-in at the venue (none: a shout only) with the shout, if any. */
		public Checkin checkins_add(String venue_id, String shout) throws FailWhale {
			// A null venue_id or shout is dropped by Http.param, which gives the shout-only
			// check-in.
			return new Checkin(call("POST", "checkins/add", "checkin", "venueId", venue_id, "shout", shout, "broadcast", "public"));
		}

		public Tip tips_add(String venue_id, String text) throws FailWhale {
			return new Tip(call("POST", "tips/add", "tip", "venueId", venue_id, "text", text));
		}

		public UserExp user_exp(String id) throws FailWhale {
			return new UserExp(call("GET", "users/" + id, "user"));
		}

		/** The user's badges; the answer keys them by id. */
		public ArrayList<Badge> user_badges(String id) throws FailWhale {
			JSONObject badges = call("GET", "users/" + id + "/badges", "badges");
			ArrayList<Badge> list = new ArrayList<Badge>();
			for (Iterator<String> i = badges.keys(); i.hasNext(); )
				list.add(new Badge(badges.optJSONObject(i.next())));
			return list;
		}

		public void user_request(String id) throws FailWhale {
			call("POST", "friends/" + id + "/request", "user");
		}

		/** {count, items[]} */
		public JSONObject users_friends(int limit, int offset) throws FailWhale {
			return call("GET", "users/self/friends", "friends", "limit", limit, "offset", offset);
		}

		public JSONObject users_self_json() throws FailWhale {
			return call("GET", "users/self", "user");
		}

		public Venue venue(String id) throws FailWhale {
			return new Venue(call("GET", "venues/" + id, "venue"));
		}

		/** The venues near lat,lon, in groups. */
		public ArrayList<VenueGroup> venues_search(double lat, double lon) throws FailWhale {
			// ll joins the coordinates with a comma, e.g. 40.7 and -74.0 give "40.7,-74.0".
			Http req = new Http("GET", API + "venues/search").param("oauth_token", token).param("ll", lat + "," + lon);
			try {
				return VenueGroup.list(new JSONObject(req.run()).getJSONObject("response").getJSONArray("groups"));
			} catch (JSONException e) {
				throw new FailWhale(e);
			}
		}

		/** The signed-in user, from the account. */
		public static User cached_myself() {
			AccountManager.Account a = AccountManager.fsq;
			User me = new User();
			me.id = a.uid;
			// This needs AccountManager.fsq to be set. The name splits at the first space: "Ann
			// Lee Smith" gives first name "Ann" and last name "Lee Smith"; with no space, the
			// whole name is the first name and the last name is empty.
			int space = a.screen_name.indexOf(' ');
			me.firstName = space < 0 ? a.screen_name : a.screen_name.substring(0, space);
			me.lastName = space < 0 ? "" : a.screen_name.substring(space + 1);
			me.photo = a.avatar;
			return me;
		}
	}
}
