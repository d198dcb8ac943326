package com.solledor.stub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's own service at deck.ly: long posts (deck.ly/api/longer.json keeps one
 * and reads one by id, link.json ties it to the status that carries it, delete.json) and its
 * e-mail sign-in (sign_in.json). The poster is the Twitter stand-in's user whose token the OAuth
 * Echo header carries. Users and posts come from the "deckly" section of seed.json.
 */
public class SolleDorStub extends Service {

	public static class Post {
		public String id, text, token;
		public TwitterStub.User user;
		public long status_id;
	}

	/** E-mail to password. */
	public final Map<String,String> users = new HashMap<String,String>();
	public final Map<String,String> tokens = new HashMap<String,String>();
	public final Map<String,Post> posts = new LinkedHashMap<String,Post>();

	public SolleDorStub() {
		super("deckly", "deck.ly");
	}

	@Override
	protected void seed(JSONObject s) throws Exception {
		JSONArray a = s.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) users.put(a.getJSONObject(i).getString("email"), a.getJSONObject(i).getString("password"));
		a = s.getJSONArray("posts");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Post p = new Post();
			p.id = o.getString("id");
			p.user = StubServer.get(TwitterStub.class).users.get(o.getString("user"));
			p.text = o.getString("text");
			p.token = UUID.randomUUID().toString();
			posts.put(p.id, p);
		}
	}

	@Override
	protected Response handle(Request r) throws Exception {
		String call = r.path.replaceFirst("^/api/", "");
		if (call.equals("sign_in.json")) {
			String email = String.valueOf(r.param("email"));
			if (!String.valueOf(r.param("password")).equals(users.get(email))) return Response.error(401, "Wrong e-mail address or password.");
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, email);
			return Response.json(new JSONObject().put("token", token).put("email", email));
		}
		if (call.equals("longer.json") && r.method.equals("POST")) {
			TwitterStub.User me = TwitpicStub.echo_user(r);
			if (me == null || me.id != r.param("uid", 0)) return Response.error(401, "Could not authenticate you.");
			Post p = new Post();
			p.id = "~" + Integer.toString(posts.size() + 1296, 36);
			p.user = me;
			p.text = String.valueOf(r.param("text"));
			p.token = UUID.randomUUID().toString();
			posts.put(p.id, p);
			return Response.json(json(p).put("token", p.token));
		}
		Post p = posts.get(r.param("id"));
		if (p == null) return Response.error(404, "No such post.");
		switch (call) {
		case "longer.json":
			return Response.json(json(p));
		case "link.json":
			if (!p.token.equals(r.param("token"))) return Response.error(403, "Wrong token.");
			p.status_id = r.param("status_id", 0);
			return Response.json(json(p));
		case "delete.json":
			if (TwitpicStub.echo_user(r) != p.user) return Response.error(403, "Not your post.");
			posts.remove(p.id);
			return Response.json(json(p));
		}
		return Response.error(404, "No such call.");
	}

	/** The post, with the text to tweet: cut to leave room for its "(cont)" link when over 140 characters. */
	JSONObject json(Post p) throws Exception {
		String short_url = "http://deck.ly/" + p.id;
		String cont = " (cont) " + short_url;
		String truncated = p.text.length() <= 140 ? p.text : p.text.substring(0, 140 - cont.length()).trim() + cont;
		return new JSONObject().put("id", p.id).put("uid", String.valueOf(p.user.id)).put("screen_name", p.user.screen_name)
				.put("long_text", p.text).put("truncated", truncated).put("short_url", short_url).put("service", "twitter")
				.put("store_url", "http://deck.ly/api/longer.json?id=" + p.id);
	}
}
