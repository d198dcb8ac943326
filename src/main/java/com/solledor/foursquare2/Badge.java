/*
 * Holds one badge read from JSON: its name, two identifiers, description and image. The static one
 * and list helpers parse text or accept parsed JSON, and all of them build through the JSONObject
 * constructor. Text that fails to parse becomes FailWhale. Absent keys just give "".
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Badge implements Serializable, Comparable<Badge> {
	private static final long serialVersionUID = 1638818003L;
	public String image;
	public String description;
	public String id;
	/**
	 * Read from its own key, separately from id. Neither identifier takes part in comparison.
	 */
	public String badgeId;
	public String name;

	public Badge() {
		this.image = "";
		this.description = "";
		this.id = "";
		this.badgeId = "";
		this.name = "";
	}

	public Badge(JSONObject json) {
		this.name = json.optString("name");
		this.badgeId = json.optString("badgeId");
		this.id = json.optString("id");
		this.description = json.optString("description");
		this.image = json.optString("image");
	}

	@Override
	public int compareTo(Badge that) {
		// Every pair compares equal, so a stable sort such as Collections.sort leaves badges in
		// their original order.
		return 0;
	}

	public static Badge one(String data) throws FailWhale {
		try { return new Badge(new JSONObject(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static Badge one(JSONObject json) throws FailWhale {
		return new Badge(json);
	}

	public static Badge one(String data, String key) throws FailWhale {
		try { return new Badge(new JSONObject(data).getJSONObject(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Badge> list(String data, String key) throws FailWhale {
		try { return list(new JSONObject(data).getJSONArray(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Badge> list(String data) throws FailWhale {
		try { return list(new JSONArray(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	/**
	 * A null array gives an empty list, and null slots are skipped. A slot that is not an object
	 * throws JSONException.
	 */
	public static ArrayList<Badge> list(JSONArray rows) throws JSONException {
		int len = (rows == null ? 0 : rows.length());
		ArrayList<Badge> list = new ArrayList<Badge>(len);
		for (int x = 0; x < len; x++) {
			if (rows.isNull(x)) continue;
			list.add(new Badge(rows.getJSONObject(x)));
		}
		return list;
	}
}
