/*
 * Answers Twitter routes from in-memory users, statuses, direct messages, lists and saved searches
 * that seed() builds from the "twitter" section. handle() sends search and xAuth sign-in off
 * first; every other call needs a token issued by access_token(), has its /1/ prefix cut, and is
 * dispatched on its path with any trailing numeric id split off by ID, then matched against the
 * list patterns. Timelines and message lists go through page(), which orders by id, newest first,
 * and filters by since_id, max_id and count. Posts, retweets and new messages take their ids from
 * next_id, which seeding leaves above every seeded status and message id.
 */
package com.solledor.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Twitter: its REST API version 1 (api.twitter.com/1/...), the xAuth sign-in
 * (api.twitter.com/oauth/access_token) and search (search.twitter.com/search.json). Users,
 * follows, statuses, direct messages, favourites, lists and saved searches come from the
 * "twitter" section of seed.json; answers are Twitter's JSON, computed per request.
 */
public class TwitterStub extends Service {

	public static class User {
		public long id;
		public String screen_name, name, password, description, location;
		public boolean protected_;
		public final Set<User> following = new LinkedHashSet<User>();
		public final Set<User> blocked = new HashSet<User>();
		public final Set<Long> favorites = new LinkedHashSet<Long>();
		public final Set<User> reported = new HashSet<User>();
	}

	public static class Item {
		public long id, time;
		public String text;
	}

	public static class Tweet extends Item {
		public User user;
		public Tweet in_reply_to, retweet_of;
		public Double lat, lon;
		/** A place's full name and bounding box (south, west, north, east), or null. */
		public String place;
		public double[] box;
	}

	public static class Dm extends Item {
		public User sender, recipient;
	}

	public static class Lst {
		public int id;
		public User owner;
		public String slug, name, description;
		public final List<User> members = new ArrayList<User>();
		public final Set<User> subscribers = new HashSet<User>();
	}

	public final Map<String,User> users = new HashMap<String,User>();
	public final Map<String,User> tokens = new HashMap<String,User>();
	/** Oldest first. */
	public final List<Tweet> tweets = new ArrayList<Tweet>();
	public final List<Dm> dms = new ArrayList<Dm>();
	public final List<Lst> lists = new ArrayList<Lst>();
	public final List<JSONObject> saved_searches = new ArrayList<JSONObject>();
	long next_id;

	public TwitterStub() {
		super("twitter", "api.twitter.com", "search.twitter.com");
	}

