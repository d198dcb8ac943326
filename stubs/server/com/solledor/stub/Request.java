package com.solledor.stub;

import java.util.HashMap;
import java.util.Map;

/** One request that reached the stand-in server, with the real host split off the path. */
public final class Request {
	public final String method;
	/** The real host, the first path segment, e.g. "api.twitter.com". */
	public final String host;
	/** The path after the host, e.g. "/1/statuses/home_timeline.json". */
	public final String path;
	/** Query and form body parameters. */
	public final Map<String,String> params;
	/** Header names in lower case. */
	public final Map<String,String> headers;
	public final byte[] body;

	Request(String method, String host, String path, Map<String,String> params, Map<String,String> headers, byte[] body) {
		this.method = method;
		this.host = host;
		this.path = path;
		this.params = params;
		this.headers = headers;
		this.body = body;
	}

	public String param(String name) {
		return params.get(name);
	}

	/** The number parameter, or dflt when it is absent. */
	public long param(String name, long dflt) {
		String s = params.get(name);
		return s == null || s.length() == 0 ? dflt : Long.parseLong(s);
	}

	public String header(String name) {
		return headers.get(name.toLowerCase());
	}

	/**
	 * The token the request carries: oauth_token of an "OAuth ..." Authorization header, else the
	 * oauth_token or access_token parameter; null when none.
	 */
	public String token() {
		Map<String,String> oauth = oauth();
		if (oauth.containsKey("oauth_token")) return oauth.get("oauth_token");
		if (params.containsKey("oauth_token")) return params.get("oauth_token");
		return params.get("access_token");
	}

	/** The decoded fields of an "OAuth k="v", ..." Authorization header. */
	public Map<String,String> oauth() {
		Map<String,String> m = new HashMap<String,String>();
		String h = header("authorization");
		if (h == null || !h.startsWith("OAuth ")) return m;
		for (String part : h.substring(6).split(",")) {
			int i = part.indexOf('=');
			if (i < 0) continue;
			m.put(StubServer.decode(part.substring(0, i).trim()), StubServer.decode(part.substring(i + 1).trim().replace("\"", "")));
		}
		return m;
	}

	public String toString() {
		return method + " " + host + path + " " + params;
	}
}
