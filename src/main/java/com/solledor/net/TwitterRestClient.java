/*
 * Builds and sends Twitter REST calls for one account. Builder methods and endpoint methods put
 * entries into the shared params map, and call() moves them onto an Http request, clears the map,
 * signs the request when there is an account, and runs it. Pending parameters therefore belong to
 * whichever call runs next on the same client, so they must be set right before that call.
 * StatusUpdate writes into its client's map until POST(), while SearchApi keeps its own map and is
 * never signed. The static sign_in and echo_header build signed requests of their own.
 */
package com.solledor.net;

import com.solledor.twitter.DirectMessage;
import com.solledor.twitter.SavedSearch;
import com.solledor.twitter.Search;
import com.solledor.twitter.Status;
import com.solledor.twitter.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter's REST API for one account (the default one when none is given), each request signed
 * with the account's token and secret (OAuth 1.0a). The builders add parameters for the next call;
 * ids <= 0 are left out.
 */
public class TwitterRestClient {
	static final String API = "https://api.twitter.com/1/";
	/**
	 * A full URL, so call() uses it as is. The photo and deck.ly clients also send it as
	 * X-Auth-Service-Provider for OAuth Echo.
	 */
	static final String VERIFY_CREDENTIALS = API + "account/verify_credentials.json";
	static final String CONSUMER_KEY = "sdK4b9xQm2TtUwYh7aL3";
	static final String CONSUMER_SECRET = "c8Ij2cD8cC9hQ7iP2lD4dZ1wK3aY0iF3lB0wA9eR";

	final AccountManager.Account account;
	/**
	 * Setting the same name twice keeps the last value. LinkedHashMap keeps the order in which
	 * parameters were set.
	 */
	final LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();

	public TwitterRestClient() {
		this(null);
	}

	public TwitterRestClient(AccountManager.Account account) {
		// If AccountManager.twt is also null, call() sends its requests unsigned.
		this.account = account != null ? account : AccountManager.twt;
	}

	public TwitterRestClient max_id(long id) {
		// Only positive ids are added, so max_id(0) or max_id(-1) adds no bound and leaves any
		// earlier max_id in place.
		if (id > 0) params.put("max_id", String.valueOf(id));
		return this;
	}

	public TwitterRestClient since_id(long id) {
		if (id > 0) params.put("since_id", String.valueOf(id));
		return this;
	}

	/**
	 * Unlike the id builders, the value is put as given, with no check.
	 */
	public TwitterRestClient user_id(String id) {
		params.put("user_id", id);
		return this;
	}

	public TwitterRestClient param(String name, String value) {
		params.put(name, value);
		return this;
	}

	/** lat and long for the next post; null leaves them out. */
	public TwitterRestClient geotag(Float lat, Float lon) {
		// Both coordinates are needed: with only lat given, neither is added.
		if (lat != null && lon != null) {
			params.put("lat", String.valueOf(lat));
			params.put("long", String.valueOf(lon));
		}
		return this;
	}

	private String call(String method, String path) throws FailWhale {
		// A path without "http" is appended to API, e.g. "statuses/mentions.json" becomes API +
		// "statuses/mentions.json".
		Http req = new Http(method, path.startsWith("http") ? path : API + path).params(params);
		// Cleared before the request is signed or run, so the next call starts empty even when
		// this one throws.
		params.clear();
		// Signing has to come after the parameters are on the request, because OAuth puts them
		// into the signature base.
		if (account != null)
			OAuth.sign(req, CONSUMER_KEY, CONSUMER_SECRET, account.token, account.secret, null);
		return req.run();
	}

	public ArrayList<Status> statuses_home_timeline() throws FailWhale {
		return Status.list(call("GET", "statuses/home_timeline.json"));
	}

	public ArrayList<Status> statuses_mentions() throws FailWhale {
		return Status.list(call("GET", "statuses/mentions.json"));
	}

	public ArrayList<Status> statuses_retweets_of_me() throws FailWhale {
		return Status.list(call("GET", "statuses/retweets_of_me.json"));
	}

	public ArrayList<Status> statuses_user_timeline() throws FailWhale {
		return Status.list(call("GET", "statuses/user_timeline.json"));
	}

	public ArrayList<DirectMessage> direct_messages() throws FailWhale {
		return DirectMessage.list(call("GET", "direct_messages.json"));
	}

