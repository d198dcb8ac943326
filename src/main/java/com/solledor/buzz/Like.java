/*
 * Holds one like: the actor, a numeric id, the liked activity's id and a timestamp, read from a
 * JSON object. Likes sort by id ascending. The one and list factories turn JSONException into
 * FailWhale, except list(JSONArray), which throws it as is. A null array gives an empty list and
 * null elements are skipped.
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

public final class Like implements Serializable, Comparable<Like> {
	private static final long serialVersionUID = 854915131;

	public Actor actor;
	public long id;
	public String activity_id = "";
	public Date time = new Date();

	public Like() {
	}

	public Like(JSONObject json) {
		try {
			// With no "actor" object, Actor's constructor throws on the null json and actor stays
			// null.
			actor = new Actor(json.optJSONObject("actor"));
		} catch (Exception ignored) {
		}
		try {
			// The time uses the same millisecond format at offset zero as Item, e.g.
			// "2010-02-09T12:30:45.123Z". Anything unparsable, including a missing field, becomes
			// the epoch, Date(0).
			String ds = json.optString("time");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			df.setTimeZone(TimeZone.getTimeZone("Zulu"));
			time = df.parse(ds);
		} catch (Exception e) {
			time = new Date(0);
		}
		activity_id = json.optString("activity_id");
		// optLong gives 0 when id is missing, so such likes compare equal to each other.
		id = json.optLong("id");
	}

	public int compareTo(Like that) {
		// The explicit three-way test avoids the overflow that subtracting two longs and casting
		// to int could cause. Example: ids 5 and 9 give -1, and 9 and 5 give 1.
		return id < that.id ? -1 : (id == that.id ? 0 : 1);
	}

	public static Like one(String string) throws FailWhale {
		try {
			return new Like(new JSONObject(string));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Like one(JSONObject json) throws FailWhale {
		return new Like(json);
	}

	public static Like one(String string, String tag) throws FailWhale {
		try {
			return new Like(new JSONObject(string).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Like> list(String string, String tag) throws FailWhale {
		try {
			return list(new JSONObject(string).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Like> list(String string) throws FailWhale {
		try {
			return list(new JSONArray(string));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Like> list(JSONArray jsonarray) throws JSONException {
		int N = jsonarray == null ? 0 : jsonarray.length();
		ArrayList<Like> list = new ArrayList<Like>(N);

		for (int i = 0; i < N; i++) {
			if (!jsonarray.isNull(i)) {
				list.add(new Like(jsonarray.getJSONObject(i)));
			}
		}

		return list;
	}

}