	@Override
	protected void seed(JSONObject s) throws Exception {
		long now = System.currentTimeMillis();
		JSONArray a = s.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.id = o.getLong("id");
			u.screen_name = o.getString("screen_name");
			u.name = o.getString("name");
			u.password = o.getString("password");
			u.description = o.optString("description");
			u.location = o.optString("location");
			u.protected_ = o.optBoolean("protected");
			users.put(u.screen_name, u);
		}
		a = s.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = users.get(o.getString("screen_name"));
			JSONArray f = o.optJSONArray("follows");
			for (int j = 0; f != null && j < f.length(); j++) u.following.add(users.get(f.getString(j)));
			f = o.optJSONArray("favorites");
			for (int j = 0; f != null && j < f.length(); j++) u.favorites.add(f.getLong(j));
		}
		a = s.getJSONArray("statuses");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Tweet t = new Tweet();
			t.id = o.getLong("id");
			t.user = users.get(o.getString("user"));
			t.time = now - o.getLong("minutes_ago") * 60000;
			t.in_reply_to = tweet(o.optLong("in_reply_to"));
			t.retweet_of = tweet(o.optLong("retweet_of"));
			t.text = t.retweet_of != null ? "RT @" + t.retweet_of.user.screen_name + ": " + t.retweet_of.text : o.getString("text");
			if (o.has("lat")) { t.lat = o.getDouble("lat"); t.lon = o.getDouble("lon"); }
			if (o.has("place")) {
				t.place = o.getString("place");
				JSONArray b = o.getJSONArray("box");
				t.box = new double[] { b.getDouble(0), b.getDouble(1), b.getDouble(2), b.getDouble(3) };
			}
			tweets.add(t);
			next_id = Math.max(next_id, t.id + 1);
		}
		a = s.getJSONArray("direct_messages");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Dm d = new Dm();
			d.id = o.getLong("id");
			d.sender = users.get(o.getString("from"));
			d.recipient = users.get(o.getString("to"));
			d.text = o.getString("text");
			d.time = now - o.getLong("minutes_ago") * 60000;
			dms.add(d);
			next_id = Math.max(next_id, d.id + 1);
		}
		a = s.getJSONArray("lists");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Lst l = new Lst();
			l.id = o.getInt("id");
			l.owner = users.get(o.getString("owner"));
			l.slug = o.getString("slug");
			l.name = o.getString("name");
			l.description = o.optString("description");
			JSONArray m = o.getJSONArray("members");
			for (int j = 0; j < m.length(); j++) l.members.add(users.get(m.getString(j)));
			m = o.getJSONArray("subscribers");
			for (int j = 0; j < m.length(); j++) l.subscribers.add(users.get(m.getString(j)));
			lists.add(l);
		}
		a = s.getJSONArray("saved_searches");
		for (int i = 0; i < a.length(); i++) saved_searches.add(a.getJSONObject(i));
	}

	/** A new status by that user, as if posted now; returns its id. */
	public long tweet(String screen_name, String text) {
		Tweet t = new Tweet();
		t.id = next_id++;
		t.user = users.get(screen_name);
		t.text = text;
		t.time = System.currentTimeMillis();
		tweets.add(t);
		return t.id;
	}

	/**
	 * The user an OAuth Echo header (X-Verify-Credentials-Authorization) signs for, as the photo
	 * services ask Twitter; null for an unknown token.
	 */
	public User verify(String authorization) {
		Request r = new Request("GET", "api.twitter.com", "/1/account/verify_credentials.json", new HashMap<String,String>(),
				Map.of("authorization", authorization == null ? "" : authorization), new byte[0]);
		return tokens.get(r.token());
	}

	Tweet tweet(long id) {
		for (Tweet t : tweets)
			if (t.id == id) return t;
		return null;
	}

	User user(String id_or_name) {
		if (id_or_name == null) return null;
		for (User u : users.values())
			if (u.screen_name.equalsIgnoreCase(id_or_name) || String.valueOf(u.id).equals(id_or_name)) return u;
		return null;
	}

	/** The user named by user_id, screen_name or id, else the caller. */
	User subject(Request r, User me) {
		String id = r.param("user_id") != null ? r.param("user_id") : r.param("screen_name") != null ? r.param("screen_name") : r.param("id");
		return id == null ? me : user(id);
	}

	static Response error(int status, String message, Request r) throws Exception {
		return Response.json(status, new JSONObject().put("error", message).put("request", r.path));
	}

	static final Pattern ID = Pattern.compile("(.*)/(\\d+)\\.json");
	static final Pattern LIST = Pattern.compile("([^/]+)/lists/(\\d+)/statuses\\.json");
	static final Pattern LISTS = Pattern.compile("([^/]+)/lists(/subscriptions)?\\.json");

	@Override
	protected Response handle(Request r) throws Exception {
		if (r.host.equals("search.twitter.com")) return search(r);
		if (r.path.equals("/oauth/access_token")) return access_token(r);
		User me = tokens.get(r.token());
		if (me == null) return error(401, "Could not authenticate you.", r);
		String p = r.path.startsWith("/1/") ? r.path.substring(3) : r.path;
		Matcher m = ID.matcher(p);
		long id = m.matches() ? Long.parseLong(m.group(2)) : 0;
		String op = m.matches() ? m.group(1) : p;
		switch (op) {
		case "account/verify_credentials.json":
			return Response.json(user_json(me, me, false));
		case "statuses/home_timeline.json":
			return page(tweets, t -> (t.user == me || me.following.contains(t.user)) && !me.blocked.contains(t.user), r, me);
		case "statuses/mentions.json":
			return page(tweets, t -> t.user != me && t.retweet_of == null && t.text.toLowerCase().contains("@" + me.screen_name.toLowerCase()), r, me);
		case "statuses/retweets_of_me.json":
			return page(tweets, t -> t.user == me && tweets.stream().anyMatch(x -> x.retweet_of == t && x.user != me), r, me);
		case "statuses/user_timeline.json": {
			User u = subject(r, me);
			if (u == null) return error(404, "Not found", r);
			if (u.protected_ && u != me && !me.following.contains(u)) return error(401, "Not authorized", r);
			return page(tweets, t -> t.user == u, r, me);
		}
		case "statuses/show": {
			Tweet t = tweet(id);
			return t == null ? error(404, "No status found with that ID.", r) : Response.json(status_json(t, me));
		}
		case "statuses/update.json": {
			String text = r.param("status");
			if (text == null || text.length() == 0) return error(403, "Status is missing.", r);
			if (text.length() > 140) return error(403, "Status is over 140 characters.", r);
			for (Tweet t : tweets)
				if (t.user == me && t.text.equals(text)) return error(403, "Status is a duplicate.", r);
			Tweet t = tweet(tweet(me.screen_name, text));
			t.in_reply_to = tweet(r.param("in_reply_to_status_id", 0));
			if (r.param("lat") != null && r.param("long") != null) {
				t.lat = Double.valueOf(r.param("lat"));
				t.lon = Double.valueOf(r.param("long"));
			}
			return Response.json(status_json(t, me));
		}
		case "statuses/retweet": {
			Tweet o = tweet(id);
			if (o == null) return error(404, "No status found with that ID.", r);
			for (Tweet t : tweets)
				if (t.user == me && t.retweet_of == o) return error(403, "Share validations failed.", r);
			Tweet t = tweet(tweet(me.screen_name, "RT @" + o.user.screen_name + ": " + o.text));
			t.retweet_of = o;
			return Response.json(status_json(t, me));
		}
		case "statuses/destroy": {
			Tweet t = tweet(id);
			if (t == null) return error(404, "No status found with that ID.", r);
			if (t.user != me) return error(403, "You may not delete another user's status.", r);
			tweets.remove(t);
			return Response.json(status_json(t, me));
		}
		case "direct_messages.json":
			return page(dms, d -> d.recipient == me, r, me);
		case "direct_messages/sent.json":
			return page(dms, d -> d.sender == me, r, me);
		case "direct_messages/new.json": {
			User to = subject(r, null);
			if (to == null) return error(404, "Not found", r);
			if (!to.following.contains(me)) return error(403, "You cannot send messages to users who are not following you.", r);
			Dm d = new Dm();
			d.id = next_id++;
			d.sender = me;
			d.recipient = to;
			d.text = r.param("text");
			d.time = System.currentTimeMillis();
			dms.add(d);
			return Response.json(dm_json(d, me));
		}
		case "direct_messages/destroy": {
			for (Dm d : dms)
				if (d.id == id && (d.sender == me || d.recipient == me)) {
					dms.remove(d);
					return Response.json(dm_json(d, me));
				}
			return error(404, "No direct message with that ID found.", r);
		}
		case "favorites.json": {
			User u = subject(r, me);
			if (u == null) return error(404, "Not found", r);
			return page(tweets, t -> u.favorites.contains(t.id), r, me);
		}
		case "favorites/create":
		case "favorites/destroy": {
			Tweet t = tweet(id);
			if (t == null) return error(404, "No status found with that ID.", r);
			if (op.endsWith("create")) me.favorites.add(id);
			else me.favorites.remove(id);
			return Response.json(status_json(t, me));
		}
		case "saved_searches.json": {
			JSONArray a = new JSONArray();
			for (JSONObject o : saved_searches)
				if (o.getString("user").equals(me.screen_name))
					a.put(new JSONObject().put("id", o.getLong("id")).put("name", o.getString("query")).put("query", o.getString("query"))
							.put("created_at", date(System.currentTimeMillis() - o.getLong("minutes_ago") * 60000)));
			return Response.json(a);
		}
		case "statuses/followers.json":
		case "statuses/friends.json": {
			User u = subject(r, me);
			if (u == null) return error(404, "Not found", r);
			List<User> people = new ArrayList<User>();
			if (op.contains("friends")) people.addAll(u.following);
			else for (User x : users.values()) if (x.following.contains(u)) people.add(x);
			people.sort((x, y) -> Long.compare(x.id, y.id));
			String cursor = r.param("cursor");
			int from = cursor == null || cursor.equals("-1") ? 0 : Integer.parseInt(cursor) - 1;
			int to = cursor == null ? people.size() : Math.min(people.size(), from + 100);
			JSONArray a = new JSONArray();
			for (User x : people.subList(from, to)) a.put(user_json(x, me, true));
			if (cursor == null) return Response.json(a);
			String next = to < people.size() ? String.valueOf(to + 1) : "0";
			return Response.json(new JSONObject().put("users", a).put("next_cursor", Long.parseLong(next)).put("next_cursor_str", next)
					.put("previous_cursor", from == 0 ? 0 : from + 1).put("previous_cursor_str", from == 0 ? "0" : String.valueOf(from + 1)));
		}
		case "users/show.json": {
			User u = subject(r, null);
			return u == null ? error(404, "Not found", r) : Response.json(user_json(u, me, true));
		}
		case "friendships/create.json":
		case "friendships/destroy.json": {
			User u = subject(r, null);
			if (u == null) return error(404, "Not found", r);
			if (op.contains("create")) me.following.add(u);
			else me.following.remove(u);
			return Response.json(user_json(u, me, false));
		}
		case "blocks/create.json":
		case "report_spam.json": {
			User u = subject(r, null);
			if (u == null) return error(404, "Not found", r);
			if (op.startsWith("report")) me.reported.add(u);
			me.blocked.add(u);
			me.following.remove(u);
			u.following.remove(me);
			return Response.json(user_json(u, me, false));
		}
		}
		m = LIST.matcher(p);
		if (m.matches()) {
			User owner = user(m.group(1));
			for (Lst l : lists)
				if (l.owner == owner && l.id == Integer.parseInt(m.group(2)))
					return page(tweets, t -> l.members.contains(t.user), r, me);
			return error(404, "Not found", r);
		}
		m = LISTS.matcher(p);
		if (m.matches()) {
			User u = user(m.group(1));
			if (u == null) return error(404, "Not found", r);
			JSONArray a = new JSONArray();
			for (Lst l : lists)
				if (m.group(2) == null ? l.owner == u : l.subscribers.contains(u))
					a.put(new JSONObject().put("id", l.id).put("slug", l.slug).put("name", l.name).put("description", l.description)
							.put("full_name", "@" + l.owner.screen_name + "/" + l.slug).put("member_count", l.members.size())
							.put("subscriber_count", l.subscribers.size()).put("user", user_json(l.owner, me, false)));
			return Response.json(new JSONObject().put("lists", a).put("next_cursor", 0).put("previous_cursor", 0));
		}
		return error(404, "Sorry, that page does not exist", r);
	}

	/** xAuth: a token for the named user when the password is right. */
	Response access_token(Request r) throws Exception {
		User u = user(r.param("x_auth_username"));
		if (!"client_auth".equals(r.param("x_auth_mode")) || u == null || !u.password.equals(r.param("x_auth_password")))
			return error(401, "Invalid user name or password", r);
		String token = u.id + "-" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u);
		// The token secret is made up and never stored, so later calls are matched on the token
		// alone, where Twitter checks each request's OAuth signature made with that secret.
		return Response.text(200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", "")
				+ "&user_id=" + u.id + "&screen_name=" + u.screen_name + "&x_auth_expires=0");
	}

	/** Statuses whose text holds every word of q, newest first. */
	Response search(Request r) throws Exception {
		String q = r.param("q") == null ? "" : r.param("q").toLowerCase();
		int rpp = (int) Math.min(r.param("rpp", 15), 100);
		JSONArray results = new JSONArray();
		long since = r.param("since_id", 0), max = r.param("max_id", Long.MAX_VALUE);
		for (int i = tweets.size() - 1; i >= 0 && results.length() < rpp; i--) {
			Tweet t = tweets.get(i);
			// Each word of q only has to appear as a plain substring; Twitter's search also reads
			// operators such as OR, quoted phrases and from:, which this stub treats as ordinary
			// words.
			boolean match = q.trim().length() > 0 && t.id > since && t.id <= max && !t.user.protected_;
			for (String word : q.split("\\s+"))
				match &= t.text.toLowerCase().contains(word);
			if (!match) continue;
			JSONObject o = new JSONObject().put("id", t.id).put("id_str", String.valueOf(t.id)).put("text", t.text)
					.put("created_at", date(t.time)).put("from_user", t.user.screen_name).put("from_user_id", t.user.id)
					.put("profile_image_url", avatar(t.user)).put("iso_language_code", "en").put("source", "web")
					.put("entities", entities(t.text));
			if (t.in_reply_to != null) o.put("to_user", t.in_reply_to.user.screen_name).put("to_user_id", t.in_reply_to.user.id);
			results.put(o);
		}
		// page is always 1 and any page parameter is ignored, unlike Twitter's search, which pages
		// through its results.
		return Response.json(new JSONObject().put("results", results).put("query", r.param("q")).put("since_id", since)
				.put("max_id", results.length() > 0 ? results.getJSONObject(0).getLong("id") : since).put("results_per_page", rpp).put("page", 1));
	}

	/** The items that pass, newest first, after since_id, up to max_id, at most count (20, up to 200). */
	<T extends Item> Response page(List<T> items, Predicate<T> keep, Request r, User me) throws Exception {
		long since = r.param("since_id", 0), max = r.param("max_id", Long.MAX_VALUE);
		int count = (int) Math.min(r.param("count", 20), 200);
		JSONArray a = new JSONArray();
		List<T> sorted = new ArrayList<T>(items);
		sorted.sort((x, y) -> Long.compare(y.id, x.id));
		for (T t : sorted)
			if (a.length() < count && t.id > since && t.id <= max && keep.test(t))
				a.put(t instanceof Tweet ? status_json((Tweet) t, me) : dm_json((Dm) t, me));
		return Response.json(a);
	}

	static String date(long time) {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(time));
	}

	static String avatar(User u) {
		return StubServer.image("twitter-" + u.screen_name);
	}

	static JSONObject entities(String text) throws Exception {
		JSONArray urls = new JSONArray();
		Matcher m = Pattern.compile("https?://\\S+").matcher(text);
		while (m.find())
			urls.put(new JSONObject().put("url", m.group()).put("display_url", m.group().replaceFirst("https?://", ""))
					.put("indices", new JSONArray().put(m.start()).put(m.end())));
		// media, hashtags and user_mentions stay empty whatever the text holds, and only links are
		// found, where Twitter fills each of them from the text.
		return new JSONObject().put("urls", urls).put("media", new JSONArray()).put("hashtags", new JSONArray()).put("user_mentions", new JSONArray());
	}

	JSONObject user_json(User u, User me, boolean with_status) throws Exception {
		int followers = 0, statuses = 0;
		Tweet last = null;
		for (User x : users.values()) if (x.following.contains(u)) followers++;
		for (Tweet t : tweets) if (t.user == u) { statuses++; last = t; }
		// url, verified, utc_offset and created_at (the epoch) are fixed values here, where
		// Twitter returns each account's own.
		JSONObject o = new JSONObject().put("id", u.id).put("id_str", String.valueOf(u.id)).put("screen_name", u.screen_name)
				.put("name", u.name).put("description", u.description).put("location", u.location).put("url", "")
				.put("profile_image_url", avatar(u)).put("protected", u.protected_).put("followers_count", followers)
				.put("friends_count", u.following.size()).put("statuses_count", statuses).put("favourites_count", u.favorites.size())
				.put("created_at", date(0)).put("following", me.following.contains(u)).put("verified", false).put("utc_offset", 0);
		if (with_status && last != null) o.put("status", status_json(last, null));
		return o;
	}

	/** me null: a status nested in a user, without its user. */
	JSONObject status_json(Tweet t, User me) throws Exception {
		JSONObject o = new JSONObject().put("id", t.id).put("id_str", String.valueOf(t.id)).put("text", t.text)
				.put("created_at", date(t.time)).put("source", "web").put("truncated", false)
				.put("favorited", me != null && me.favorites.contains(t.id)).put("entities", entities(t.text))
				.put("in_reply_to_status_id", t.in_reply_to == null ? JSONObject.NULL : t.in_reply_to.id)
				.put("in_reply_to_screen_name", t.in_reply_to == null ? JSONObject.NULL : t.in_reply_to.user.screen_name);
		if (me != null) o.put("user", user_json(t.user, me, false));
		if (t.retweet_of != null) o.put("retweeted_status", status_json(t.retweet_of, me));
		if (t.lat != null)
			o.put("geo", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(t.lat).put(t.lon)));
		if (t.place != null) {
			// the box's ring of [lon, lat] corners: south-west, south-east, north-east, north-west
			JSONArray ring = new JSONArray();
			for (int[] c : new int[][] { {1, 0}, {3, 0}, {3, 2}, {1, 2} }) ring.put(new JSONArray().put(t.box[c[0]]).put(t.box[c[1]]));
			o.put("place", new JSONObject().put("full_name", t.place)
					.put("bounding_box", new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(ring))));
		}
		return o;
	}

	JSONObject dm_json(Dm d, User me) throws Exception {
		return new JSONObject().put("id", d.id).put("id_str", String.valueOf(d.id)).put("text", d.text).put("created_at", date(d.time))
				.put("sender", user_json(d.sender, me, false)).put("recipient", user_json(d.recipient, me, false))
				.put("sender_screen_name", d.sender.screen_name).put("recipient_screen_name", d.recipient.screen_name)
				.put("entities", entities(d.text));
	}
}
