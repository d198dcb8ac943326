package com.solledor.net;

import android.net.Uri;

import com.solledor.facebook.Error;
import com.solledor.facebook.Notification;
import com.solledor.facebook.Profile;
import com.solledor.graph.Comment;
import com.solledor.graph.Update;
import com.solledor.graph.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook's old REST API (notifications, profiles, friends, stream.publish) and, in Graph, its
 * Graph API, each call carrying the access token of AccountManager.fb. An error answer becomes a
 * FailWhale whose fail is Facebook's error code (16: the token has expired).
 */
public class FacebookRestClient {
	static final String REST = "https://api.facebook.com/method/";
	static final String GRAPH = "https://graph.facebook.com/";
	static final String APP_ID = "148512791836077";
	/** The permissions the app asks for besides reading and posting; 1 when granted. */
	static final String[] PERMISSIONS = { "user_checkins", "friends_checkins", "user_photos", "friends_photos" };

	public FacebookRestClient() {
	}

	/** Sends the request with the token; an answer carrying an error code throws it. */
	static String call(Http req) throws FailWhale {
		// With no Facebook account the token is null and Http.param leaves it out.
		req.param("access_token", AccountManager.fb != null ? AccountManager.fb.token : null);
		String s;
		try {
			s = req.run();
		} catch (FailWhale e) {
			// Facebook's own error code in the error body replaces the HTTP status in fail. fail
			// keeps the status when the body has no code.
			int code = e.body != null ? error_code(e.body) : 0;
			if (code != 0)
				e.fail = code;
			throw e;
		}
		// the REST API answers its errors with status 200
		int code = error_code(s);
		// The service's error code becomes fail, and the whole answer becomes body.
		if (code != 0)
			throw new FailWhale(code, s);
		return s;
	}

	/** The code of a REST error {"error_code": ..} or a Graph error {"error": {"code": ..}}; 0 for none. */
	static int error_code(String s) {
		try {
			JSONObject j = new JSONObject(s);
			JSONObject graph = j.optJSONObject("error");
			// A Graph error has an "error" object, and anything else is read as a REST error. An
			// answer that is not a JSON object, such as the array from friends.get, throws here
			// and counts as no error.
			return graph != null ? graph.optInt("code") : Error.one(j).error_code;
		} catch (Exception e) {
			return 0;
		}
	}

	String rest(String http_method, String method, Object... params) throws FailWhale {
		Http req = new Http(http_method, REST + method).param("format", "json");
		for (int i = 0; i < params.length; i += 2)
			req.param((String) params[i], params[i + 1]);
		return call(req);
	}

