package com.solledor.stub;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for bit.ly's API v3 (api.bit.ly/v3/shorten and /v3/expand, JSON): a long link gets a
 * code (the same code each time), and expand turns bit.ly/CODE back into its link. Links come
 * from the "bitly" section of seed.json; a refused call answers status_code 500 with its reason.
 */
public class BitlyStub extends Service {

	/** Code to long link. */
	public final Map<String,String> links = new LinkedHashMap<String,String>();

	public BitlyStub() {
		super("bitly", "api.bit.ly");
	}

	@Override
	protected void seed(JSONObject s) throws Exception {
		JSONObject o = s.getJSONObject("links");
		for (Iterator<String> i = o.keys(); i.hasNext(); ) {
			String code = i.next();
			links.put(code, o.getString(code));
		}
	}

	@Override
	protected Response handle(Request r) throws Exception {
		if (r.param("login") == null || r.param("apiKey") == null) return fail("MISSING_ARG_APIKEY");
		if (r.path.equals("/v3/shorten")) {
			String url = r.param("longUrl");
			if (url == null || !url.matches("https?://[^/\\s]+\\.[^\\s]+")) return fail("INVALID_URI");
			if (url.matches("https?://bit\\.ly/.*")) return fail("ALREADY_A_BITLY_LINK");
			String code = null;
			for (Map.Entry<String,String> e : links.entrySet())
				if (e.getValue().equals(url)) code = e.getKey();
			boolean is_new = code == null;
			// Codes are base 36 (digits and lowercase letters only), unlike bit.ly's mixed-case
			// codes; 46656 is 36^3, so an empty map first gives "1000".
			if (is_new) links.put(code = Integer.toString(links.size() + 46656, 36), url);
			return ok(new JSONObject().put("long_url", url).put("url", "http://bit.ly/" + code).put("hash", code)
					.put("global_hash", code).put("new_hash", is_new ? 1 : 0));
		}
		if (r.path.equals("/v3/expand")) {
			String url = String.valueOf(r.param("shortUrl"));
			String code = url.replaceFirst("^https?://bit\\.ly/", "");
			JSONObject e = new JSONObject().put("short_url", url);
			if (code.equals(url) || !links.containsKey(code)) e.put("error", "NOT_FOUND");
			else e.put("long_url", links.get(code)).put("user_hash", code).put("global_hash", code);
			return ok(new JSONObject().put("expand", new JSONArray().put(e)));
		}
		return fail("INVALID_METHOD");
	}

	static Response ok(JSONObject data) throws Exception {
		return Response.json(new JSONObject().put("status_code", 200).put("status_txt", "OK").put("data", data));
	}

	static Response fail(String why) throws Exception {
		return Response.json(new JSONObject().put("status_code", 500).put("status_txt", why).put("data", new JSONArray()));
	}
}
