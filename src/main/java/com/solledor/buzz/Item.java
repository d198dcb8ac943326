/*
 * Holds one entry with its actor, body object, counts and two timestamps, read from a JSON object.
 * The constructor guards each nested or date field on its own, so a bad part is left null or set
 * to the epoch and the rest still loads. The one and list factories turn JSONException into
 * FailWhale, except list(JSONArray), which passes it on to BuzzObject.
 */
package com.solledor.buzz;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Item implements Serializable, Comparable<Item> {
	private static final long serialVersionUID = -1466715955;

	/**
	 * The no-argument constructor leaves the strings here null and both dates at creation time;
	 * the JSON constructor always overwrites the dates.
	 */
	public String kind;
	public Actor actor;
	public Date published = new Date();
	public int likes_count;
	public int comment_count;
	public String id;
	public BuzzObject object;
	public Date updated = new Date();
	public String links = "";
	public String content = "";

	public Item() {
	}

	public Item(JSONObject json) {
		kind = json.optString("kind");
		try {
			// A missing "actor" gives a null json, Actor's constructor throws, and actor stays
			// null. object behaves the same way below.
			actor = new Actor(json.optJSONObject("actor"));
		} catch (Exception ignored) {
		}
		try {
			String ds = json.optString("published");
			// Expects milliseconds and a literal Z, read at offset zero, e.g.
			// "2010-02-09T12:30:45.123Z". A missing field gives "", the parse fails, and the date
			// becomes the epoch.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			df.setTimeZone(TimeZone.getTimeZone("Zulu"));
			published = df.parse(ds);
		} catch (Exception e) {
			published = new Date(0);
		}
		// optInt gives 0 for a missing or non-numeric count.
		likes_count = json.optInt("likes_count");
		id = json.optString("id");
		comment_count = json.optInt("comment_count");
		content = json.optString("content");
		links = json.optString("links");
		try {
			object = new BuzzObject(json.optJSONObject("object"));
		} catch (Exception ignored) {
		}
		try {
			String ds = json.optString("updated");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			df.setTimeZone(TimeZone.getTimeZone("Zulu"));
			updated = df.parse(ds);
		} catch (Exception e) {
			updated = new Date(0);
		}
	}

	public int compareTo(Item that) {
		return 0;
	}

	public static Item one(String string) throws FailWhale {
		try {
			return new Item(new JSONObject(string));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Item one(JSONObject json) throws FailWhale {
		return new Item(json);
	}

	public static Item one(String string, String tag) throws FailWhale {
		try {
			return new Item(new JSONObject(string).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Item> list(String string, String tag) throws FailWhale {
		try {
			return list(new JSONObject(string).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Item> list(String string) throws FailWhale {
		try {
			return list(new JSONArray(string));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Item> list(JSONArray jsonarray) throws JSONException {
		int N = jsonarray == null ? 0 : jsonarray.length();
		ArrayList<Item> list = new ArrayList<Item>(N);

		for (int i = 0; i < N; i++) {
			if (!jsonarray.isNull(i)) {
				list.add(new Item(jsonarray.getJSONObject(i)));
			}
		}

		return list;
	}

}
