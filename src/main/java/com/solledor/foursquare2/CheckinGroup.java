/*
 * Represents a named, typed group of check-ins with a count, whose items array is converted
 * through Checkin.list. The static one and list helpers parse text or accept parsed JSON, and all
 * of them end in the JSONObject constructor. Text parse failures are wrapped in FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckinGroup implements Serializable {
	private static final long serialVersionUID = -1752300063L;
	public ArrayList<Checkin> items;
	public String type;
	public String name;
	/**
	 * Taken from the count key as is, so it need not equal items.size().
	 */
	public int count;

	public CheckinGroup() {
		this.items = new ArrayList<Checkin>();
		this.type = "";
		this.name = "";
	}

	public CheckinGroup(JSONObject json) {
		this.name = json.optString("name");
		// An absent items key gives null and therefore an empty list. If any slot is not an
		// object, the whole list becomes empty rather than partly filled.
		try { this.items = Checkin.list(json.optJSONArray("items")); }
		catch (JSONException ex) { this.items = new ArrayList<Checkin>(); }
		this.type = json.optString("type");
		this.count = json.optInt("count");
	}

	public static CheckinGroup one(String data) throws FailWhale {
		try { return new CheckinGroup(new JSONObject(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static CheckinGroup one(JSONObject json) throws FailWhale {
		return new CheckinGroup(json);
	}

	/**
	 * Throws FailWhale when the text is not an object or when the key is absent or does not hold
	 * an object.
	 */
	public static CheckinGroup one(String data, String key) throws FailWhale {
		try { return new CheckinGroup(new JSONObject(data).getJSONObject(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<CheckinGroup> list(String data, String key) throws FailWhale {
		try { return list(new JSONObject(data).getJSONArray(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<CheckinGroup> list(String data) throws FailWhale {
		try { return list(new JSONArray(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	/**
	 * A null array yields an empty list, and null slots are skipped. A slot that is not an object
	 * throws JSONException.
	 */
	public static ArrayList<CheckinGroup> list(JSONArray rows) throws JSONException {
		int len = (rows == null ? 0 : rows.length());
		ArrayList<CheckinGroup> list = new ArrayList<CheckinGroup>(len);
		for (int x = 0; x < len; x++) {
			if (rows.isNull(x)) continue;
			list.add(new CheckinGroup(rows.getJSONObject(x)));
		}
		return list;
	}
}
