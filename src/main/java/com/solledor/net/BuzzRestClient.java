package com.solledor.net;

import android.net.Uri;

import com.solledor.buzz.Actor;
import com.solledor.buzz.Item;
import com.solledor.buzz.Like;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Buzz's API for AccountManager.buzz, each request signed with the account's token and
 * secret (OAuth 1.0a). Answers sit under "data": lists of activities in data.items, of people in
 * data.entry.
 */
public class BuzzRestClient {
	static final String API = "https://www.googleapis.com/buzz/v1/";
	/** Google's consumer key and secret for installed applications. */
	static final String CONSUMER_KEY = "anonymous";
	static final String CONSUMER_SECRET = "anonymous";

	/** Decodes the last part of a Buzz id (after the last ':', base 36) to a number. */
	public static final com.solledor.util.BaseEncoder BaseEncoder = new com.solledor.util.BaseEncoder("0123456789abcdefghijklmnopqrstuvwxyz");

	/**
	 * Read once, when the client is made. sign_in sets it on its own client before the account is
	 * kept.
	 */
	AccountManager.Account account = AccountManager.buzz;

	public BuzzRestClient() {
	}

	/** params are name, value pairs; a JSON body is sent as it is. */
	String call(String method, String path, JSONObject body, Object... params) throws FailWhale {
		// alt=json asks for JSON answers, which data, items and people parse.
		Http req = new Http(method, API + path).param("alt", "json");
		// params must come in name, value pairs. A null value is left out by Http.param.
		for (int i = 0; i < params.length; i += 2)
			req.param((String) params[i], params[i + 1]);
		if (body != null)
			req.body(body.toString().getBytes(), "application/json");
		// Signing comes last, after every parameter and the body are set, because parameters that
		// travel in the query enter the signature. A JSON body puts the parameters in the query.
		OAuth.sign(req, CONSUMER_KEY, CONSUMER_SECRET, account != null ? account.token : null, account != null ? account.secret : null, null);
		return req.run();
	}

