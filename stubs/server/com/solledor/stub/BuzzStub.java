/*
 * Answers the Buzz calls from users, follows and activities that seed loads once into memory, so
 * posts, comments, likes and follows made through handle are kept only in this object's maps and
 * lists.
 */
package com.solledor.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Google Buzz: its API v1 (www.googleapis.com/buzz/v1/: the consumption feed, a
 * user's own and public feed, one activity, its likers and comments, like/unlike, comment, post,
 * people, following, follow/unfollow) and a token granted for the user named at Google's
 * OAuthGetAccessToken. Users, who follows whom and the activities come from the "buzz" section of
 * seed.json; answers sit under "data" as Buzz's JSON.
 */
public class BuzzStub extends Service {

	public static class User {
		public String id, username, name;
		public final Set<User> following = new LinkedHashSet<User>();
	}

	public static class Activity {
		public String id, content;
		public User actor;
		public long time, updated;
		public final Set<User> liked = new LinkedHashSet<User>();
		public final List<Activity> comments = new ArrayList<Activity>();
		/** As seeded: a photo (its picture's name) or an article (its content and href). */
		public final List<JSONObject> attachments = new ArrayList<JSONObject>();
	}

	public final Map<String,User> users = new LinkedHashMap<String,User>();
	public final Map<String,User> tokens = new HashMap<String,User>();
	/** Oldest first. */
	public final List<Activity> activities = new ArrayList<Activity>();
	long next_id = 40000;

	public BuzzStub() {
		super("buzz", "www.googleapis.com", "www.google.com");
	}

