/*
 * Serves Foursquare v2 calls and a password sign-in from seeded users, venues, check-ins and tips,
 * deriving mayor, here-now and badges from the check-in list on each request.
 */
package com.solledor.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Foursquare: its API v2 (api.foursquare.com/v2/: recent check-ins of friends,
 * check in with a shout, venue details with here-now, mayor and tips, add a tip, venue search,
 * users, their badges and friends, friend requests) and the password sign-in
 * (foursquare.com/oauth2/access_token). Users, friendships, venues, check-ins and tips come from the
 * "foursquare" section of seed.json; the mayor, here-now and badges are computed from the
 * check-ins. Answers sit under "response".
 */
public class FoursquareStub extends Service {

	public static class User {
		public String id, email, password, firstName, lastName, homeCity, gender, twitter;
		public final Set<User> friends = new LinkedHashSet<User>();
		/** The users this one asked to be friends with. */
		public final Set<User> requested = new LinkedHashSet<User>();
	}

	public static class Venue {
		public String id, name, category, address, city;
		public double lat, lng;
	}

	public static class Checkin {
		public String id, shout;
		public User user;
		public Venue venue;
		public long time;
	}

	public final Map<String,User> users = new LinkedHashMap<String,User>();
	public final Map<String,User> tokens = new HashMap<String,User>();
	public final Map<String,Venue> venues = new LinkedHashMap<String,Venue>();
	/** Oldest first; a tip is kept as a check-in whose shout is its text. */
	public final List<Checkin> checkins = new ArrayList<Checkin>();
	public final List<Checkin> tips = new ArrayList<Checkin>();
	long next_id = 9000;

	public FoursquareStub() {
		super("foursquare", "api.foursquare.com", "foursquare.com");
	}