	/** data.<key> of an answer: the items or the people in it. */
	static JSONArray data(String s, String key) throws FailWhale {
		try {
			// A missing key gives null rather than an error.
			return new JSONObject(s).getJSONObject("data").optJSONArray(key);
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	static ArrayList<Item> items(String s) throws FailWhale {
		try {
			return Item.list(data(s, "items"));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	static ArrayList<Actor> people(String s) throws FailWhale {
		try {
			return Actor.list(data(s, "entry"));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	static String esc(String id) {
		return Http.encode(id);
	}

	public ArrayList<Item> me_consumption_feed(int max) throws FailWhale {
		return items(call("GET", "activities/@me/@consumption", null, "max-results", max));
	}

	/** The newest comments of others on one's own posts, newest first. */
	public ArrayList<Item> get_latest_comments(int max) throws FailWhale {
		ArrayList<Item> comments = new ArrayList<Item>();
		// This makes one extra request for each post that has comments.
		for (Item post : items(call("GET", "activities/@me/@self", null)))
			if (post.comment_count > 0)
				for (Item c : comments(post.actor.id, post.id))
					if (!c.actor.id.equals(account.uid))
						comments.add(c);
		Collections.sort(comments, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				// b is compared to a, so the newest comes first.
				return b.published.compareTo(a.published);
			}
		});
		// max must not be negative. A max above the count returns all of them. The copy detaches
		// the result from the sorted list.
		return new ArrayList<Item>(comments.subList(0, Math.min(max, comments.size())));
	}

	/**
	 * The newest likes of others on one's own posts, newest first. Buzz tells who liked a post but
	 * not when: a like takes the post's last update time, and an id made of the post's and the
	 * person's.
	 */
	public ArrayList<Like> get_latest_likes(int max) throws FailWhale {
		ArrayList<Like> likes = new ArrayList<Like>();
		for (Item post : items(call("GET", "activities/@me/@self", null)))
			if (post.likes_count > 0)
				for (Actor a : likelist(post.id))
					if (!a.id.equals(account.uid)) {
						Like like = new Like();
						like.actor = a;
						like.activity_id = post.id;
						like.time = post.updated;
						// The id is the decoded suffix times 31 plus the person's id hash. For
						// example, a post id ending ":10" decodes to 36, giving 36*31 + hash. The
						// same person on the same post always gets the same id.
						like.id = BaseEncoder.decode(post.id.substring(post.id.lastIndexOf(':') + 1)) * 31 + a.id.hashCode();
						likes.add(like);
					}
		Collections.sort(likes, new Comparator<Like>() {
			public int compare(Like a, Like b) {
				return b.time.compareTo(a.time);
			}
		});
		return new ArrayList<Like>(likes.subList(0, Math.min(max, likes.size())));
	}

	public Item read_activity(String user, String id) throws FailWhale {
		// Only id is escaped; user goes into the path as given.
		return Item.one(call("GET", "activities/" + user + "/@self/" + esc(id), null), "data");
	}

	public ArrayList<Actor> likelist(String id) throws FailWhale {
		return people(call("GET", "activities/@me/@self/" + esc(id) + "/@liked", null));
	}

	public ArrayList<Item> comments(String user, String id) throws FailWhale {
		return items(call("GET", "activities/" + user + "/@self/" + esc(id) + "/@comments", null));
	}

	public String like(String id) throws FailWhale {
		return call("PUT", "activities/@me/@liked/" + esc(id), null);
	}

	public String unlike(String id) throws FailWhale {
		return call("DELETE", "activities/@me/@liked/" + esc(id), null);
	}

	public Item add_comment(String actor, String item, String text) throws FailWhale {
		try {
			JSONObject body = new JSONObject().put("data", new JSONObject().put("content", text));
			return Item.one(call("POST", "activities/" + actor + "/@self/" + esc(item) + "/@comments", body), "data");
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/** The signed-in user, from the account. */
	public static Actor me() {
		Actor me = new Actor();
		me.id = AccountManager.buzz.uid;
		// name and displayName both take the screen name.
		me.name = me.displayName = AccountManager.buzz.screen_name;
		me.thumbnailUrl = AccountManager.buzz.avatar;
		return me;
	}

	public Actor user(String uid) throws FailWhale {
		return Actor.one(user_str(uid), "data");
	}

	public ArrayList<Item> personal_feed(String uid) throws FailWhale {
		return items(call("GET", "activities/" + uid + "/@public", null));
	}

	/** null when it cannot be told. */
	public Boolean is_following(String uid) {
		try {
			// Returns true or false when the list loads, and null when the call fails.
			for (Actor a : me_groups_following())
				if (a.id.equals(uid))
					return true;
			return false;
		} catch (FailWhale e) {
			return null;
		}
	}

	public void start_following(String uid) throws FailWhale {
		call("PUT", "people/@me/@groups/@following/" + uid, null);
	}

	public void stop_following(String uid) throws FailWhale {
		call("DELETE", "people/@me/@groups/@following/" + uid, null);
	}

	public ArrayList<Actor> me_groups_following() throws FailWhale {
		return people(call("GET", "people/@me/@groups/@following", null));
	}

	/** {"data": person} */
	public String user_str(String uid) throws FailWhale {
		return call("GET", "people/" + uid + "/@self", null);
	}

	/** Posts a note; {"data": the new activity}. */
	public String create_activity(String text) throws FailWhale {
		try {
			JSONObject object = new JSONObject().put("type", "note").put("content", text);
			return call("POST", "activities/@me/@self", new JSONObject().put("data", new JSONObject().put("object", object)));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * Signs in without Google's OAuth pages: the service grants a token for the
	 * user named. Reads the signed-in user and keeps the account.
	 */
	public static AccountManager.Account sign_in(String username) throws FailWhale {
		Http req = new Http("POST", "https://www.google.com/accounts/OAuthGetAccessToken").param("username", username);
		OAuth.sign(req, CONSUMER_KEY, CONSUMER_SECRET, null, null, null);
		// The token answer is form-encoded. Prefixing "?" lets Uri read it as a query.
		Uri answer = Uri.parse("?" + req.run());
		AccountManager.Account a = new AccountManager.Account(2, null, null, null,
				answer.getQueryParameter("oauth_token"), answer.getQueryParameter("oauth_token_secret"));
		BuzzRestClient client = new BuzzRestClient();
		// The new token must be in place before user("@me"), so that call is signed as the new
		// user before the account is kept.
		client.account = a;
		Actor me = client.user("@me");
		a.uid = me.id;
		a.screen_name = me.displayName;
		a.avatar = me.thumbnailUrl;
		return AccountManager.add(a);
	}
}
