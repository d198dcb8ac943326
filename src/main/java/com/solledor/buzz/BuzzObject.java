/*
 * Holds the body of an item: type, content and links strings, plus lists of comments as Items,
 * likers as Actors and attachments. The constructor never throws on missing parts. An absent array
 * gives an empty list, and a malformed one is replaced by an empty list in place of a partial one.
 * The string factories turn JSONException into FailWhale.
 */
package com.solledor.buzz;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BuzzObject implements Serializable {
	private static final long serialVersionUID = 1450925353;

	public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	public ArrayList<Actor> liked = new ArrayList<Actor>();
	public ArrayList<Item> comments = new ArrayList<Item>();
	public String originalContent = "";
	public String links = "";
	public String content = "";
	public String type = "";

	public BuzzObject() {
	}

	/**
	 * Each list is parsed on its own, so a bad "liked" array empties only liked and leaves
	 * comments and attachments as parsed.
	 */
	public BuzzObject(JSONObject json) {
		try {
			// Comments are Items, which build their own BuzzObject in turn, so nested comment
			// threads are parsed all the way down.
			comments = Item.list(json.optJSONArray("comments"));
		} catch (JSONException e) {
			comments = new ArrayList<Item>();
		}

		type = json.optString("type");

		try {
			liked = Actor.list(json.optJSONArray("liked"));
		} catch (JSONException e) {
			liked = new ArrayList<Actor>();
		}

		content = json.optString("content");

		links = json.optString("links");

		try {
			attachments = Attachment.list(json.optJSONArray("attachments"));
		} catch (JSONException e) {
			attachments = new ArrayList<Attachment>();
		}

		originalContent = json.optString("originalContent");

	}

	public static BuzzObject one(String string) throws FailWhale {
		try {
			return new BuzzObject(new JSONObject(string));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static BuzzObject one(JSONObject json) throws FailWhale {
		return new BuzzObject(json);
	}

	public static BuzzObject one(String string, String tag) throws FailWhale {
		try {
			return new BuzzObject(new JSONObject(string).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<BuzzObject> list(String string, String tag) throws FailWhale {
		try {
			return list(new JSONObject(string).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<BuzzObject> list(String string) throws FailWhale {
		try {
			return list(new JSONArray(string));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * A non-object element makes getJSONObject throw, and the whole call fails with no partial
	 * list.
	 */
	public static ArrayList<BuzzObject> list(JSONArray jsonarray) throws JSONException {
		int N = jsonarray == null ? 0 : jsonarray.length();
		ArrayList<BuzzObject> list = new ArrayList<BuzzObject>(N);

		for (int i = 0; i < N; i++) {
			if (!jsonarray.isNull(i)) {
				list.add(new BuzzObject(jsonarray.getJSONObject(i)));
			}
		}

		return list;
	}

}
