/*
 * Answers the Graph and REST calls from users, friendships, posts and notifications that seed
 * loads into memory, and keeps everything later posted, liked, commented or expired in the same
 * maps and lists.
 */
package com.solledor.stub;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Facebook: the Graph API (graph.facebook.com: me/home, {id}/feed, a post, its likes
 * and comments, like/unlike, comment, post to a feed, me/permissions, user pictures, and a token
 * granted for the user named at oauth/access_token) and the old REST API (api.facebook.com/method/:
 * notifications.getList, fql.query on the profile table, friends.get, friends.areFriends,
 * stream.publish). Users, friendships, permissions and posts come from the "facebook" section of
 * seed.json; a like, a comment or a wall post by someone else notifies the owner. An expired token
 * is answered with Facebook's error code 16.
 */
public class FacebookStub extends Service {

	public static class User {
		public long id;
		public String username, name;
		public final Set<User> friends = new LinkedHashSet<User>();
		public final Set<String> permissions = new HashSet<String>();
	}

	public static class Comment {
		public String id, message;
		public User from;
		public long time;
	}

	public static class Post {
		public String id, message;
		public User from, to;
		public long time;
		public final Set<User> likes = new LinkedHashSet<User>();
		public final List<Comment> comments = new ArrayList<Comment>();
	}

	public static class Note {
		public long id, time;
		public User from, to;
		public String type, title, body, object_id;
	}

	public final Map<Long,User> users = new LinkedHashMap<Long,User>();
	public final Map<String,User> tokens = new HashMap<String,User>();
	public final Set<String> expired = new HashSet<String>();
	/** Oldest first. */
	public final List<Post> posts = new ArrayList<Post>();
	public final List<Note> notes = new ArrayList<Note>();
	long next_id = 5000;

	public FacebookStub() {
		super("facebook", "graph.facebook.com", "api.facebook.com");
	}