	@Override
	protected void seed(JSONObject s) throws Exception {
		long now = System.currentTimeMillis();
		JSONArray a = s.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			User u = new User();
			u.id = a.getJSONObject(i).getString("id");
			u.username = a.getJSONObject(i).getString("username");
			u.name = a.getJSONObject(i).getString("name");
			users.put(u.id, u);
		}
		for (int i = 0; i < a.length(); i++) {
			JSONArray f = a.getJSONObject(i).optJSONArray("following");
			for (int j = 0; f != null && j < f.length(); j++)
				users.get(a.getJSONObject(i).getString("id")).following.add(users.get(f.getString(j)));
		}
		a = s.getJSONArray("activities");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Activity act = activity("buzz", users.get(o.getString("actor")), o.getString("content"), now - o.getLong("minutes_ago") * 60000);
			activities.add(act);
			JSONArray l = o.optJSONArray("liked");
			for (int j = 0; l != null && j < l.length(); j++) act.liked.add(users.get(l.getString(j)));
			l = o.optJSONArray("attachments");
			for (int j = 0; l != null && j < l.length(); j++) act.attachments.add(l.getJSONObject(j));
			JSONArray c = o.optJSONArray("comments");
			for (int j = 0; c != null && j < c.length(); j++) {
				JSONObject co = c.getJSONObject(j);
				act.comments.add(activity("buzz-comment", users.get(co.getString("actor")), co.getString("content"), now - co.getLong("minutes_ago") * 60000));
				act.updated = now - co.getLong("minutes_ago") * 60000;
			}
		}
	}

	Activity activity(String kind, User actor, String content, long time) {
		Activity a = new Activity();
		a.id = "tag:google.com,2010:" + kind + ":z" + Long.toString(next_id++, 36);
		a.actor = actor;
		a.content = content;
		a.time = a.updated = time;
		return a;
	}

	Activity find(String id) {
		for (Activity a : activities)
			if (a.id.equals(id)) return a;
		return null;
	}

	static String date(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	static JSONObject person(User u) throws Exception {
		return new JSONObject().put("id", u.id).put("displayName", u.name)
				.put("profileUrl", "http://www.google.com/profiles/" + u.id).put("thumbnailUrl", StubServer.image("buzz-" + u.id));
	}

	static JSONObject json(Activity a, boolean comment) throws Exception {
		JSONObject actor = new JSONObject().put("id", a.actor.id).put("name", a.actor.name)
				.put("profileUrl", "http://www.google.com/profiles/" + a.actor.id).put("thumbnailUrl", StubServer.image("buzz-" + a.actor.id));
		JSONObject o = new JSONObject().put("kind", comment ? "buzz#comment" : "buzz#activity").put("id", a.id).put("actor", actor)
				.put("published", date(a.time)).put("updated", date(a.updated));
		if (comment) return o.put("content", a.content);
		JSONArray attachments = new JSONArray();
		for (JSONObject s : a.attachments) attachments.put(attachment(s));
		return o.put("title", a.content).put("object", new JSONObject().put("type", "note").put("content", a.content)
				.putOpt("attachments", attachments.length() > 0 ? attachments : null))
				.put("likes_count", a.liked.size()).put("comment_count", a.comments.size());
	}

	/** A seeded attachment in Buzz's shape: a photo's preview and picture on this server, or an article's link. */
	static JSONObject attachment(JSONObject s) throws Exception {
		JSONObject links = new JSONObject();
		if (s.getString("type").equals("photo"))
			links.put("preview", link(StubServer.image("buzz-" + s.getString("photo") + "-preview"), "image/png"))
					.put("enclosure", link(StubServer.image("buzz-" + s.getString("photo")), "image/png"));
		else
			links.put("alternate", link(s.getString("href"), "text/html"));
		return new JSONObject().put("type", s.getString("type")).putOpt("content", s.opt("content")).put("links", links);
	}

	static JSONArray link(String href, String type) throws Exception {
		return new JSONArray().put(new JSONObject().put("href", href).put("type", type));
	}

	/** The activities that match, newest first, at most max-results. */
	Response items(Request r, Predicate<Activity> match) throws Exception {
		JSONArray items = new JSONArray();
		for (int i = activities.size() - 1; i >= 0 && items.length() < r.param("max-results", 20); i--)
			if (match.test(activities.get(i))) items.put(json(activities.get(i), false));
		return data(new JSONObject().put("items", items));
	}

	static Response data(Object o) throws Exception {
		return Response.json(new JSONObject().put("data", o));
	}

	static Response people(Iterable<User> people) throws Exception {
		JSONArray entry = new JSONArray();
		for (User u : people) entry.put(person(u));
		return data(new JSONObject().put("entry", entry).put("totalResults", entry.length()));
	}

	static Response error(int code, String message) throws Exception {
		return Response.json(code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
	}

	@Override
	protected Response handle(Request r) throws Exception {
		// Any seeded username named here gets a fresh token at once, with no authorized request
		// token and no OAuth signature exchanged, unlike Google's OAuthGetAccessToken, which only
		// trades an authorized request token for an access token.
		if (r.path.equals("/accounts/OAuthGetAccessToken")) {
			for (User u : users.values())
				if (u.username.equals(r.param("username"))) {
					String token = UUID.randomUUID().toString();
					tokens.put(token, u);
					return Response.text(200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID());
				}
			return Response.text(400, "Unknown user");
		}
		User me = tokens.get(r.token());
		if (me == null) return error(401, "Token invalid - Invalid AuthSub token.");
		String[] p = r.path.substring("/buzz/v1/".length()).split("/");
		JSONObject body = r.body.length > 0 && "application/json".equals(r.header("content-type")) ? new JSONObject(new String(r.body, "UTF-8")).getJSONObject("data") : null;
		// the op names each segment but ids (and the user, who is @me or an id) with *
		StringBuilder op = new StringBuilder(r.method);
		for (int i = 0; i < p.length; i++) op.append(i == 0 ? " " : "/").append(i == 1 || i > 1 && !p[i].startsWith("@") ? "*" : p[i]);
		User u = p[1].equals("@me") ? me : users.get(p[1]);
		if (u == null) return error(404, "Person not found");
		Activity a = p.length > 3 && p[0].equals("activities") ? find(p[3]) : null;
		if (p.length > 3 && p[0].equals("activities") && a == null) return error(404, "Activity not found");
		switch (op.toString()) {
		case "GET activities/*/@consumption":
			return items(r, x -> x.actor == me || me.following.contains(x.actor));
		case "GET activities/*/@self":
		case "GET activities/*/@public":
			return items(r, x -> x.actor == u);
		case "POST activities/*/@self": {
			Activity n = activity("buzz", me, body.getJSONObject("object").getString("content"), System.currentTimeMillis());
			activities.add(n);
			return data(json(n, false));
		}
		case "GET activities/*/@self/*":
			return data(json(a, false));
		case "GET activities/*/@self/*/@liked":
			return people(a.liked);
		case "GET activities/*/@self/*/@comments": {
			JSONArray items = new JSONArray();
			for (Activity c : a.comments) items.put(json(c, true));
			return data(new JSONObject().put("items", items));
		}
		case "POST activities/*/@self/*/@comments": {
			Activity c = activity("buzz-comment", me, body.getString("content"), System.currentTimeMillis());
			a.comments.add(c);
			a.updated = c.time;
			return data(json(c, true));
		}
		case "PUT activities/*/@liked/*":
		case "DELETE activities/*/@liked/*":
			if (r.method.equals("PUT") ? a.liked.add(me) : a.liked.remove(me)) a.updated = System.currentTimeMillis();
			return data(json(a, false));
		case "GET people/*/@self":
			return data(person(u));
		case "GET people/*/@groups/@following":
			return people(u.following);
		case "PUT people/*/@groups/@following/*":
		case "DELETE people/*/@groups/@following/*": {
			User other = users.get(p[4]);
			if (other == null) return error(404, "Person not found");
			if (r.method.equals("PUT")) me.following.add(other);
			else me.following.remove(other);
			return data(person(other));
		}
		}
		return error(400, "Unsupported request: " + r.method + " " + r.path);
	}
}
