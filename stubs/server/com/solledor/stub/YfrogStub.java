package com.solledor.stub;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stands in for yfrog: api/xauth_upload (a picture with its message, multipart/form-data, the
 * uploader known by OAuth Echo as with the twitpic stand-in), api/xmlInfo (a picture's details
 * with its image link) and the images at yfrog.com/ID:iphone. Answers are yfrog's XML. Pictures
 * are seeded from the "yfrog" section of seed.json.
 */
public class YfrogStub extends Service {

	public final Map<String,TwitpicStub.Pic> pics = new LinkedHashMap<String,TwitpicStub.Pic>();

	public YfrogStub() {
		super("yfrog", "yfrog.com");
	}

	@Override
	protected void seed(JSONObject s) throws Exception {
		TwitpicStub.seed_pics(s.optJSONArray("photos"), pics);
	}

	@Override
	protected Response handle(Request r) throws Exception {
		if (r.path.equals("/api/xauth_upload") && r.method.equals("POST")) {
			Map<String,byte[]> parts = TwitpicStub.multipart(r);
			// Any key part is accepted here, even an empty one, unlike yfrog, which rejects a
			// developer key it did not issue.
			if (parts.get("key") == null || TwitpicStub.echo_user(r) == null) return fail(401, 1001, "Invalid twitter username or password");
			if (parts.get("media") == null) return fail(400, 1002, "Image not found");
			TwitpicStub.Pic p = TwitpicStub.upload(r, parts, "y" + Long.toString(pics.size() + 1000, 36), pics);
			return xml(200, "<rsp stat=\"ok\"><mediaid>" + p.id + "</mediaid><mediaurl>http://yfrog.com/" + p.id + "</mediaurl></rsp>");
		}
		if (r.path.equals("/api/xmlInfo")) {
			TwitpicStub.Pic p = pics.get(r.param("path"));
			if (p == null) return fail(404, 1003, "Image not found");
			return xml(200, "<imginfo><links><image_link>" + StubServer.url() + "/yfrog.com/" + p.id + ":iphone</image_link>"
					+ "<yfrog_link>http://yfrog.com/" + p.id + "</yfrog_link></links><uploader><username>" + p.user.screen_name
					+ "</username></uploader></imginfo>");
		}
		TwitpicStub.Pic p = r.path.endsWith(":iphone") ? pics.get(r.path.substring(1, r.path.length() - 7)) : null;
		return p == null ? fail(404, 1003, "Image not found") : TwitpicStub.image(p, "yfrog");
	}

	static Response fail(int status, int code, String msg) {
		return xml(status, "<rsp stat=\"fail\"><err code=\"" + code + "\" msg=\"" + msg + "\" /></rsp>");
	}

	static Response xml(int status, String body) {
		return new Response(status, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
	}
}
