/*
 * Holds one actor as five strings read from a JSON object, with optString turning missing keys
 * into empty strings. Each one and list factory turns JSONException into FailWhale, except
 * list(JSONArray), which throws JSONException itself. That overload treats a null array as empty
 * and skips null elements; a non-object element makes the whole call throw. Item and Like build
 * their actor field from this class, and BuzzObject its liked list.
 */
package com.solledor.buzz;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Actor implements Serializable, Comparable<Actor> {
	private static final long serialVersionUID = -725876768;

	public String profileUrl = "";
	public String id = "";
	public String thumbnailUrl = "";
	public String displayName = "";
	public String name = "";

	public Actor() {
	}

	/**
	 * A null json throws NullPointerException here; Item and Like catch it and leave their actor
	 * null.
	 */
	public Actor(JSONObject json) {
		name = json.optString("name");
		displayName = json.optString("displayName");
		thumbnailUrl = json.optString("thumbnailUrl");
		id = json.optString("id");
		profileUrl = json.optString("profileUrl");
	}

	public int compareTo(Actor that) {
		return 0;
	}

	public static Actor one(String string) throws FailWhale {
		try {
			return new Actor(new JSONObject(string));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Actor one(JSONObject json) throws FailWhale {
		return new Actor(json);
	}

	public static Actor one(String string, String tag) throws FailWhale {
		try {
			return new Actor(new JSONObject(string).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Actor> list(String string, String tag) throws FailWhale {
		try {
			return list(new JSONObject(string).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Actor> list(String string) throws FailWhale {
		try {
			return list(new JSONArray(string));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * Example: an array [{...}, null, {...}] gives a list of two actors.
	 */
	public static ArrayList<Actor> list(JSONArray jsonarray) throws JSONException {
		int N = jsonarray == null ? 0 : jsonarray.length();
		ArrayList<Actor> list = new ArrayList<Actor>(N);

		for (int i = 0; i < N; i++) {
			if (!jsonarray.isNull(i)) {
				list.add(new Actor(jsonarray.getJSONObject(i)));
			}
		}

		return list;
	}

}
