package com.solledor.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Twitpic: API 2 upload.json (a picture with its message, multipart/form-data; the
 * uploader is the Twitter stand-in's user whose token the OAuth Echo header carries),
 * media/show.json (a picture's media details) and the images at twitpic.com/show/SIZE/ID.
 * Pictures seeded from the "twitpic" section of seed.json have no bytes of their own: their image
 * is one of the server's plain pictures. Also holds what the yfrog stand-in shares with it.
 */
public class TwitpicStub extends Service {

	public static class Pic {
		public String id, message;
		public TwitterStub.User user;
		/** null for a seeded picture. */
		public byte[] bytes;
		public long time;
	}

	public final Map<String,Pic> pics = new LinkedHashMap<String,Pic>();

	public TwitpicStub() {
		super("twitpic", "api.twitpic.com", "twitpic.com");
	}

	@Override
	protected void seed(JSONObject s) throws Exception {
		seed_pics(s.optJSONArray("photos"), pics);
	}

	@Override
	protected Response handle(Request r) throws Exception {
		if (r.host.equals("twitpic.com")) {
			Matcher m = Pattern.compile("/show/\\w+/(\\w+)").matcher(r.path);
			Pic p = m.matches() ? pics.get(m.group(1)) : null;
			return p == null ? Response.error(404, "no such picture") : image(p, "twitpic");
		}
		if (r.path.equals("/2/upload.json") && r.method.equals("POST")) {
			Map<String,byte[]> parts = multipart(r);
			if (parts.get("key") == null || echo_user(r) == null) return Response.json(401, errors(401, "Could not authenticate you."));
			if (parts.get("media") == null) return Response.json(400, errors(400, "No media."));
			return Response.json(json(upload(r, parts, Long.toString(pics.size() + 1000, 36), pics)));
		}
		if (r.path.equals("/2/media/show.json")) {
			Pic p = pics.get(r.param("id"));
			return p == null ? Response.json(404, errors(404, "Media not found.")) : Response.json(json(p));
		}
		return Response.error(404, "no such call");
	}

	static JSONObject errors(int code, String message) throws Exception {
		return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message)));
	}

	JSONObject json(Pic p) throws Exception {
		BufferedImage img = p.bytes == null ? null : ImageIO.read(new ByteArrayInputStream(p.bytes));
		// A seeded picture gets width, height and size 0 here, where Twitpic reports the picture's
		// real ones.
		return new JSONObject().put("id", p.id).put("text", p.message).put("url", "http://twitpic.com/" + p.id)
				.put("width", img == null ? 0 : img.getWidth()).put("height", img == null ? 0 : img.getHeight())
				.put("size", p.bytes == null ? 0 : p.bytes.length).put("timestamp", TwitterStub.date(p.time))
				.put("user", new JSONObject().put("id", p.user.id).put("screen_name", p.user.screen_name));
	}

	/* Shared with the yfrog stand-in. */

	/** [{"id", "user" (a Twitter stand-in's screen name), "message", "minutes_ago"}]. */
	static void seed_pics(JSONArray a, Map<String,Pic> pics) throws Exception {
		TwitterStub twitter = StubServer.get(TwitterStub.class);
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Pic p = new Pic();
			p.id = o.getString("id");
			p.user = twitter.users.get(o.getString("user"));
			p.message = o.optString("message");
			p.time = System.currentTimeMillis() - o.optLong("minutes_ago") * 60000;
			pics.put(p.id, p);
		}
	}

	/** Keeps the uploaded picture of the OAuth Echo user under that id. */
	static Pic upload(Request r, Map<String,byte[]> parts, String id, Map<String,Pic> pics) {
		Pic p = new Pic();
		p.id = id;
		p.user = echo_user(r);
		p.bytes = parts.get("media");
		p.message = parts.get("message") == null ? "" : new String(parts.get("message"), StandardCharsets.UTF_8);
		p.time = System.currentTimeMillis();
		pics.put(id, p);
		return p;
	}

	/** The picture's bytes; a seeded one shows the server's plain picture named after it. */
	static Response image(Pic p, String service) throws Exception {
		byte[] bytes = p.bytes;
		if (bytes == null)
			try (InputStream in = new URL(StubServer.image(service + "-" + p.id)).openStream()) {
				bytes = in.readAllBytes();
			}
		return new Response(200, "image/png", bytes);
	}

	/**
	 * OAuth Echo: the Twitter stand-in's user whose token the X-Verify-Credentials-Authorization
	 * header carries, null when there is none.
	 */
	static TwitterStub.User echo_user(Request r) {
		return StubServer.get(TwitterStub.class).verify(r.header("x-verify-credentials-authorization"));
	}

	/** The parts of a multipart/form-data body by name. */
	static Map<String,byte[]> multipart(Request r) {
		Map<String,byte[]> parts = new HashMap<String,byte[]>();
		String type = r.header("content-type");
		if (type == null || !type.contains("boundary=")) return parts;
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int i = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(i < 0 ? "" : part.substring(0, i));
			if (m.find() && part.endsWith("\r\n"))
				parts.put(m.group(1), part.substring(i + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}
}