	public ArrayList<DirectMessage> direct_messages_sent() throws FailWhale {
		return DirectMessage.list(call("GET", "direct_messages/sent.json"));
	}

	public ArrayList<Status> favorites(String user_id) throws FailWhale {
		params.put("id", user_id);
		return Status.list(call("GET", "favorites.json"));
	}

	public ArrayList<Status> list_statuses(long owner, int list_id) throws FailWhale {
		// Both ids go into the path, e.g. owner 12 and list 3 give "12/lists/3/statuses.json".
		return Status.list(call("GET", owner + "/lists/" + list_id + "/statuses.json"));
	}

	public ArrayList<User> statuses_followers(long uid) throws FailWhale {
		params.put("user_id", String.valueOf(uid));
		return User.list(call("GET", "statuses/followers.json"));
	}

	public ArrayList<User> statuses_friends(long uid) throws FailWhale {
		params.put("user_id", String.valueOf(uid));
		return User.list(call("GET", "statuses/friends.json"));
	}

	/** One page: {"users": [...], "next_cursor_str": "0" on the last page}. */
	public String statuses_friends(long uid, String cursor) throws FailWhale {
		params.put("user_id", String.valueOf(uid));
		params.put("cursor", cursor);
		return call("GET", "statuses/friends.json");
	}

	public String users_show(long uid) throws FailWhale {
		params.put("user_id", String.valueOf(uid));
		return call("GET", "users/show.json");
	}

	public String users_show(String screen_name) throws FailWhale {
		params.put("screen_name", screen_name);
		return call("GET", "users/show.json");
	}

	public String friendships_create(long uid) throws FailWhale {
		params.put("user_id", String.valueOf(uid));
		return call("POST", "friendships/create.json");
	}

	public String friendships_destroy(long uid) throws FailWhale {
		params.put("user_id", String.valueOf(uid));
		return call("POST", "friendships/destroy.json");
	}

	public ArrayList<com.solledor.twitter.List> user_lists(String screen_name) throws FailWhale {
		// The screen name is URL-encoded because it becomes part of the path.
		return com.solledor.twitter.List.list(call("GET", Http.encode(screen_name) + "/lists.json"), "lists");
	}

	public ArrayList<com.solledor.twitter.List> user_lists_subscriptions(String screen_name) throws FailWhale {
		return com.solledor.twitter.List.list(call("GET", Http.encode(screen_name) + "/lists/subscriptions.json"), "lists");
	}

	public ArrayList<SavedSearch> saved_searches() throws FailWhale {
		return SavedSearch.list(call("GET", "saved_searches.json"));
	}

	public String favorites_create(long id) throws FailWhale {
		return call("POST", "favorites/create/" + id + ".json");
	}

	public String favorites_destroy(long id) throws FailWhale {
		return call("POST", "favorites/destroy/" + id + ".json");
	}

	public Status statuses_show(long id) throws FailWhale {
		return Status.one(call("GET", "statuses/show/" + id + ".json"));
	}

	public String direct_messages_destroy(long id) throws FailWhale {
		return call("POST", "direct_messages/destroy/" + id + ".json");
	}

	public String statuses_destroy(long id) throws FailWhale {
		return call("POST", "statuses/destroy/" + id + ".json");
	}

	public String blocks_create(long uid) throws FailWhale {
		params.put("user_id", String.valueOf(uid));
		return call("POST", "blocks/create.json");
	}

	public String report_spam(long uid) throws FailWhale {
		params.put("user_id", String.valueOf(uid));
		return call("POST", "report_spam.json");
	}

	public Status statuses_retweet(long id) throws FailWhale {
		return Status.one(call("POST", "statuses/retweet/" + id + ".json"));
	}

	public DirectMessage direct_messages_new(long uid, String text) throws FailWhale {
		params.put("user_id", String.valueOf(uid));
		params.put("text", text);
		return DirectMessage.one(call("POST", "direct_messages/new.json"));
	}

	public DirectMessage direct_messages_new(String screen_name, String text) throws FailWhale {
		params.put("screen_name", screen_name);
		params.put("text", text);
		return DirectMessage.one(call("POST", "direct_messages/new.json"));
	}

	/** A new status: statuses_update(text).in_reply_to_status_id(id).POST(). */
	public StatusUpdate statuses_update(String text) {
		// The status is only stored here. Any other call on this client before POST() would send
		// it and clear it.
		params.put("status", text);
		return new StatusUpdate(this);
	}

