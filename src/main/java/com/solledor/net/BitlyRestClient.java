package com.solledor.net;

import org.json.JSONException;
import org.json.JSONObject;

/** bit.ly (API v3, the app's login and key): shortens and expands links; null when it cannot. */
public class BitlyRestClient {
	static final String API = "http://api.bit.ly/v3/";
	static final String LOGIN = "solledor";
	static final String KEY = "R_5e2b9c07d4a1f8e36b";

	public String shorten(String long_url) {
		try {
			return data("shorten", "longUrl", long_url).getString("url");
		} catch (FailWhale | JSONException e) {
			return null;
		}
	}

	public String expand(String short_url) {
		try {
			// Only the first entry of the "expand" list is read.
			return data("expand", "shortUrl", short_url).getJSONArray("expand").getJSONObject(0).getString("long_url");
		} catch (FailWhale | JSONException e) {
			return null;
		}
	}

	/** The answer's "data"; a refused call (status_code other than 200) has none. */
	private static JSONObject data(String call, String name, String value) throws FailWhale, JSONException {
		// A refused call has no "data", so getJSONObject throws JSONException, which shorten and
		// expand turn into null.
		return new JSONObject(new Http("GET", API + call).param("login", LOGIN).param("apiKey", KEY).param(name, value)
				.param("format", "json").run()).getJSONObject("data");
	}
}