	@Override
	protected void seed(JSONObject s) throws Exception {
		long now = System.currentTimeMillis();
		JSONArray a = s.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.id = o.getLong("id");
			u.username = o.getString("username");
			u.name = o.getString("name");
			JSONArray p = o.optJSONArray("permissions");
			for (int j = 0; p != null && j < p.length(); j++) u.permissions.add(p.getString(j));
			users.put(u.id, u);
		}
		for (int i = 0; i < a.length(); i++) {
			JSONArray f = a.getJSONObject(i).optJSONArray("friends");
			User u = users.get(a.getJSONObject(i).getLong("id"));
			for (int j = 0; f != null && j < f.length(); j++) {
				u.friends.add(users.get(f.getLong(j)));
				users.get(f.getLong(j)).friends.add(u);
			}
		}
		a = s.getJSONArray("posts");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Post p = post(users.get(o.getLong("from")), users.get(o.optLong("to", o.getLong("from"))), o.getString("message"),
					now - o.getLong("minutes_ago") * 60000);
			JSONArray l = o.optJSONArray("likes");
			for (int j = 0; l != null && j < l.length(); j++) like(p, users.get(l.getLong(j)), p.time);
			JSONArray c = o.optJSONArray("comments");
			for (int j = 0; c != null && j < c.length(); j++)
				comment(p, users.get(c.getJSONObject(j).getLong("from")), c.getJSONObject(j).getString("message"),
						now - c.getJSONObject(j).getLong("minutes_ago") * 60000);
		}
	}

	/** Every token granted so far expires, as when the user's session ends. */
	public void expire_tokens() {
		expired.addAll(tokens.keySet());
	}

	Post post(User from, User to, String message, long time) {
		Post p = new Post();
		p.id = to.id + "_" + next_id++;
		p.from = from;
		p.to = to;
		p.message = message;
		p.time = time;
		posts.add(p);
		notify(to, from, "wall_post", " wrote on your Wall.", message, p.id, time);
		return p;
	}

	void like(Post p, User u, long time) {
		if (!p.likes.add(u)) return;
		notify(p.to, u, "like", " likes your post.", "", p.id, time);
	}

	Comment comment(Post p, User u, String message, long time) {
		Comment c = new Comment();
		c.id = p.id + "_" + next_id++;
		c.from = u;
		c.message = message;
		c.time = time;
		p.comments.add(c);
		notify(p.to, u, "comment", " commented on your post.", message, p.id, time);
		return c;
	}

	void notify(User to, User from, String type, String title, String body, String object_id, long time) {
		if (to == from) return;
		Note n = new Note();
		n.id = next_id++;
		n.to = to;
		n.from = from;
		n.type = type;
		n.title = from.name + title;
		n.body = body;
		n.object_id = object_id;
		n.time = time;
		notes.add(n);
	}

	Post post(String id) {
		for (Post p : posts)
			if (p.id.equals(id)) return p;
		return null;
	}

	static String date(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	static JSONObject ref(User u) throws Exception {
		return new JSONObject().put("id", String.valueOf(u.id)).put("name", u.name);
	}

	JSONObject post_json(Post p) throws Exception {
		JSONObject o = new JSONObject().put("id", p.id).put("from", ref(p.from)).put("message", p.message).put("type", "status")
				.put("created_time", date(p.time)).put("updated_time", date(p.time));
		if (p.to != p.from) o.put("to", new JSONObject().put("data", new JSONArray().put(ref(p.to))));
		JSONArray likes = new JSONArray();
		for (User u : p.likes) likes.put(ref(u));
		if (likes.length() > 0) o.put("likes", new JSONObject().put("data", likes).put("count", likes.length()));
		JSONArray comments = new JSONArray();
		for (Comment c : p.comments) comments.put(comment_json(c));
		if (comments.length() > 0) o.put("comments", new JSONObject().put("data", comments).put("count", comments.length()));
		return o;
	}

	static JSONObject comment_json(Comment c) throws Exception {
		return new JSONObject().put("id", c.id).put("from", ref(c.from)).put("message", c.message).put("created_time", date(c.time));
	}

	static JSONObject profile_json(User u) throws Exception {
		return new JSONObject().put("id", u.id).put("name", u.name)
				.put("pic_square", StubServer.image("fb-" + u.id)).put("pic_big", StubServer.image("fb-" + u.id));
	}

	/** The posts that match, newer than the "since" parameter (seconds), newest first. */
	Response feed(Request r, Predicate<Post> match) throws Exception {
		long since = r.param("since", 0) * 1000;
		JSONArray data = new JSONArray();
		for (int i = posts.size() - 1; i >= 0; i--)
			if (posts.get(i).time > since && match.test(posts.get(i))) data.put(post_json(posts.get(i)));
		// The answer carries only "data", with no "paging" object, while Facebook's Graph API
		// gives such lists a paging object for fetching more.
		return Response.json(new JSONObject().put("data", data));
	}

	/** Graph errors: {"error": {type, message, code}} with status 400. */
	static Response graph_error(int code, String message) throws Exception {
		return Response.json(400, new JSONObject().put("error", new JSONObject().put("type", "OAuthException").put("message", message).put("code", code)));
	}

	/** REST errors come with status 200. */
	static Response rest_error(int code, String message) throws Exception {
		return Response.json(new JSONObject().put("error_code", code).put("error_msg", message));
	}

	static final Pattern PROFILES = Pattern.compile("FROM profile WHERE id IN \\(([^)]*)\\)");

	@Override
	protected Response handle(Request r) throws Exception {
		boolean rest = r.host.equals("api.facebook.com");
		String[] p = r.path.substring(1).split("/");
		// A token goes to any seeded username with no client id, client secret or authorization
		// code, all of which Facebook's oauth/access_token requires before it grants one.
		if (!rest && r.path.equals("/oauth/access_token")) {
			for (User u : users.values())
				if (u.username.equals(r.param("username"))) {
					String token = UUID.randomUUID().toString();
					tokens.put(token, u);
					return Response.text(200, "access_token=" + token + "&expires=5183999");
				}
			return graph_error(100, "Unknown user");
		}
		// The picture's bytes come back in this response itself, while Facebook's picture edge
		// answers by default with a redirect to the image's address.
		if (!rest && p.length == 2 && p[1].equals("picture"))
			return new Response(200, "image/png", new URL(StubServer.image("fb-" + p[0])).openStream().readAllBytes());
		User me = tokens.get(r.token());
		if (expired.contains(r.token()))
			return rest ? rest_error(16, "Session has expired") : graph_error(16, "Error validating access token: Session has expired.");
		if (me == null)
			return rest ? rest_error(190, "Invalid OAuth 2.0 Access Token") : graph_error(190, "Invalid OAuth access token.");
		return rest ? rest(r, p[1], me) : graph(r, p, me);
	}

	Response rest(Request r, String method, User me) throws Exception {
		switch (method) {
		case "notifications.getList": {
			long since = r.param("start_time", 0) * 1000;
			JSONArray a = new JSONArray();
			for (int i = notes.size() - 1; i >= 0; i--) {
				Note n = notes.get(i);
				if (n.to == me && n.time > since)
					a.put(new JSONObject().put("notification_id", n.id).put("sender_id", n.from.id).put("recipient_id", me.id)
							.put("created_time", n.time / 1000).put("title_text", n.title).put("body_text", n.body)
							.put("href", "http://www.facebook.com/" + n.object_id).put("object_id", n.object_id)
							.put("object_type", "stream").put("type", n.type).put("is_unread", true));
			}
			return Response.json(new JSONObject().put("notifications", a));
		}
		// Only a query containing FROM profile WHERE id IN (...) is understood, and any other FQL
		// gets error 601, while Facebook's fql.query accepted queries on many tables.
		case "fql.query": {
			Matcher m = PROFILES.matcher(r.param("query"));
			if (!m.find()) return rest_error(601, "Parser error: unexpected query");
			JSONArray a = new JSONArray();
			for (String id : m.group(1).split(","))
				if (users.containsKey(Long.valueOf(id.trim()))) a.put(profile_json(users.get(Long.valueOf(id.trim()))));
			return Response.json(a);
		}
		case "friends.get": {
			JSONArray a = new JSONArray();
			for (User f : me.friends) a.put(f.id);
			return Response.json(a);
		}
		case "friends.areFriends": {
			String[] u1 = r.param("uids1").split(","), u2 = r.param("uids2").split(",");
			JSONArray a = new JSONArray();
			for (int i = 0; i < u1.length; i++) {
				User x = users.get(Long.valueOf(u1[i])), y = users.get(Long.valueOf(u2[i]));
				a.put(new JSONObject().put("uid1", Long.valueOf(u1[i])).put("uid2", Long.valueOf(u2[i]))
						.put("are_friends", x != null && x.friends.contains(y)));
			}
			return Response.json(a);
		}
		case "stream.publish": {
			User to = r.param("target_id") == null ? me : users.get(r.param("target_id", 0));
			if (to == null || to != me && !me.friends.contains(to)) return rest_error(210, "User not visible");
			return Response.json(JSONObject.quote(post(me, to, r.param("message"), System.currentTimeMillis()).id));
		}
		}
		return rest_error(3, "Unknown method");
	}

	Response graph(Request r, String[] p, User me) throws Exception {
		User u = p[0].equals("me") ? me : p[0].matches("\\d+") ? users.get(Long.valueOf(p[0])) : null;
		Post post = post(p[0]);
		String edge = p.length > 1 ? p[1] : "";
		if (u == null && post == null) return graph_error(803, "(#803) Some of the aliases you requested do not exist: " + p[0]);
		if (u != null) {
			switch (r.method + " " + edge) {
			case "GET ":
				return Response.json(ref(u).put("username", u.username).put("picture", StubServer.image("fb-" + u.id)));
			case "GET permissions": {
				JSONObject granted = new JSONObject();
				for (String perm : me.permissions) granted.put(perm, 1);
				return Response.json(new JSONObject().put("data", new JSONArray().put(granted)));
			}
			case "GET home":
				return feed(r, x -> x.from == me || x.to == me || me.friends.contains(x.from) || me.friends.contains(x.to));
			case "GET feed":
				return feed(r, x -> x.to == u);
			case "POST feed": {
				if (r.param("message") == null) return graph_error(100, "(#100) Missing message");
				if (u != me && !me.friends.contains(u)) return graph_error(210, "(#210) User not visible");
				return Response.json(new JSONObject().put("id", post(me, u, r.param("message"), System.currentTimeMillis()).id));
			}
			}
		} else {
			switch (r.method + " " + edge) {
			case "GET ":
				return Response.json(post_json(post));
			case "GET likes": {
				JSONArray a = new JSONArray();
				for (User x : post.likes) a.put(ref(x));
				return Response.json(new JSONObject().put("data", a));
			}
			case "POST likes":
				like(post, me, System.currentTimeMillis());
				return Response.json("true");
			case "DELETE likes":
				post.likes.remove(me);
				return Response.json("true");
			case "GET comments": {
				JSONArray a = new JSONArray();
				for (Comment c : post.comments) a.put(comment_json(c));
				return Response.json(new JSONObject().put("data", a));
			}
			case "POST comments":
				if (r.param("message") == null) return graph_error(100, "(#100) Missing message");
				return Response.json(new JSONObject().put("id", comment(post, me, r.param("message"), System.currentTimeMillis()).id));
			}
		}
		return graph_error(100, "(#100) Unsupported request: " + r.method + " " + r.path);
	}
}