	public static class StatusUpdate {
		final TwitterRestClient client;

		StatusUpdate(TwitterRestClient client) {
			this.client = client;
		}

		/** -1 (or any id <= 0) is no reply. */
		public StatusUpdate in_reply_to_status_id(long id) {
			// Writes into the client's own map, so the parameter goes out with POST().
			if (id > 0) client.params.put("in_reply_to_status_id", String.valueOf(id));
			return this;
		}

		public Status POST() throws FailWhale {
			return Status.one(client.call("POST", "statuses/update.json"));
		}
	}

	public static SearchApi search_factory() {
		return new SearchApi();
	}

	/** Twitter search, without an account. */
	public static class SearchApi {
		/**
		 * Never cleared, so a reused SearchApi keeps the since_id and max_id set earlier.
		 */
		final LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();

		public SearchApi since_id(long id) {
			if (id > 0) params.put("since_id", String.valueOf(id));
			return this;
		}

		public SearchApi max_id(long id) {
			if (id > 0) params.put("max_id", String.valueOf(id));
			return this;
		}

		public ArrayList<Search> search(String q) throws FailWhale {
			// q is put on the Http request and not into the map, so it does not stay for the next
			// search.
			return Search.list(new Http("GET", "http://search.twitter.com/search.json").params(params).param("q", q).run(), "results");
		}
	}

	/** Twitter's error text in a failed answer ({"error": ...} or {"errors": [{"message": ...}]}), or null. */
	public static String get_error_msg(FailWhale whale) {
		try {
			// Any failure returns null: a body that is not JSON, a missing "errors" array, or an
			// empty one. For example, {"errors":[{"message":"x"}]} gives "x".
			JSONObject json = new JSONObject(whale.body);
			if (json.has("error")) return json.getString("error");
			return json.getJSONArray("errors").getJSONObject(0).getString("message");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Signs in by xAuth with the user name and password and keeps the account (token, secret, uid,
	 * screen name, avatar) in AccountManager, which returns it. A refused password is a FailWhale
	 * with fail 401.
	 */
	public static AccountManager.Account sign_in(String username, String password) throws FailWhale {
		Http req = new Http("POST", "https://api.twitter.com/oauth/access_token")
				.param("x_auth_username", username).param("x_auth_password", password).param("x_auth_mode", "client_auth");
		// Signed with no token, so the HMAC key is the encoded consumer secret followed by "&".
		OAuth.sign(req, CONSUMER_KEY, CONSUMER_SECRET, null, null, null);
		LinkedHashMap<String,String> answer = new LinkedHashMap<String,String>();
		// The answer is form-encoded, "name=value&name=value". Only values are URL-decoded as
		// UTF-8, not names.
		for (String pair : req.run().split("&")) {
			int i = pair.indexOf('=');
			// i > 0 skips pairs that have no '=' or an empty name.
			if (i > 0) answer.put(pair.substring(0, i), java.net.URLDecoder.decode(pair.substring(i + 1), java.nio.charset.StandardCharsets.UTF_8));
		}
		// Keys absent from the answer give null here.
		AccountManager.Account a = new AccountManager.Account(0, answer.get("user_id"), answer.get("screen_name"), null,
				answer.get("oauth_token"), answer.get("oauth_token_secret"));
		try {
			// Runs verify_credentials signed with the new token. A body that is not JSON becomes a
			// FailWhale, so the account is not added.
			JSONObject me = new JSONObject(new TwitterRestClient(a).call("GET", VERIFY_CREDENTIALS));
			// optString gives "" and optBoolean gives false when the field is missing.
			a.avatar = me.optString("profile_image_url");
			a.protected_ = me.optBoolean("protected");
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
		return AccountManager.add(a);
	}

	/**
	 * The OAuth Echo header for photo services: the account's signed request for
	 * VERIFY_CREDENTIALS, sent as X-Verify-Credentials-Authorization with X-Auth-Service-Provider.
	 */
	static String echo_header(AccountManager.Account account) {
		// The request is only signed, never run. Its Authorization header is what the photo
		// service checks with Twitter.
		Http req = new Http("GET", VERIFY_CREDENTIALS);
		OAuth.sign(req, CONSUMER_KEY, CONSUMER_SECRET, account.token, account.secret, null);
		return req.headers.get("Authorization");
	}
}