	@Override
	protected void seed(JSONObject s) throws Exception {
		long now = System.currentTimeMillis();
		JSONArray a = s.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.id = o.getString("id");
			u.email = o.getString("email");
			u.password = o.getString("password");
			u.firstName = o.getString("firstName");
			u.lastName = o.getString("lastName");
			u.homeCity = o.optString("homeCity");
			u.gender = o.optString("gender");
			u.twitter = o.optString("twitter");
			users.put(u.id, u);
		}
		for (int i = 0; i < a.length(); i++) {
			JSONArray f = a.getJSONObject(i).optJSONArray("friends");
			User u = users.get(a.getJSONObject(i).getString("id"));
			for (int j = 0; f != null && j < f.length(); j++) {
				u.friends.add(users.get(f.getString(j)));
				users.get(f.getString(j)).friends.add(u);
			}
		}
		a = s.getJSONArray("venues");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Venue v = new Venue();
			v.id = o.getString("id");
			v.name = o.getString("name");
			v.category = o.getString("category");
			v.address = o.optString("address");
			v.city = o.optString("city");
			v.lat = o.getDouble("lat");
			v.lng = o.getDouble("lng");
			venues.put(v.id, v);
		}
		for (String list : new String[] { "checkins", "tips" }) {
			a = s.getJSONArray(list);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				(list.equals("tips") ? tips : checkins).add(checkin(users.get(o.getString("user")), venues.get(o.getString("venue")),
						o.optString(list.equals("tips") ? "text" : "shout"), now - o.getLong("minutes_ago") * 60000));
			}
		}
	}

	Checkin checkin(User u, Venue v, String shout, long time) {
		Checkin c = new Checkin();
		// Foursquare ids are 24 hex digits; these count up from 9000 in hex, so the first is 2328.
		c.id = Long.toHexString(next_id++);
		c.user = u;
		c.venue = v;
		c.shout = shout;
		c.time = time;
		return c;
	}

	/** The mayor: most check-ins at the venue; on a tie the one who got there first stays. */
	User mayor(Venue v) {
		// Foursquare bases mayorship on days checked in over the last 60 days; this counts every
		// stored check-in, with no time limit.
		Map<User,Integer> count = new HashMap<User,Integer>();
		User mayor = null;
		for (Checkin c : checkins)
			if (c.venue == v) {
				count.merge(c.user, 1, Integer::sum);
				if (mayor == null || count.get(c.user) > count.get(mayor)) mayor = c.user;
			}
		return mayor;
	}

	static String relationship(User u, User me) {
		return u == me ? "self" : me.friends.contains(u) ? "friend" : me.requested.contains(u) ? "pendingthem" : u.requested.contains(me) ? "pendingme" : "";
	}

	static JSONObject user_json(User u, User me) throws Exception {
		return new JSONObject().put("id", u.id).put("firstName", u.firstName).put("lastName", u.lastName).put("gender", u.gender)
				.put("homeCity", u.homeCity).put("photo", StubServer.image("4sq-" + u.id)).put("relationship", relationship(u, me));
	}

	/** A venue; with details, also its stats, here-now (the last 3 hours), mayor and tips. */
	JSONObject venue_json(Venue v, User me, boolean details) throws Exception {
		JSONObject o = new JSONObject().put("id", v.id).put("name", v.name)
				.put("location", new JSONObject().put("address", v.address).put("city", v.city).put("lat", v.lat).put("lng", v.lng))
				.put("categories", new JSONArray().put(new JSONObject().put("id", v.category.toLowerCase()).put("name", v.category)
						.put("icon", StubServer.image("4sq-cat-" + v.category)).put("primary", true)));
		if (!details) return o;
		JSONArray here = new JSONArray(), tip_items = new JSONArray();
		Set<User> seen = new LinkedHashSet<User>();
		int n = 0;
		for (int i = checkins.size() - 1; i >= 0; i--) {
			Checkin c = checkins.get(i);
			if (c.venue != v) continue;
			n++;
			if (c.time > System.currentTimeMillis() - 3 * 3600000 && seen.add(c.user)) here.put(checkin_json(c, me, false));
		}
		for (int i = tips.size() - 1; i >= 0; i--)
			if (tips.get(i).venue == v)
				tip_items.put(new JSONObject().put("id", tips.get(i).id).put("text", tips.get(i).shout).put("createdAt", tips.get(i).time / 1000)
						.put("user", user_json(tips.get(i).user, me)));
		User mayor = mayor(v);
		// usersCount here takes only users seen in the last three hours, since seen grows only
		// inside that window, not all visitors as on Foursquare.
		o.put("stats", new JSONObject().put("checkinsCount", n).put("usersCount", seen.size()));
		o.put("hereNow", new JSONObject().put("count", here.length()).put("groups", new JSONArray().put(
				new JSONObject().put("type", "others").put("name", "Other people here").put("count", here.length()).put("items", here))));
		o.put("tips", new JSONObject().put("count", tip_items.length()).put("groups", new JSONArray().put(
				new JSONObject().put("type", "others").put("name", "Tips from others").put("count", tip_items.length()).put("items", tip_items))));
		// The count is fixed at 1, where Foursquare gives the mayor's check-in count.
		if (mayor != null) o.put("mayor", new JSONObject().put("count", 1).put("user", user_json(mayor, me)));
		return o;
	}

	JSONObject checkin_json(Checkin c, User me, boolean with_venue) throws Exception {
		JSONObject o = new JSONObject().put("id", c.id).put("createdAt", c.time / 1000).put("type", c.venue != null ? "checkin" : "shout")
				.put("shout", c.shout).put("user", user_json(c.user, me)).put("isMayor", c.venue != null && mayor(c.venue) == c.user);
		if (with_venue && c.venue != null) o.put("venue", venue_json(c.venue, me, false));
		return o;
	}

	/** Badges earned by the check-ins, keyed by id. */
	JSONObject badges(User u) throws Exception {
		Set<Venue> places = new LinkedHashSet<Venue>();
		for (Checkin c : checkins)
			if (c.user == u && c.venue != null) places.add(c.venue);
		JSONObject b = new JSONObject();
		// Only these two badges exist, both judged by distinct venues, so three check-ins at one
		// place earn just Newbie.
		String[][] all = { { "newbie", "Newbie", "Your first check-in", "1" }, { "explorer", "Explorer", "Check-ins at 3 different venues", "3" } };
		for (String[] x : all)
			if (places.size() >= Integer.parseInt(x[3]))
				b.put(x[0] + u.id, new JSONObject().put("id", x[0] + u.id).put("badgeId", x[0]).put("name", x[1]).put("description", x[2])
						.put("image", new JSONObject().put("prefix", StubServer.url() + "/images/badge_").put("sizes", new JSONArray().put(57).put(114))
								.put("name", x[0] + ".png")));
		return b;
	}

	static Response ok(String key, Object value) throws Exception {
		return Response.json(new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", new JSONObject().put(key, value)));
	}

	static Response error(int code, String type, String detail) throws Exception {
		return Response.json(code, new JSONObject().put("meta", new JSONObject().put("code", code).put("errorType", type).put("errorDetail", detail))
				.put("response", new JSONObject()));
	}

	@Override
	protected Response handle(Request r) throws Exception {
		if (r.host.equals("foursquare.com")) {
			for (User u : users.values())
				if (u.email.equalsIgnoreCase(r.param("username")) && u.password.equals(r.param("password"))) {
					String token = UUID.randomUUID().toString();
					tokens.put(token, u);
					return Response.json(new JSONObject().put("access_token", token));
				}
			return Response.json(401, new JSONObject().put("error", "invalid_grant"));
		}
		User me = tokens.get(r.token());
		if (me == null) return error(401, "invalid_auth", "OAuth token invalid or revoked.");
		String[] p = r.path.substring("/v2/".length()).split("/");
		User u = p.length > 1 && !p[0].equals("venues") ? p[1].equals("self") ? me : users.get(p[1]) : null;
		Venue v = p.length > 1 && p[0].equals("venues") ? venues.get(p[1]) : venues.get(r.param("venueId"));
		switch (r.method + " " + p[0] + (p.length > 2 ? "/" + p[2] : "") + (p.length == 2 ? "/*" : "")) {
		case "GET checkins/*": {
			if (!p[1].equals("recent")) break;
			JSONArray recent = new JSONArray();
			Set<User> seen = new LinkedHashSet<User>();
			for (int i = checkins.size() - 1; i >= 0; i--) {
				Checkin c = checkins.get(i);
				if (c.time / 1000 > r.param("afterTimestamp", 0) && (c.user == me || me.friends.contains(c.user)) && seen.add(c.user))
					recent.put(checkin_json(c, me, true));
			}
			return ok("recent", recent);
		}
		case "POST checkins/*": {
			if (!p[1].equals("add") || v == null && r.param("venueId") != null) break;
			Checkin c = checkin(me, v, r.param("shout") == null ? "" : r.param("shout"), System.currentTimeMillis());
			checkins.add(c);
			return ok("checkin", checkin_json(c, me, true));
		}
		case "POST tips/*": {
			if (!p[1].equals("add") || v == null) break;
			Checkin t = checkin(me, v, r.param("text"), System.currentTimeMillis());
			tips.add(t);
			return ok("tip", new JSONObject().put("id", t.id).put("text", t.shout).put("createdAt", t.time / 1000).put("user", user_json(me, me)));
		}
		case "GET users/*": {
			if (u == null) break;
			JSONArray mayorships = new JSONArray();
			for (Venue x : venues.values())
				if (mayor(x) == u) mayorships.put(venue_json(x, me, false));
			return ok("user", user_json(u, me).put("contact", new JSONObject().put("twitter", u.twitter).put("email", u.email))
					.put("badges", new JSONObject().put("count", badges(u).length()))
					.put("mayorships", new JSONObject().put("count", mayorships.length()).put("items", mayorships)));
		}
		case "GET users/badges":
			if (u == null) break;
			return ok("badges", badges(u));
		case "GET users/friends": {
			if (u == null) break;
			List<User> all = new ArrayList<User>(u.friends);
			int from = (int) Math.min(all.size(), r.param("offset", 0)), to = (int) Math.min(all.size(), from + r.param("limit", 50));
			JSONArray items = new JSONArray();
			for (User f : all.subList(from, to)) items.put(user_json(f, me));
			return ok("friends", new JSONObject().put("count", all.size()).put("items", items));
		}
		case "POST friends/request":
			if (u == null || u == me) break;
			// Foursquare approves through a separate approve call; here a request back to someone
			// who already asked makes both friends at once.
			if (u.requested.remove(me)) {
				u.friends.add(me);
				me.friends.add(u);
			} else if (!me.friends.contains(u))
				me.requested.add(u);
			return ok("user", user_json(u, me));
		case "GET venues/*":
			if (p[1].equals("search")) {
				// the venues whose name holds the query, nearest to ll first
				String q = r.param("query") == null ? "" : r.param("query").toLowerCase();
				// Foursquare requires ll for search; here it may be absent and defaults to 0,0,
				// and distance is a plain hypot of degree differences.
				String[] ll = (r.param("ll") == null ? "0,0" : r.param("ll")).split(",");
				List<Venue> found = new ArrayList<Venue>();
				for (Venue x : venues.values())
					if (x.name.toLowerCase().contains(q)) found.add(x);
				found.sort((x, y) -> Double.compare(Math.hypot(x.lat - Double.parseDouble(ll[0]), x.lng - Double.parseDouble(ll[1])),
						Math.hypot(y.lat - Double.parseDouble(ll[0]), y.lng - Double.parseDouble(ll[1]))));
				JSONArray items = new JSONArray();
				for (Venue x : found) items.put(venue_json(x, me, false));
				return ok("groups", new JSONArray().put(new JSONObject().put("type", "nearby").put("name", "Nearby").put("items", items)));
			}
			if (v == null) break;
			return ok("venue", venue_json(v, me, true));
		}
		return error(400, "param_error", "Unsupported request: " + r.method + " " + r.path);
	}
}