	/** The notifications since a time (seconds), each with its sender's profile. */
	public ArrayList<Notification> get_notifications(String since_secs) throws FailWhale {
		try {
			JSONArray list = new JSONObject(rest("GET", "notifications.getList", "start_time", since_secs)).getJSONArray("notifications");
			ArrayList<Long> senders = new ArrayList<Long>();
			for (int i = 0; i < list.length(); i++)
				senders.add(list.getJSONObject(i).optLong("sender_id"));
			// One FQL query fetches all senders. A sender who appears twice is simply listed
			// twice.
			JSONArray profiles = new JSONArray(get_friends(senders));
			// A notification whose sender has no matching profile is left without a "profile".
			for (int i = 0; i < list.length(); i++)
				for (int j = 0; j < profiles.length(); j++)
					if (profiles.getJSONObject(j).optLong("id") == senders.get(i))
						list.getJSONObject(i).put("profile", profiles.getJSONObject(j));
			return Notification.list(list);
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public HashMap<String,Integer> get_permissions() throws FailWhale {
		HashMap<String,Integer> permissions = new HashMap<String,Integer>();
		try {
			JSONArray data = new JSONObject(call(new Http("GET", GRAPH + "me/permissions"))).getJSONArray("data");
			// An empty list counts as nothing granted.
			JSONObject granted = data.length() > 0 ? data.getJSONObject(0) : new JSONObject();
			for (String p : PERMISSIONS)
				permissions.put(p, granted.optInt(p));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
		return permissions;
	}

	public Profile get_profile(long uid) throws FailWhale {
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(uid);
		ArrayList<Profile> found = Profile.list(get_friends(ids));
		if (found.isEmpty())
			throw new FailWhale(404, "no profile " + uid);
		return found.get(0);
	}

	/** false when it cannot be told. */
	public boolean are_friends(long uid1, long uid2) {
		try {
			// Any failure also gives false, so false does not prove the two are not friends.
			return new JSONArray(rest("GET", "friends.areFriends", "uids1", uid1, "uids2", uid2)).getJSONObject(0).optBoolean("are_friends");
		} catch (Exception e) {
			return false;
		}
	}

	/** Posts a message on the wall of target. */
	public void stream_publish(String msg, long target) throws FailWhale {
		rest("POST", "stream.publish", "message", msg, "target_id", target);
	}

	public ArrayList<Long> friends_get() throws FailWhale {
		try {
			JSONArray a = new JSONArray(rest("GET", "friends.get"));
			ArrayList<Long> ids = new ArrayList<Long>();
			for (int i = 0; i < a.length(); i++)
				ids.add(a.getLong(i));
			return ids;
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/** The profiles (id, name, pic_square, pic_big) of these users, as a JSON array. */
	public String get_friends(List<Long> ids) throws FailWhale {
		// An empty list returns without a request.
		if (ids.isEmpty())
			return "[]";
		// The list's text drops its brackets, e.g. [12, 34] gives "12, 34" for the IN clause.
		String in = ids.toString();
		return rest("GET", "fql.query", "query",
				"SELECT id, name, pic_square, pic_big FROM profile WHERE id IN (" + in.substring(1, in.length() - 1) + ")");
	}

	/**
	 * Signs in without Facebook's login pages: the service grants a token for the user named.
	 * Reads the signed-in user and keeps the account.
	 */
	public static AccountManager.Account sign_in(String username) throws FailWhale {
		String answer = new Http("GET", GRAPH + "oauth/access_token").param("client_id", APP_ID).param("username", username).run();
		// The answer is form-encoded, read like a query. The token is null when it lacks
		// access_token.
		String token = Uri.parse("?" + answer).getQueryParameter("access_token");
		try {
			JSONObject me = new JSONObject(new Http("GET", GRAPH + "me").param("fields", "id,name,picture").param("access_token", token).run());
			return AccountManager.add(new AccountManager.Account(1, me.getString("id"), me.optString("name"), me.optString("picture"), token, null));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/** Facebook's Graph API. */
	public static class Graph {
		/**
		 * Parameters are kept in insertion order and stay set until the next call sends them.
		 */
		final LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();

		public Graph() {
		}

		public Graph param(String name, long value) {
			params.put(name, String.valueOf(value));
			return this;
		}

		String call(String method, String path) throws FailWhale {
			Http req = new Http(method, GRAPH + path).params(params);
			// Cleared after each request so they do not leak into the next. post sends "message"
			// with its POST, and the GET in update goes without it.
			params.clear();
			return FacebookRestClient.call(req);
		}

		public ArrayList<Update> me_home() throws FailWhale {
			return Update.list(call("GET", "me/home"), "data");
		}

		public ArrayList<Update> feed(String id) throws FailWhale {
			return Update.list(call("GET", id + "/feed"), "data");
		}

		public Update update(String id) throws FailWhale {
			return Update.one(call("GET", id));
		}

		public ArrayList<User> likes(String id) throws FailWhale {
			return User.list(call("GET", id + "/likes"), "data");
		}

		public ArrayList<Comment> comments(String id) throws FailWhale {
			return Comment.list(call("GET", id + "/comments"), "data");
		}

		/** Posts on target's wall ("me" for one's own) and returns the new post. */
		public Update post(String target, String msg) throws FailWhale {
			params.put("message", msg);
			try {
				// The POST answers only the new id, so the post is fetched again to return it
				// whole.
				return update(new JSONObject(call("POST", target + "/feed")).getString("id"));
			} catch (JSONException e) {
				throw new FailWhale(e);
			}
		}

		public String like(String id) throws FailWhale {
			return call("POST", id + "/likes");
		}

		public String unlike(String id) throws FailWhale {
			return call("DELETE", id + "/likes");
		}

		/** The new comment's id, null when none came back. */
		public String add_comment(String id, String msg) throws FailWhale {
			params.put("message", msg);
			try {
				// A non-JSON answer also gives null.
				return new JSONObject(call("POST", id + "/comments")).optString("id", null);
			} catch (JSONException e) {
				return null;
			}
		}

		public static Profile convert(User user) {
			Profile p = new Profile();
			p.id = user.id;
			p.name = user.name;
			// The picture URL is built from the id with no request.
			p.pic_square = "http://graph.facebook.com/" + user.id + "/picture";
			p.pic_big = p.pic_square + "?type=large";
			return p;
		}
	}
}
