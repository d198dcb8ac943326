/*
 * Holds one attachment's type, content and links, read from a JSON object as strings; missing keys
 * give empty strings. The one and list factories turn JSONException into FailWhale, except
 * list(JSONArray), which passes it on for BuzzObject to catch. A null array gives an empty list
 * and null elements are skipped.
 */
package com.solledor.buzz;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Attachment implements Serializable {
	private static final long serialVersionUID = -251831729;

	public String links = "";
	public String content = "";
	public String type = "";

	public Attachment() {
	}

	public Attachment(JSONObject json) {
		type = json.optString("type");
		content = json.optString("content");
		// links is kept as raw text: optString turns a nested array or object into its JSON
		// string.
		links = json.optString("links");
	}

	public static Attachment one(String string) throws FailWhale {
		try {
			return new Attachment(new JSONObject(string));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Attachment one(JSONObject json) throws FailWhale {
		return new Attachment(json);
	}

	public static Attachment one(String string, String tag) throws FailWhale {
		try {
			return new Attachment(new JSONObject(string).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Attachment> list(String string, String tag) throws FailWhale {
		try {
			return list(new JSONObject(string).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Attachment> list(String string) throws FailWhale {
		try {
			return list(new JSONArray(string));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Attachment> list(JSONArray jsonarray) throws JSONException {
		int N = jsonarray == null ? 0 : jsonarray.length();
		ArrayList<Attachment> list = new ArrayList<Attachment>(N);

		for (int i = 0; i < N; i++) {
			if (!jsonarray.isNull(i)) {
				list.add(new Attachment(jsonarray.getJSONObject(i)));
			}
		}

		return list;
	}

}
