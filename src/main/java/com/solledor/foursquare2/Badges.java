/*
 * Wraps a JSON badge collection. Its items array is turned into Badge objects through Badge.list,
 * and its count is copied as given. The static one and list helpers parse text or take parsed
 * JSON, and they wrap text parse failures in FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Badges implements Serializable {
	private static final long serialVersionUID = -356750261L;
	public ArrayList<Badge> items;
	/**
	 * Read straight from the count key rather than computed from items, so it can differ from
	 * items.size().
	 */
	public int count;

	public Badges() {
		this.items = new ArrayList<Badge>();
	}

	public Badges(JSONObject json) {
		// An absent items key gives a null array and therefore an empty list. If any slot is not
		// an object, the whole list is replaced by an empty one instead of being kept partly
		// filled.
		try { this.items = Badge.list(json.optJSONArray("items")); }
		catch (JSONException ex) { this.items = new ArrayList<Badge>(); }
		this.count = json.optInt("count");
	}

	public static Badges one(String data) throws FailWhale {
		try { return new Badges(new JSONObject(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static Badges one(JSONObject json) throws FailWhale {
		return new Badges(json);
	}

	public static Badges one(String data, String key) throws FailWhale {
		try { return new Badges(new JSONObject(data).getJSONObject(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Badges> list(String data, String key) throws FailWhale {
		try { return list(new JSONObject(data).getJSONArray(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Badges> list(String data) throws FailWhale {
		try { return list(new JSONArray(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Badges> list(JSONArray rows) throws JSONException {
		int len = (rows == null ? 0 : rows.length());
		ArrayList<Badges> list = new ArrayList<Badges>(len);
		for (int x = 0; x < len; x++) {
			if (rows.isNull(x)) continue;
			list.add(new Badges(rows.getJSONObject(x)));
		}
		return list;
	}
}
